package at.MelbeRia.load.world;

import at.MelbeRia.load.world.buffer.GlMemoryManager;
import at.MelbeRia.load.world.position.PBlockPos;
import at.MelbeRia.load.world.position.PChunkPos;
import at.MelbeRia.opengl.objects.GlTarget;
import at.MelbeRia.opengl.rendering.IRenderDispatcher;
import at.MelbeRia.util.BufferUtils;
import at.MelbeRia.util.Vec3f;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reads the world through the host's {@link IRenderDispatcher} and uploads it for the shaders, in ray-tracing
 * coordinates: world positions less the world offset, the corner of the uploaded chunks' grid.
 * <ul>
 * <li>root_block: the grid's size in chunks (an ivec4), then for each of its chunks (x first, then y, then z) the
 * index of its blocks in cb_block, or -1 where it is empty;</li>
 * <li>cb_block: the SIZE³ blocks of each uploaded chunk (x first, then y, then z): 0 for air, else 0xFF000000 | their
 * colour.</li>
 * </ul>
 */
public class WorldRegistry {

    private static final int SIZE = PChunkPos.SIZE;

    private final IRenderDispatcher renderDispatcher;
    private final Queue<Runnable> glQueue = new ConcurrentLinkedQueue<>();
    private final GlMemoryManager rootMemoryManager = new GlMemoryManager(GlTarget.SSBO, "root_block", 16, true);
    private final GlMemoryManager cbMemoryManager = new GlMemoryManager(GlTarget.SSBO, "cb_block", 4, true);
    private final LightRegistry lightRegistry = new LightRegistry();
    private final Vec3f worldOffset = new Vec3f();
    private final Vec3f worldMinVoxel = new Vec3f();
    private final Vec3f worldMaxVoxel = new Vec3f();
    private Set<Light> lights = Set.of();
    private boolean lightReload;

    public WorldRegistry(IRenderDispatcher renderDispatcher) {
        this.renderDispatcher = renderDispatcher;
    }

    /**
     * Uploads the blocks of every inbound chunk that isn't empty, and the lights.
     */
    public void upload() {
        // Empty chunks are dropped before the bounds are taken, so they neither widen the grid nor
        // use a cb_block slot.
        List<PChunkPos> chunks = renderDispatcher.getInboundChunks().stream()
                .filter(chunk -> !renderDispatcher.isChunkEmpty(chunk)).toList();
        // The example's chunks give min (-1, 0, -1), size (2, 1, 2) and offset (-16, 0, -16). With
        // no chunks, every size is 0 and the offset is 0.
        int minX = chunks.stream().mapToInt(PChunkPos::x).min().orElse(0);
        int minY = chunks.stream().mapToInt(PChunkPos::y).min().orElse(0);
        int minZ = chunks.stream().mapToInt(PChunkPos::z).min().orElse(0);
        int sizeX = chunks.stream().mapToInt(PChunkPos::x).max().orElse(-1) - minX + 1;
        int sizeY = chunks.stream().mapToInt(PChunkPos::y).max().orElse(-1) - minY + 1;
        int sizeZ = chunks.stream().mapToInt(PChunkPos::z).max().orElse(-1) - minZ + 1;
        worldOffset.set(new Vec3f(minX * SIZE, minY * SIZE, minZ * SIZE));

        // The buffer holds the header plus one int per grid cell, so 4 * (4 + 4) = 32 bytes in the
        // example.
        ByteBuffer root = BufferUtils.createByteBuffer(4 * (4 + sizeX * sizeY * sizeZ));
        IntBuffer rootInts = root.asIntBuffer().put(sizeX).put(sizeY).put(sizeZ).put(0);
        while (rootInts.hasRemaining()) rootInts.put(-1);
        ByteBuffer cb = BufferUtils.createByteBuffer(4 * Math.max(1, chunks.size() * SIZE * SIZE * SIZE));
        IntBuffer cbInts = cb.asIntBuffer();
        // These are the voxel bounds of the blocks found. A max of -1 means none was found yet.
        int[] min = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE };
        int[] max = { -1, -1, -1 };

        for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
            PChunkPos chunk = chunks.get(chunkIndex);
            int[] corner = { (chunk.x() - minX) * SIZE, (chunk.y() - minY) * SIZE, (chunk.z() - minZ) * SIZE };
            // This is an absolute put, so the position left after the header filling does not
            // matter. For example, chunk (0, 0, -1) goes to int 4 + 1 = 5.
            rootInts.put(4 + ((chunk.z() - minZ) * sizeY + chunk.y() - minY) * sizeX + chunk.x() - minX, chunkIndex);
            for (int block = 0; block < SIZE * SIZE * SIZE; block++) {
                // x varies fastest, so block 273 is voxel (1, 1, 1) of its chunk.
                int[] voxel = { corner[0] + block % SIZE, corner[1] + block / SIZE % SIZE, corner[2] + block / (SIZE * SIZE) };
                PBlock pBlock = renderDispatcher.getBlock(new PBlockPos(minX * SIZE + voxel[0], minY * SIZE + voxel[1],
                        minZ * SIZE + voxel[2]));
                // getBlock gives null for air; nothing is written for it.
                if (pBlock == null) continue;
                cbInts.put(chunkIndex * SIZE * SIZE * SIZE + block, 0xFF000000 | pBlock.color());
                for (int axis = 0; axis < 3; axis++) {
                    min[axis] = Math.min(min[axis], voxel[axis]);
                    max[axis] = Math.max(max[axis], voxel[axis]);
                }
            }
        }
        // With no block found, both corners become (0, 0, 0).
        if (max[0] < 0) min = new int[3];
        worldMinVoxel.set(new Vec3f(min[0], min[1], min[2]));
        // The max corner is exclusive. In the example, the bounds run from (0, 0, 0) to (32, 5,
        // 32).
        worldMaxVoxel.set(new Vec3f(max[0] + 1, max[1] + 1, max[2] + 1));
        rootMemoryManager.upload(root);
        cbMemoryManager.upload(cb);

        Set<Light> builtLights = renderDispatcher.buildLights();
        // Sets are compared by equality, so an equal rebuilt set does not raise lightReload. The
        // lights are still uploaded every time.
        if (!builtLights.equals(lights)) {
            lights = builtLights;
            lightReload = true;
        }
        // The lights go after the blocks, because their positions need this call's world offset.
        lightRegistry.upload(builtLights, this::toRt);
    }

    /**
     * Turns a world position into ray-tracing coordinates, in place.
     */
    public Vec3f toRt(Vec3f position) {
        // This changes and returns the argument itself.
        position.x -= worldOffset.x;
        position.y -= worldOffset.y;
        position.z -= worldOffset.z;
        return position;
    }

    /**
     * @return true once after the lights changed, then false
     */
    public boolean fetchLightReload() {
        boolean reload = lightReload;
        lightReload = false;
        return reload;
    }

    /**
     * @return the jobs that wait for the GL thread
     */
    public Queue<Runnable> getGlQueue() {
        return glQueue;
    }

    public void queueGlJob(Runnable job) {
        glQueue.add(job);
    }

    public GlMemoryManager getRootMemoryManager() {
        return rootMemoryManager;
    }

    public GlMemoryManager getCbMemoryManager() {
        return cbMemoryManager;
    }

    public LightRegistry getLightRegistry() {
        return lightRegistry;
    }

    /**
     * @return the world position of the ray-tracing coordinates' origin
     */
    public Vec3f getWorldOffset() {
        return worldOffset;
    }

    /**
     * @return the lowest corner of the uploaded blocks, in ray-tracing coordinates
     */
    public Vec3f getWorldMinVoxel() {
        return worldMinVoxel;
    }

    /**
     * @return the highest corner of the uploaded blocks, in ray-tracing coordinates
     */
    public Vec3f getWorldMaxVoxel() {
        return worldMaxVoxel;
    }
}
