/*
 * Holds two textures per named attachment, so a pass can draw into one set while shaders sample
 * what the previous frame drew into the other. createAttachment records the format and allocates
 * both textures. bindFramebuffer first rebuilds every texture when the size supplier reports a new
 * integer size, then attaches the requested write textures. swap exchanges the two maps after a
 * frame. A GL context must be current when the object is built, since the framebuffer name is
 * generated then.
 */
package at.MelbeRia.opengl.rendering;

import at.MelbeRia.opengl.GL;
import at.MelbeRia.opengl.objects.TextureObject;
import at.MelbeRia.util.Vec2f;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A framebuffer with named attachments in two sets: a pass writes the write attachments, and {@link #swap()}
 * makes them the read attachments of the next frame.
 */
public class ColorFramebuffer {

    /**
     * Kept per name so that resize can recreate both textures with the same format and image flag.
     */
    private record Attachment(String format, boolean image) {
    }

    private final int framebufferId = GL.GL.glGenFramebuffers();
    /**
     * Polled on every bind; the constructor reads it once so that the first textures get its size.
     */
    private final Supplier<Vec2f> size;
    private final Map<String, Attachment> attachments = new LinkedHashMap<>();
    /**
     * The getters hand out these live maps, so a map fetched before swap names the other set
     * afterwards.
     */
    private Map<String, TextureObject> writeAttachment = new HashMap<>();
    private Map<String, TextureObject> readAttachment = new HashMap<>();
    private int width, height;

    /**
     * A framebuffer of the screen's size.
     */
    public ColorFramebuffer() {
        this(() -> new Vec2f(GL.GL.getWidth(), GL.GL.getHeight()));
    }

    public ColorFramebuffer(Supplier<Vec2f> size) {
        this.size = size;
        Vec2f current = size.get();
        this.width = (int) current.x;
        this.height = (int) current.y;
    }

    public void createAttachment(String name, String format, boolean image) {
        Attachment attachment = new Attachment(format, image);
        this.attachments.put(name, attachment);
        this.writeAttachment.put(name, createTexture(attachment));
        this.readAttachment.put(name, createTexture(attachment));
    }

    public void swap() {
        Map<String, TextureObject> written = this.writeAttachment;
        this.writeAttachment = this.readAttachment;
        this.readAttachment = written;
    }

    /**
     * Makes the named write attachments the outputs of the next draws, in that order; a depth format is the depth
     * attachment.
     */
    public void bindFramebuffer(String... names) {
        resize();
        GL.GL.glBindFramebuffer(GL.GL.GL_FRAMEBUFFER(), this.framebufferId);
        // Color outputs are numbered by position among the color names only: ("albedo", "depth",
        // "normal") gives color attachments 0 and 1, and the draw-buffer list is trimmed from 3 to
        // 2 entries. Each name must have been created with createAttachment.
        int[] drawBuffers = new int[names.length];
        int colors = 0;
        boolean depth = false;
        for (String name : names) {
            int attachment;
            if (isDepth(this.attachments.get(name))) {
                attachment = GL.GL.GL_DEPTH_ATTACHMENT();
                depth = true;
            } else {
                attachment = GL.GL.GL_COLOR_ATTACHMENT0() + colors;
                drawBuffers[colors++] = attachment;
            }
            GL.GL.glFramebufferTexture2D(GL.GL.GL_FRAMEBUFFER(), attachment, GL.GL.GL_TEXTURE_2D(),
                    this.writeAttachment.get(name).getTextureId(), 0);
        }
        GL.GL.glDrawBuffers(Arrays.copyOf(drawBuffers, colors));
        if (depth) {
            // the depth that a pass writes reaches its attachment only with the depth test on
            GL.GL.glEnable(GL.GL.GL_DEPTH_TEST());
            GL.GL.glDepthFunc(GL.GL.GL_ALWAYS());
        }
        // The viewport follows the framebuffer's size, which may differ from the screen's;
        // unbindFramebuffer restores the screen's.
        GL.GL.glViewport(0, 0, this.width, this.height);
    }

    public void unbindFramebuffer() {
        GL.GL.glBindFramebuffer(GL.GL.GL_FRAMEBUFFER(), 0);
        // Undoes the depth state that bindFramebuffer may have turned on, so later draws to the
        // screen are not depth-tested.
        GL.GL.glDisable(GL.GL.GL_DEPTH_TEST());
        GL.GL.glViewport(0, 0, GL.GL.getWidth(), GL.GL.getHeight());
    }

    public Map<String, TextureObject> getWriteAttachment() {
        return this.writeAttachment;
    }

    public Map<String, TextureObject> getReadAttachment() {
        return this.readAttachment;
    }

    private void resize() {
        Vec2f current = this.size.get();
        // Sizes are truncated by the cast, so a supplier moving from 64.2 to 64.7 causes no
        // rebuild.
        if ((int) current.x == this.width && (int) current.y == this.height) return;
        this.width = (int) current.x;
        this.height = (int) current.y;
        for (Map.Entry<String, Attachment> attachment : this.attachments.entrySet()) {
            // put returns the texture it replaced, which is deleted here; both sets restart at the
            // new size and keep none of the old contents.
            this.writeAttachment.put(attachment.getKey(), createTexture(attachment.getValue())).delete();
            this.readAttachment.put(attachment.getKey(), createTexture(attachment.getValue())).delete();
        }
    }

    private TextureObject createTexture(Attachment attachment) {
        // Only these six format names are accepted; any other throws before a texture is made.
        int internalFormat = switch (attachment.format()) {
            case "RGBA8" -> GL.GL.GL_RGBA8();
            case "RGB32F" -> GL.GL.GL_RGB32F();
            case "RGBA16_SNORM" -> GL.GL.GL_RGBA16_SNORM();
            case "RGBA16F" -> GL.GL.GL_RGBA16F();
            case "RGBA32F" -> GL.GL.GL_RGBA32F();
            case "DEPTH_COMPONENT24" -> GL.GL.GL_DEPTH_COMPONENT24();
            default -> throw new IllegalArgumentException("Unknown attachment format " + attachment.format());
        };
        return new TextureObject(internalFormat, this.width, this.height, attachment.image());
    }

    /**
     * Among the accepted formats only DEPTH_COMPONENT24 matches.
     */
    private static boolean isDepth(Attachment attachment) {
        return attachment.format().startsWith("DEPTH");
    }
}
