/*
 * Checks that swap hands the texture a pass drew into over to the read side, and reads its texels
 * back.
 */
package at.MelbeRia.opengl.rendering;

import at.MelbeRia.example.Example;
import at.MelbeRia.opengl.GL;
import at.MelbeRia.opengl.objects.TextureObject;
import at.MelbeRia.util.Vec2f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL45C;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

class ColorFramebufferTest {

    @Test
    void whatAPassWroteIsTheReadAttachmentAfterTheNextSwap() {
        if (GLFW.glfwGetCurrentContext() == 0) Example.openWindow(64, 64, "test");
        // A 2 × 1 framebuffer, so the whole attachment is two texels.
        ColorFramebuffer framebuffer = new ColorFramebuffer(() -> new Vec2f(2, 1));
        framebuffer.createAttachment("color", "RGBA8", false);
        framebuffer.bindFramebuffer("color");
        GL.GL.glClearColor(1, 0, 0, 1);
        GL.GL.glClear(GL.GL.GL_COLOR_BUFFER_BIT());
        framebuffer.unbindFramebuffer();
        TextureObject written = framebuffer.getWriteAttachment().get("color");

        framebuffer.swap();

        assertSame(written, framebuffer.getReadAttachment().get("color"));
        // The write side now holds the other texture of the pair.
        assertNotSame(written, framebuffer.getWriteAttachment().get("color"));
        int[] texels = new int[2];
        GL45C.glGetTextureImage(written.getTextureId(), 0, GL45C.GL_RGBA, GL45C.GL_UNSIGNED_INT_8_8_8_8, texels);
        // GL_UNSIGNED_INT_8_8_8_8 packs red into the top byte, so opaque red reads 0xFF0000FF for
        // each texel.
        assertArrayEquals(new int[] { 0xFF0000FF, 0xFF0000FF }, texels);
    }
}
