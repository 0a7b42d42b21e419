package at.MelbeRia.opengl.objects;

import at.MelbeRia.opengl.GL;

/**
 * A 2D texture. {@link #setTextureUnit(int)} binds it to that texture unit, or image unit where it is an image,
 * so that the sampler or image uniform that is set to {@link #getTextureUnit()} reads it.
 */
public class TextureObject {

    /**
     * Generated while the object is built, so a GL context must be current at construction.
     */
    private final int textureId = GL.GL.glGenTextures();
    private final int internalFormat;
    private final boolean image;
    private int textureUnit;

    public TextureObject(int internalFormat, int width, int height, boolean image) {
        this.internalFormat = internalFormat;
        this.image = image;
        GL.GL.glBindTexture(GL.GL.GL_TEXTURE_2D(), this.textureId);
        // One level of fixed size: another size needs a new texture.
        GL.GL.glTexStorage2D(GL.GL.GL_TEXTURE_2D(), 1, internalFormat, width, height);
        GL.GL.glTexParameteri(GL.GL.GL_TEXTURE_2D(), GL.GL.GL_TEXTURE_MIN_FILTER(), GL.GL.GL_NEAREST());
        // Leaves no 2D texture bound on the active unit.
        GL.GL.glBindTexture(GL.GL.GL_TEXTURE_2D(), 0);
    }

    public boolean isImage() {
        return this.image;
    }

    /**
     * An image binds level 0, not layered, read-write, in its own format. A sampler changes the
     * active texture unit as a side effect.
     */
    public void setTextureUnit(int textureUnit) {
        this.textureUnit = textureUnit;
        if (this.image) {
            GL.GL.glBindImageTexture(textureUnit, this.textureId, 0, false, 0, GL.GL.GL_READ_WRITE(), this.internalFormat);
        } else {
            GL.GL.glActiveTexture(GL.GL.GL_TEXTURE0() + textureUnit);
            GL.GL.glBindTexture(GL.GL.GL_TEXTURE_2D(), this.textureId);
        }
    }

    public int getTextureUnit() {
        return this.textureUnit;
    }

    public int getTextureId() {
        return this.textureId;
    }

    public void delete() {
        GL.GL.glDeleteTextures(this.textureId);
    }
}
