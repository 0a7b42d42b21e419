/*
 * Renders whole frames of a small scene through MainRenderer and checks pixels read back
 * afterwards, plus one g-buffer texture. Each test builds a fresh world and renderer over an empty
 * temporary shader folder. Shaders therefore come from the fallback sources unless a test writes
 * its own file there and calls reloadShaderSources.
 */
package at.MelbeRia.opengl.rendering;

import at.MelbeRia.example.Example;
import at.MelbeRia.example.ExampleWorld;
import at.MelbeRia.load.world.Light;
import at.MelbeRia.load.world.PBlock;
import at.MelbeRia.load.world.WorldRegistry;
import at.MelbeRia.load.world.position.PBlockPos;
import at.MelbeRia.opengl.objects.Program;
import at.MelbeRia.opengl.objects.TextureObject;
import at.MelbeRia.util.FallbackShaderSourceSupplier;
import at.MelbeRia.util.Vec3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL45C;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Frames of a floor with a pillar on it, lit from the side, seen from straight above on a 64 × 64 screen: pixel
 * (32, 40) sees the lit floor, (32, 24) the floor in the pillar's shade, (2, 2) the sky.
 */
class MainRendererTest {

    /**
     * Serves as the folder searched first for shaders; the pack path passed with it does not
     * exist.
     */
    @TempDir
    Path rtShaders;

    private ExampleWorld world;
    private MainRenderer renderer;

    @BeforeAll
    static void openWindow() {
        if (GLFW.glfwGetCurrentContext() == 0) Example.openWindow(64, 64, "test");
    }

    @BeforeEach
    void makeRenderer() {
        world = new ExampleWorld();
        world.blocks.clear();
        world.lights.clear();
        // A 16 × 16 floor at y = 0 with a three-block pillar at (8, 1..3, 8); the light at (8, 6,
        // 15) sits on the +z side, so the pillar's shade falls toward −z.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                world.blocks.put(new PBlockPos(x, 0, z), new PBlock(0x40C040));
            }
        }
        for (int y = 1; y <= 3; y++) {
            world.blocks.put(new PBlockPos(8, y, 8), new PBlock(0xC04040));
        }
        world.lights.add(new Light(new PBlockPos(8, 6, 15), 0xFFFFFF));
        world.cameraPosition.set(new Vec3f(8.5f, 17, 8.5f));
        world.yaw = 0;
        // A pitch of π/2 with the camera at y = 17 looks straight down on the floor's centre.
        world.pitch = (float) (Math.PI / 2);
        world.fieldOfView = 90;
        renderer = new MainRenderer(world, new WorldRegistry(world), new FallbackShaderSourceSupplier(rtShaders.toFile(),
                rtShaders.resolve("missing.zip").toFile()));
    }

    private void renderFrame() {
        renderer.setupRender();
        renderer.render();
        renderer.finishRender();
    }

    private static int[] pixel(int x, int y) {
        int[] rgba = new int[1];
        GL45C.glReadPixels(x, y, 1, 1, GL45C.GL_RGBA, GL45C.GL_UNSIGNED_INT_8_8_8_8, rgba);
        // >>> keeps red from sign-extending and the alpha byte is dropped, so 0x8CBFFFFF gives
        // {140, 191, 255}.
        return new int[] { rgba[0] >>> 24, rgba[0] >> 16 & 0xFF, rgba[0] >> 8 & 0xFF };
    }

    @Test
    void rendersTheLitWorldTheShadeAndTheSky() {
        renderFrame();

        int[] lit = pixel(32, 40), shaded = pixel(32, 24);
        // Lit floor: green above 150 and more than twice red and blue, matching the floor colour
        // 0x40C040.
        assertTrue(lit[1] > 150 && lit[1] > 2 * lit[0] && lit[1] > 2 * lit[2], lit[0] + " " + lit[1] + " " + lit[2]);
        // Shaded floor: under half the lit green, but still green-tinted.
        assertTrue(shaded[1] < lit[1] / 2 && shaded[1] > 2 * shaded[0], shaded[0] + " " + shaded[1] + " " + shaded[2]);
        assertArrayEquals(new int[] { 140, 191, 255 }, pixel(2, 2));
    }

    @Test
    void theReadGBufferHoldsTheFrameBefore() {
        renderFrame();
        // Turns the camera the other way, so the second frame no longer sees the floor at (32, 40)
        // and the floor colour must come from the earlier frame.
        world.pitch = (float) (-Math.PI / 2);
        renderFrame();

        int[] albedo = new int[1];
        TextureObject previous = renderer.getGBufferShader().getBuffer().getReadAttachment().get("albedo");
        GL45C.glGetTextureSubImage(previous.getTextureId(), 0, 32, 40, 0, 1, 1, 1, GL45C.GL_RGBA,
                GL45C.GL_UNSIGNED_INT_8_8_8_8, albedo);
        assertEquals(0x40C040FF, albedo[0]);
    }

    @Test
    void bindsTheScreenAttributesWhereverTheShaderDeclaresThem() throws IOException {
        Path screenShader = rtShaders.resolve("shaders/screen.vert");
        Files.createDirectories(screenShader.getParent());
        // This screen shader declares pixel_position_in before vertex_coord_in; the sky must still
        // come out right, so attribute locations are looked up rather than fixed.
        Files.writeString(screenShader, "#version 450 core\nin vec2 pixel_position_in;\nin vec3 vertex_coord_in;\n"
                + "out vec2 pixel_position;\nvoid main() {\n    pixel_position = vertex_coord_in.xy + pixel_position_in;\n"
                + "    gl_Position = vec4(vertex_coord_in, 1.0);\n}");
        renderer.reloadShaderSources();
        renderFrame();

        assertArrayEquals(new int[] { 140, 191, 255 }, pixel(2, 2));
    }

    @Test
    void blitsTheShadowsOfTheFirstLight() {
        renderFrame();
        // Shadows are traced after a full frame; the blit shows lit points white and shaded ones
        // black.
        renderer.renderShadows();
        renderer.blitShadows();

        assertArrayEquals(new int[] { 255, 255, 255 }, pixel(32, 40));
        assertArrayEquals(new int[] { 0, 0, 0 }, pixel(32, 24));
    }

    @Test
    void reloadsChangedShadersAndKeepsThoseThatNoLongerCompile() throws IOException {
        Path postShader = rtShaders.resolve("shaders/post.frag");
        Files.createDirectories(postShader.getParent());
        // A post shader that paints every pixel magenta.
        Files.writeString(postShader, "#version 450 core\nout vec4 color;\nvoid main() {\n    color = vec4(1.0, 0.0, 1.0, 1.0);\n}");
        renderer.reloadShaderSources();
        renderFrame();
        assertArrayEquals(new int[] { 255, 0, 255 }, pixel(32, 40));

        // The same shader with the semicolon after vec4(...) left out, so it fails to compile.
        String broken = "#version 450 core\nout vec4 color;\nvoid main() {\n    color = vec4(1.0, 0.0, 1.0, 1.0)\n}";
        Files.writeString(postShader, broken);
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream errorStream = Program.ERROR_STREAM;
        // Compile errors are captured here, and the old stream is put back in finally so later
        // tests print to it again.
        Program.ERROR_STREAM = new PrintStream(errors, true);
        try {
            renderer.reloadShaderSources();
            renderFrame();
        } finally {
            Program.ERROR_STREAM = errorStream;
        }
        // The magenta pixel shows that the last program that compiled is still used.
        assertArrayEquals(new int[] { 255, 0, 255 }, pixel(32, 40));
        assertFalse(renderer.getPostShader().isCompilationSuccessful());
        assertTrue(errors.toString().contains("Could not compile shader post.frag"), errors.toString());
        assertTrue(errors.toString().contains("|| in line: }"), errors.toString());
        // The failing source is written to debug/post.frag under the working directory.
        assertEquals(broken, Files.readString(Path.of("debug/post.frag")));
    }
}
