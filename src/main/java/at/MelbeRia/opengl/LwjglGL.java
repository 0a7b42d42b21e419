/*
 * Implements GL.IGL on LWJGL's OpenGL 4.5 core class GL45C. Each enum method returns the GL45C
 * field of the same name, and each call forwards its arguments to the GL45C function of the same
 * name. The methods that do more are glGetActiveUniform, which asks for the name alone, and
 * pUniform, which picks the glUniform function by the runtime type of its value. getWidth and
 * getHeight ask GLFW for the framebuffer of the current context. Every GL call needs a current
 * context whose capabilities LWJGL has loaded, as Example.openWindow does with
 * GL.createCapabilities.
 */
package at.MelbeRia.opengl;

import at.MelbeRia.opengl.objects.TextureObject;
import at.MelbeRia.util.Mat4f;
import at.MelbeRia.util.Vec2f;
import at.MelbeRia.util.Vec3f;
import at.MelbeRia.util.Vec4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.system.MemoryStack;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * {@link GL.IGL} on LWJGL's bindings of OpenGL 4.5 core.
 */
public class LwjglGL implements GL.IGL {

    /**
     * The enum methods read static constants, so each returns the same value on every call and
     * needs no context.
     */
    @Override
    public int GL_ACTIVE_UNIFORMS() {
        return GL45C.GL_ACTIVE_UNIFORMS;
    }

    @Override
    public int GL_ALL_BARRIER_BITS() {
        return GL45C.GL_ALL_BARRIER_BITS;
    }

    @Override
    public int GL_ALWAYS() {
        return GL45C.GL_ALWAYS;
    }

    @Override
    public int GL_ARRAY_BUFFER() {
        return GL45C.GL_ARRAY_BUFFER;
    }

    @Override
    public int GL_BLEND() {
        return GL45C.GL_BLEND;
    }

    @Override
    public int GL_COLOR_ATTACHMENT0() {
        return GL45C.GL_COLOR_ATTACHMENT0;
    }

    @Override
    public int GL_COLOR_BUFFER_BIT() {
        return GL45C.GL_COLOR_BUFFER_BIT;
    }

    @Override
    public int GL_COMPILE_STATUS() {
        return GL45C.GL_COMPILE_STATUS;
    }

    @Override
    public int GL_DEPTH_ATTACHMENT() {
        return GL45C.GL_DEPTH_ATTACHMENT;
    }

    @Override
    public int GL_DEPTH_BUFFER_BIT() {
        return GL45C.GL_DEPTH_BUFFER_BIT;
    }

    @Override
    public int GL_DEPTH_COMPONENT24() {
        return GL45C.GL_DEPTH_COMPONENT24;
    }

    @Override
    public int GL_DEPTH_TEST() {
        return GL45C.GL_DEPTH_TEST;
    }

    /**
     * A usage hint only: GlMemoryManager picks it for dynamic buffers and GL_STATIC_DRAW
     * otherwise, and neither limits how often the store can be rewritten.
     */
    @Override
    public int GL_DYNAMIC_DRAW() {
        return GL45C.GL_DYNAMIC_DRAW;
    }

    @Override
    public int GL_FALSE() {
        return GL45C.GL_FALSE;
    }

    @Override
    public int GL_FLOAT() {
        return GL45C.GL_FLOAT;
    }

    @Override
    public int GL_FRAGMENT_SHADER() {
        return GL45C.GL_FRAGMENT_SHADER;
    }

    @Override
    public int GL_FRAMEBUFFER() {
        return GL45C.GL_FRAMEBUFFER;
    }

    @Override
    public int GL_INFO_LOG_LENGTH() {
        return GL45C.GL_INFO_LOG_LENGTH;
    }

    @Override
    public int GL_INT() {
        return GL45C.GL_INT;
    }

    /**
     * As a Java int this reads as -1, since OpenGL defines it as the all-ones 32-bit value.
     */
    @Override
    public int GL_INVALID_INDEX() {
        return GL45C.GL_INVALID_INDEX;
    }

    @Override
    public int GL_LINK_STATUS() {
        return GL45C.GL_LINK_STATUS;
    }

    @Override
    public int GL_NEAREST() {
        return GL45C.GL_NEAREST;
    }

    /**
     * The access mode for glMapBuffer in GlMemoryManager.download, which lets the consumer both
     * read and write the mapped data.
     */
    @Override
    public int GL_READ_WRITE() {
        return GL45C.GL_READ_WRITE;
    }

    @Override
    public int GL_RGB32F() {
        return GL45C.GL_RGB32F;
    }

    @Override
    public int GL_RGBA16F() {
        return GL45C.GL_RGBA16F;
    }

    @Override
    public int GL_RGBA16_SNORM() {
        return GL45C.GL_RGBA16_SNORM;
    }

    @Override
    public int GL_RGBA32F() {
        return GL45C.GL_RGBA32F;
    }

    @Override
    public int GL_RGBA8() {
        return GL45C.GL_RGBA8;
    }

    /**
     * A barrier bit that makes shader writes to storage buffers visible to later shader reads of
     * them.
     */
    @Override
    public int GL_SHADER_STORAGE_BARRIER_BIT() {
        return GL45C.GL_SHADER_STORAGE_BARRIER_BIT;
    }

    @Override
    public int GL_SHADER_STORAGE_BLOCK() {
        return GL45C.GL_SHADER_STORAGE_BLOCK;
    }

    @Override
    public int GL_SHADER_STORAGE_BUFFER() {
        return GL45C.GL_SHADER_STORAGE_BUFFER;
    }

    @Override
    public int GL_STATIC_DRAW() {
        return GL45C.GL_STATIC_DRAW;
    }

    @Override
    public int GL_TEXTURE0() {
        return GL45C.GL_TEXTURE0;
    }

    @Override
    public int GL_TEXTURE_2D() {
        return GL45C.GL_TEXTURE_2D;
    }

    @Override
    public int GL_TEXTURE_MIN_FILTER() {
        return GL45C.GL_TEXTURE_MIN_FILTER;
    }

    @Override
    public int GL_TRIANGLES() {
        return GL45C.GL_TRIANGLES;
    }

    @Override
    public int GL_VERTEX_SHADER() {
        return GL45C.GL_VERTEX_SHADER;
    }

    @Override
    public void glActiveTexture(int texture) {
        GL45C.glActiveTexture(texture);
    }

    @Override
    public void glAttachShader(int program, int shader) {
        GL45C.glAttachShader(program, shader);
    }

    @Override
    public void glBindAttribLocation(int program, int index, String name) {
        GL45C.glBindAttribLocation(program, index, name);
    }

    @Override
    public void glBindBuffer(int target, int buffer) {
        GL45C.glBindBuffer(target, buffer);
    }

    @Override
    public void glBindBufferBase(int target, int index, int buffer) {
        GL45C.glBindBufferBase(target, index, buffer);
    }

    @Override
    public void glBindFramebuffer(int target, int framebuffer) {
        GL45C.glBindFramebuffer(target, framebuffer);
    }

    @Override
    public void glBindImageTexture(int unit, int texture, int level, boolean layered, int layer, int access, int format) {
        GL45C.glBindImageTexture(unit, texture, level, layered, layer, access, format);
    }

    @Override
    public void glBindTexture(int target, int texture) {
        GL45C.glBindTexture(target, texture);
    }

    @Override
    public void glBindVertexArray(int array) {
        GL45C.glBindVertexArray(array);
    }

    /**
     * LWJGL sizes the store by the buffer's remaining elements and copies from its position, so
     * the caller's position and limit decide what is sent.
     */
    @Override
    public void glBufferData(int target, FloatBuffer data, int usage) {
        GL45C.glBufferData(target, data, usage);
    }

    @Override
    public void glBufferData(int target, ByteBuffer data, int usage) {
        GL45C.glBufferData(target, data, usage);
    }

    /**
     * Allocates size bytes with no data; GlMemoryManager's constructor uses it to give each buffer
     * its first store.
     */
    @Override
    public void glBufferData(int target, long size, int usage) {
        GL45C.glBufferData(target, size, usage);
    }

    @Override
    public void glClear(int mask) {
        GL45C.glClear(mask);
    }

    @Override
    public void glClearColor(float red, float green, float blue, float alpha) {
        GL45C.glClearColor(red, green, blue, alpha);
    }

    @Override
    public void glCompileShader(int shader) {
        GL45C.glCompileShader(shader);
    }

    @Override
    public int glCreateProgram() {
        return GL45C.glCreateProgram();
    }

    @Override
    public int glCreateShader(int type) {
        return GL45C.glCreateShader(type);
    }

    /**
     * A single-name overload of glDeleteBuffers; OpenGL ignores 0 and names that are not buffers.
     */
    @Override
    public void glDeleteBuffers(int buffer) {
        GL45C.glDeleteBuffers(buffer);
    }

    @Override
    public void glDeleteShader(int shader) {
        GL45C.glDeleteShader(shader);
    }

    @Override
    public void glDeleteTextures(int texture) {
        GL45C.glDeleteTextures(texture);
    }

    @Override
    public void glDepthFunc(int function) {
        GL45C.glDepthFunc(function);
    }

    @Override
    public void glDisable(int capability) {
        GL45C.glDisable(capability);
    }

    @Override
    public void glDisableVertexAttribArray(int index) {
        GL45C.glDisableVertexAttribArray(index);
    }

    @Override
    public void glDrawArrays(int mode, int first, int count) {
        GL45C.glDrawArrays(mode, first, count);
    }

    @Override
    public void glEnable(int capability) {
        GL45C.glEnable(capability);
    }

    @Override
    public void glEnableVertexAttribArray(int index) {
        GL45C.glEnableVertexAttribArray(index);
    }

    @Override
    public void glFramebufferTexture2D(int target, int attachment, int textureTarget, int texture, int level) {
        GL45C.glFramebufferTexture2D(target, attachment, textureTarget, texture, level);
    }

    /**
     * Gives a new name; the buffer object itself is created on its first bind.
     */
    @Override
    public int glGenBuffers() {
        return GL45C.glGenBuffers();
    }

    @Override
    public int glGenFramebuffers() {
        return GL45C.glGenFramebuffers();
    }

    @Override
    public int glGenTextures() {
        return GL45C.glGenTextures();
    }

    @Override
    public int glGenVertexArrays() {
        return GL45C.glGenVertexArrays();
    }

    /**
     * Returns GL_INVALID_INDEX when the program has no active resource of that name on that
     * interface.
     */
    @Override
    public int glGetProgramResourceIndex(int program, int programInterface, String name) {
        return GL45C.glGetProgramResourceIndex(program, programInterface, name);
    }

    @Override
    public int glGetProgrami(int program, int name) {
        return GL45C.glGetProgrami(program, name);
    }

    /**
     * The log is cut to at most maxLength characters.
     */
    @Override
    public String glGetProgramInfoLog(int program, int maxLength) {
        return GL45C.glGetProgramInfoLog(program, maxLength);
    }

    @Override
    public int glGetShaderi(int shader, int name) {
        return GL45C.glGetShaderi(shader, name);
    }

    @Override
    public String glGetShaderInfoLog(int shader, int maxLength) {
        return GL45C.glGetShaderInfoLog(shader, maxLength);
    }

    @Override
    public int glGetUniformLocation(int program, String name) {
        return GL45C.glGetUniformLocation(program, name);
    }

    @Override
    public void glLinkProgram(int program) {
        GL45C.glLinkProgram(program);
    }

    /**
     * LWJGL wraps the mapped memory, sized by the buffer's GL_BUFFER_SIZE, as a direct ByteBuffer
     * and returns null where mapping fails; the view is invalid after glUnmapBuffer.
     */
    @Override
    public ByteBuffer glMapBuffer(int target, int access) {
        return GL45C.glMapBuffer(target, access);
    }

    @Override
    public void glMemoryBarrier(int barriers) {
        GL45C.glMemoryBarrier(barriers);
    }

    @Override
    public void glShaderSource(int shader, String source) {
        GL45C.glShaderSource(shader, source);
    }

    @Override
    public void glShaderStorageBlockBinding(int program, int blockIndex, int binding) {
        GL45C.glShaderStorageBlockBinding(program, blockIndex, binding);
    }

    @Override
    public void glTexParameteri(int target, int name, int value) {
        GL45C.glTexParameteri(target, name, value);
    }

    @Override
    public void glTexStorage2D(int target, int levels, int internalFormat, int width, int height) {
        GL45C.glTexStorage2D(target, levels, internalFormat, width, height);
    }

    @Override
    public boolean glUnmapBuffer(int target) {
        return GL45C.glUnmapBuffer(target);
    }

    @Override
    public void glUseProgram(int program) {
        GL45C.glUseProgram(program);
    }

    @Override
    public void glValidateProgram(int program) {
        GL45C.glValidateProgram(program);
    }

    @Override
    public void glVertexAttribDivisor(int index, int divisor) {
        GL45C.glVertexAttribDivisor(index, divisor);
    }

    @Override
    public void glVertexAttribIPointer(int index, int size, int type, int stride, long offset) {
        GL45C.glVertexAttribIPointer(index, size, type, stride, offset);
    }

    @Override
    public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long offset) {
        GL45C.glVertexAttribPointer(index, size, type, normalized, stride, offset);
    }

    @Override
    public void glViewport(int x, int y, int width, int height) {
        GL45C.glViewport(x, y, width, height);
    }

    /**
     * LWJGL passes the array's length as the count of draw buffers.
     */
    @Override
    public void glDrawBuffers(int[] buffers) {
        GL45C.glDrawBuffers(buffers);
    }

    /**
     * Asks for the name only, at most maxLength characters; glGetActiveUniform would also report
     * type and size.
     */
    @Override
    public String glGetActiveUniform(int program, int index, int maxLength) {
        return GL45C.glGetActiveUniformName(program, index, maxLength);
    }

    /**
     * Tests the value's type in order and calls the matching glUniform function on the program in
     * use. A null or an unlisted type matches no branch, so nothing is sent. OpenGL ignores
     * location -1, the value an unknown or inactive uniform gives.
     */
    @Override
    public void pUniform(int location, Object value) {
        if (value instanceof Integer integer) {
            // An int uniform takes glUniform1i; sending an Integer to a float uniform raises
            // GL_INVALID_OPERATION instead of converting the value.
            GL45C.glUniform1i(location, integer);
        } else if (value instanceof Float floatValue) {
            GL45C.glUniform1f(location, floatValue);
        } else if (value instanceof Boolean bool) {
            // GLSL bool uniforms take glUniform1i, so true becomes 1 and false becomes 0.
            GL45C.glUniform1i(location, bool ? 1 : 0);
        } else if (value instanceof Vec2f vector) {
            GL45C.glUniform2f(location, vector.x, vector.y);
        } else if (value instanceof Vec3f vector) {
            GL45C.glUniform3f(location, vector.x, vector.y, vector.z);
        } else if (value instanceof Vec4f vector) {
            GL45C.glUniform4f(location, vector.x, vector.y, vector.z, vector.w);
        } else if (value instanceof Mat4f matrix) {
            // MemoryStack allocates the 64 bytes from LWJGL's thread-local stack, and the try
            // block frees them, so no heap buffer is made per matrix.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                FloatBuffer buffer = stack.mallocFloat(16);
                // flip sets the limit to the position that store leaves and rewinds to 0, so the
                // upload gets 16 floats only if store advances the position by 16.
                matrix.store(buffer);
                // Because transpose is false, the 16 floats must be in column-major order, the
                // order OpenGL uses.
                GL45C.glUniformMatrix4fv(location, false, buffer.flip());
            }
        } else if (value instanceof TextureObject texture) {
            // A sampler takes the index of its texture unit, 0 for GL_TEXTURE0, so getTextureUnit
            // has to give that index and not GL_TEXTURE0 plus it.
            GL45C.glUniform1i(location, texture.getTextureUnit());
        }
    }

    @Override
    public int getWidth() {
        // GLFW reports the framebuffer in pixels, which can differ from the window's
        // screen-coordinate size on scaled displays; one call returns both sizes and the height is
        // dropped here.
        int[] width = new int[1], height = new int[1];
        GLFW.glfwGetFramebufferSize(GLFW.glfwGetCurrentContext(), width, height);
        return width[0];
    }

    @Override
    public int getHeight() {
        int[] width = new int[1], height = new int[1];
        GLFW.glfwGetFramebufferSize(GLFW.glfwGetCurrentContext(), width, height);
        // Makes the same query as getWidth but keeps the height; ExampleWorld reads both to get
        // the projection's aspect.
        return height[0];
    }
}
