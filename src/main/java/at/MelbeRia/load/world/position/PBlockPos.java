package at.MelbeRia.load.world.position;

/**
 * The position of a block in the world.
 */
public record PBlockPos(int x, int y, int z) {

    /**
     * floorDiv rounds down, so block -1 lies in chunk -1, not 0.
     */
    public PChunkPos chunk() {
        return new PChunkPos(Math.floorDiv(x, PChunkPos.SIZE), Math.floorDiv(y, PChunkPos.SIZE),
                Math.floorDiv(z, PChunkPos.SIZE));
    }
}
