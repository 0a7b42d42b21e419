/*
 * Column-major 4x4 float matrix with in-place identity, copy, rotation and inversion. Every
 * operation flattens the sixteen fields through toArray and writes results back through load,
 * which returns this so calls can be chained. store puts the same column-major order into a
 * FloatBuffer.
 */
package at.MelbeRia.util;

import java.nio.FloatBuffer;

/**
 * A 4x4 matrix. Its field mCR holds column C, row R, as OpenGL stores a matrix.
 */
public class Mat4f {

    public float m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33;

    public Mat4f() {
        setIdentity();
    }

    public Mat4f setIdentity() {
        return load(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 });
    }

    public Mat4f set(Mat4f matrix) {
        return load(matrix.toArray());
    }

    public void store(FloatBuffer buffer) {
        buffer.put(toArray());
    }

    /**
     * @return left × right, in dest, or in a new matrix where dest is null
     */
    public static Mat4f mul(Mat4f left, Mat4f right, Mat4f dest) {
        // Both operands are copied to arrays before anything is written, so dest may be left or
        // right, as rotate does with this.
        float[] l = left.toArray(), r = right.toArray(), product = new float[16];
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                for (int k = 0; k < 4; k++) {
                    // Entry (row, column) is the dot product of left's row and right's column; for
                    // column 1, row 2 the sum goes to index 6, which load stores in m12.
                    product[column * 4 + row] += l[k * 4 + row] * r[column * 4 + k];
                }
            }
        }
        return (dest == null ? new Mat4f() : dest).load(product);
    }

    /**
     * Multiplies this matrix from the right with a counterclockwise rotation by angle (radians) around axis.
     */
    public Mat4f rotate(float angle, Vec3f axis) {
        float length = (float) Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
        // The axis is normalised first, so its length does not scale the rotation.
        float x = axis.x / length, y = axis.y / length, z = axis.z / length;
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle), t = 1 - c;
        // The axis-angle rotation matrix, written column by column with t = 1 − cos(angle).
        Mat4f rotation = new Mat4f().load(new float[] {
                x * x * t + c, y * x * t + z * s, z * x * t - y * s, 0,
                x * y * t - z * s, y * y * t + c, z * y * t + x * s, 0,
                x * z * t + y * s, y * z * t - x * s, z * z * t + c, 0,
                0, 0, 0, 1 });
        return mul(this, rotation, this);
    }

    /**
     * Inverts this matrix in place (Gauss-Jordan elimination).
     */
    public Mat4f invert() {
        float[] m = toArray();
        // Each row is the matrix row followed by the identity row, giving the augmented matrix [M
        // | I]; the row operations below turn it into [I | M⁻¹].
        double[][] a = new double[4][8];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                a[row][column] = m[column * 4 + row];
            }
            a[row][4 + row] = 1;
        }
        for (int pivot = 0; pivot < 4; pivot++) {
            // Partial pivoting: the row with the largest magnitude in this column becomes the
            // pivot row, which limits rounding error in the division below.
            int best = pivot;
            for (int row = pivot + 1; row < 4; row++) {
                if (Math.abs(a[row][pivot]) > Math.abs(a[best][pivot])) best = row;
            }
            double[] swap = a[pivot];
            a[pivot] = a[best];
            a[best] = swap;
            double scale = a[pivot][pivot];
            for (int column = 0; column < 8; column++) {
                a[pivot][column] /= scale;
            }
            for (int row = 0; row < 4; row++) {
                double factor = a[row][pivot];
                // The row != pivot test in the loop condition leaves the pivot row itself
                // unchanged.
                for (int column = 0; row != pivot && column < 8; column++) {
                    a[row][column] -= factor * a[pivot][column];
                }
            }
        }
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                // The right half is read back transposed into column-major order.
                m[column * 4 + row] = (float) a[row][4 + column];
            }
        }
        return load(m);
    }

    private float[] toArray() {
        return new float[] { m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33 };
    }

    private Mat4f load(float[] m) {
        m00 = m[0]; m01 = m[1]; m02 = m[2]; m03 = m[3];
        m10 = m[4]; m11 = m[5]; m12 = m[6]; m13 = m[7];
        m20 = m[8]; m21 = m[9]; m22 = m[10]; m23 = m[11];
        m30 = m[12]; m31 = m[13]; m32 = m[14]; m33 = m[15];
        return this;
    }
}
