/*
 * Four public floats, each zero until a caller assigns it.
 */
package at.MelbeRia.util;

public class Vec4f implements Vec {

    public float x, y, z, w;
}
