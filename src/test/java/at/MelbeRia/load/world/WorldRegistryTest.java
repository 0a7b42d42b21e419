/*
 * Checks that WorldRegistry packs the non-empty chunks of a world into GL memory in shifted
 * ray-tracing coordinates, and that it reports a light change exactly once. Both tests need a
 * current GL context, which the shared setup opens only when none exists yet.
 */
package at.MelbeRia.load.world;

import at.MelbeRia.example.Example;
import at.MelbeRia.example.ExampleWorld;
import at.MelbeRia.load.world.position.PBlockPos;
import at.MelbeRia.util.Vec3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.nio.IntBuffer;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorldRegistryTest {

    private final ExampleWorld world = new ExampleWorld();

    @BeforeAll
    static void openWindow() {
        if (GLFW.glfwGetCurrentContext() == 0) Example.openWindow(64, 64, "test");
    }

    private static void assertVec(float x, float y, float z, Vec3f vector) {
        assertArrayEquals(new float[] { x, y, z }, new float[] { vector.x, vector.y, vector.z });
    }

    @Test
    void uploadsTheBlocksOfTheChunksThatArentEmptyInRayTracingCoordinates() {
        // Keeps only blocks at y ≤ 0 and x ≥ −8, then adds one at (3, 2, 5).
        world.blocks.keySet().removeIf(position -> position.y() > 0 || position.x() < -8);
        world.blocks.put(new PBlockPos(3, 2, 5), new PBlock(0x123456));
        WorldRegistry worldRegistry = new WorldRegistry(world);

        worldRegistry.upload();

        assertVec(-16, 0, -16, worldRegistry.getWorldOffset());
        assertVec(8, 0, 0, worldRegistry.getWorldMinVoxel());
        assertVec(32, 3, 32, worldRegistry.getWorldMaxVoxel());
        // Ray-tracing coordinates subtract the offset: 3.5 − (−16) = 19.5 and 5 − (−16) = 21, with
        // y unchanged.
        assertVec(19.5f, 2, 21, worldRegistry.toRt(new Vec3f(3.5f, 2, 5)));
        int[] root = new int[8];
        worldRegistry.getRootMemoryManager().download(buffer -> buffer.asIntBuffer().get(root));
        // 2 × 1 × 2 chunks: the empty chunk above the floor is skipped
        assertArrayEquals(new int[] { 2, 1, 2, 0, 0, 1, 2, 3 },
                IntStream.concat(IntStream.of(root).limit(4), IntStream.of(root).skip(4).sorted()).toArray());
        worldRegistry.getCbMemoryManager().download(cb -> {
            IntBuffer blocks = cb.asIntBuffer();
            // A chunk takes 16³ = 4096 ints, indexed (z × 16 + y) × 16 + x: block (3, 2, 5) is int
            // 1315 of slot root[7], stored with alpha 0xFF added.
            assertEquals(0xFF123456, blocks.get(root[7] * 4096 + (5 * 16 + 2) * 16 + 3));
            assertEquals(0, blocks.get(root[7] * 4096 + (5 * 16 + 3) * 16 + 3));
        });
    }

    @Test
    void flagsALightReloadOnceAfterTheLightsChanged() {
        WorldRegistry worldRegistry = new WorldRegistry(world);

        worldRegistry.upload();
        // fetchLightReload clears the flag, so only the first call after an upload that changed
        // the lights returns true.
        assertTrue(worldRegistry.fetchLightReload());
        assertFalse(worldRegistry.fetchLightReload());
        worldRegistry.upload();
        assertFalse(worldRegistry.fetchLightReload());
        world.lights.add(new Light(new PBlockPos(1, 5, 1), 0xFFFFFF));
        worldRegistry.upload();
        assertTrue(worldRegistry.fetchLightReload());
    }
}
