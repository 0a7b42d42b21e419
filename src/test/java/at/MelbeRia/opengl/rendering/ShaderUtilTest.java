/*
 * Checks ShaderUtil's camera matrices against a ray direction computed on the CPU. It also checks
 * the trace interpreter against a hand-built GL buffer that it must turn into text and then clear.
 */
package at.MelbeRia.opengl.rendering;

import at.MelbeRia.example.Example;
import at.MelbeRia.load.world.buffer.GlMemoryManager;
import at.MelbeRia.opengl.objects.GlTarget;
import at.MelbeRia.util.BufferUtils;
import at.MelbeRia.util.Mat4f;
import at.MelbeRia.util.Vec3f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import static at.MelbeRia.opengl.rendering.ShaderUtil.TYPE_INTEGER;
import static at.MelbeRia.opengl.rendering.ShaderUtil.TYPE_UNSIGNED_INTEGER;
import static at.MelbeRia.opengl.rendering.ShaderUtil.TYPE_V_FLOAT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShaderUtilTest {

    /**
     * The direction of the camera's ray through a point of the screen, as world.glsl takes it.
     */
    private static Vec3f rayDirection(Mat4f m, float x, float y) {
        // Screen x and the negated y weight the first two columns, the third and fourth are added,
        // and the sum is negated and normalised; at (0, 0) only columns 2 and 3 remain.
        Vec3f direction = new Vec3f(-(m.m00 * x - m.m10 * y + m.m20 + m.m30), -(m.m01 * x - m.m11 * y + m.m21 + m.m31),
                -(m.m02 * x - m.m12 * y + m.m22 + m.m32));
        float length = (float) Math.sqrt(dot(direction, direction));
        return new Vec3f(direction.x / length, direction.y / length, direction.z / length);
    }

    private static float dot(Vec3f a, Vec3f b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    @Test
    void screenCameraMatrixTakesTheScreenCentreToTheViewVectorAndAnEdgeHalfTheFieldOfViewOff() {
        float yaw = 0.7f, pitch = 0.3f;
        // A 200 × 100 screen with a 60° field of view, near plane 0.1 and far plane 100.
        Mat4f screenCamera = ShaderUtil.createScreenCameraMatrix(ShaderUtil.createProjectionMatrix(200, 100, 60, 0.1f, 100),
                ShaderUtil.createRotationMatrix(yaw, pitch));
        Vec3f view = ShaderUtil.getViewVector(yaw, pitch);

        assertEquals(1, dot(rayDirection(screenCamera, 0, 0), view), 1e-5);
        // The top edge (y = 1) lies 30°, half the field of view, off the view vector, so the dot
        // product is cos 30° ≈ 0.866.
        assertEquals(Math.cos(Math.toRadians(30)), dot(rayDirection(screenCamera, 0, 1), view), 1e-5);
        assertTrue(rayDirection(screenCamera, 0, 1).y > view.y);
    }

    @Test
    void interpretsATraceLineByLineAndClearsIt() {
        if (GLFW.glfwGetCurrentContext() == 0) Example.openWindow(64, 64, "test");
        GlMemoryManager memory = new GlMemoryManager(GlTarget.SSBO, "trace_block", 4, true);
        ByteBuffer trace = BufferUtils.createByteBuffer(4 * 16);
        // Each value follows its type tag; the four vector floats form one line joined by spaces,
        // and the unsigned −1 prints as 2³² − 1 = 4294967295 with a u suffix.
        trace.asIntBuffer().put(new int[] { 0, TYPE_INTEGER, 7, TYPE_V_FLOAT, Float.floatToIntBits(1),
                TYPE_V_FLOAT, Float.floatToIntBits(2), TYPE_V_FLOAT, Float.floatToIntBits(3.5f),
                TYPE_V_FLOAT, Float.floatToIntBits(4), TYPE_UNSIGNED_INTEGER, -1, -1, 0, 0 });
        memory.upload(trace);

        assertEquals("7\n1.0 2.0 3.5 4.0\n4294967295u", ShaderUtil.interpretTrace(memory));
        // After interpreting, every int of the buffer must read −1.
        memory.download(buffer -> {
            IntBuffer ints = buffer.asIntBuffer();
            while (ints.hasRemaining()) assertEquals(-1, ints.get());
        });
    }
}
