/*
 * A mutable pair of public floats, such as a framebuffer size.
 */
package at.MelbeRia.util;

public class Vec2f implements Vec {

    public float x, y;

    public Vec2f(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
