package at.MelbeRia.load.world;

/**
 * A block as the shaders draw it: its colour, 0xRRGGBB.
 */
public record PBlock(int color) {
}
