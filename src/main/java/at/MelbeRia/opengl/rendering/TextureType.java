/*
 * Lists the texture kinds: one skybox and six GI variants.
 */
package at.MelbeRia.opengl.rendering;

public enum TextureType {
    SKYBOX, GI_X, GI_Y, GI_Z, GI_W, GI_D, GI_INTERPOLATED
}
