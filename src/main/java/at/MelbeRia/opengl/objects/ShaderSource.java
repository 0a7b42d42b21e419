package at.MelbeRia.opengl.objects;

/**
 * A shader's source as a {@link Program} holds it; nothing reads a member of it yet.
 */
public interface ShaderSource {
}
