package at.MelbeRia.load.world;

import at.MelbeRia.load.world.position.PBlockPos;

/**
 * A light at the centre of a block, of colour 0xRRGGBB.
 */
public record Light(PBlockPos position, int color) {
}
