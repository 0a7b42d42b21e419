package at.MelbeRia.load.world.position;

/**
 * The position of a chunk: the SIZE³ blocks from (x, y, z) × SIZE on.
 */
public record PChunkPos(int x, int y, int z) {

    /**
     * WorldRegistry gives each chunk 16³ = 4096 ints in cb_block.
     */
    public static final int SIZE = 16;
}
