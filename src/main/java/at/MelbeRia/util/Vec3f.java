/*
 * Three public floats for positions, directions and axes.
 */
package at.MelbeRia.util;

public class Vec3f implements Vec {

    public float x, y, z;

    public Vec3f() {
    }

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies the components, so the two vectors stay independent.
     */
    public Vec3f(Vec3f vector) {
        set(vector);
    }

    public void set(Vec3f vector) {
        this.x = vector.x;
        this.y = vector.y;
        this.z = vector.z;
    }
}
