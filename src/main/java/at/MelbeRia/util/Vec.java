package at.MelbeRia.util;

/**
 * A vector of floats, as {@link at.MelbeRia.opengl.objects.VBO#storeVector(Vec)} stores it.
 */
public interface Vec {
}
