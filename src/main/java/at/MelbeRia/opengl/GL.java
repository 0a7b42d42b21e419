/*
 * Routes the renderer's OpenGL calls through one swappable IGL instance, which is LwjglGL unless
 * replaced. IGL gives the enum values as methods, so each implementation supplies them along with
 * the calls themselves. Three helpers sit beside those calls: pUniform, getWidth and getHeight.
 */
package at.MelbeRia.opengl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Every OpenGL call of the renderer goes through {@link #GL}, in the OpenGL 4.5 core context that is current.
 */
public class GL {

    /**
     * This field is mutable and is read at the moment of each call. GlMemoryManager calls it while
     * it is being constructed, so a replacement must be set before such objects exist. OpenGL
     * calls act on the context that is current on the calling thread.
     */
    public static IGL GL = new LwjglGL();

    public interface IGL {

        int GL_ACTIVE_UNIFORMS();

        int GL_ALL_BARRIER_BITS();

        int GL_ALWAYS();

        int GL_ARRAY_BUFFER();

        int GL_BLEND();

        int GL_COLOR_ATTACHMENT0();

        int GL_COLOR_BUFFER_BIT();

        int GL_COMPILE_STATUS();

        int GL_DEPTH_ATTACHMENT();

        int GL_DEPTH_BUFFER_BIT();

        int GL_DEPTH_COMPONENT24();

        int GL_DEPTH_TEST();

        int GL_DYNAMIC_DRAW();

        int GL_FALSE();

        int GL_FLOAT();

        int GL_FRAGMENT_SHADER();

        int GL_FRAMEBUFFER();

        int GL_INFO_LOG_LENGTH();

        int GL_INT();

        /**
         * This is the value glGetProgramResourceIndex returns for a name the program has no active
         * resource of; GlMemoryManager.findInProgram passes it through unchanged.
         */
        int GL_INVALID_INDEX();

        int GL_LINK_STATUS();

        int GL_NEAREST();

        int GL_READ_WRITE();

        int GL_RGB32F();

        int GL_RGBA16F();

        int GL_RGBA16_SNORM();

        int GL_RGBA32F();

        int GL_RGBA8();

        int GL_SHADER_STORAGE_BARRIER_BIT();

        /**
         * GL_SHADER_STORAGE_BLOCK is the program interface used for resource lookups, and
         * GL_SHADER_STORAGE_BUFFER is the buffer binding target; the two are not interchangeable.
         */
        int GL_SHADER_STORAGE_BLOCK();

        int GL_SHADER_STORAGE_BUFFER();

        int GL_STATIC_DRAW();

        int GL_TEXTURE0();

        int GL_TEXTURE_2D();

        int GL_TEXTURE_MIN_FILTER();

        int GL_TRIANGLES();

        int GL_VERTEX_SHADER();

        void glActiveTexture(int texture);

        void glAttachShader(int program, int shader);

        void glBindAttribLocation(int program, int index, String name);

        void glBindBuffer(int target, int buffer);

        void glBindBufferBase(int target, int index, int buffer);

        void glBindFramebuffer(int target, int framebuffer);

        void glBindImageTexture(int unit, int texture, int level, boolean layered, int layer, int access, int format);

        void glBindTexture(int target, int texture);

        void glBindVertexArray(int array);

        /**
         * There are three overloads: from floats, from bytes, or by size alone, which allocates a
         * store whose contents are undefined.
         */
        void glBufferData(int target, FloatBuffer data, int usage);

        void glBufferData(int target, ByteBuffer data, int usage);

        void glBufferData(int target, long size, int usage);

        void glClear(int mask);

        void glClearColor(float red, float green, float blue, float alpha);

        void glCompileShader(int shader);

        int glCreateProgram();

        int glCreateShader(int type);

        void glDeleteBuffers(int buffer);

        void glDeleteShader(int shader);

        void glDeleteTextures(int texture);

        void glDepthFunc(int function);

        void glDisable(int capability);

        void glDisableVertexAttribArray(int index);

        void glDrawArrays(int mode, int first, int count);

        void glDrawBuffers(int[] buffers);

        void glEnable(int capability);

        void glEnableVertexAttribArray(int index);

        void glFramebufferTexture2D(int target, int attachment, int textureTarget, int texture, int level);

        int glGenBuffers();

        int glGenFramebuffers();

        int glGenTextures();

        int glGenVertexArrays();

        /**
         * Returns the uniform's name only; LwjglGL fetches it with glGetActiveUniformName, so the
         * uniform's type and array size are not read.
         */
        String glGetActiveUniform(int program, int index, int maxLength);

        int glGetProgramResourceIndex(int program, int programInterface, String name);

        int glGetProgrami(int program, int name);

        String glGetProgramInfoLog(int program, int maxLength);

        int glGetShaderi(int shader, int name);

        String glGetShaderInfoLog(int shader, int maxLength);

        int glGetUniformLocation(int program, String name);

        void glLinkProgram(int program);

        /**
         * The returned buffer views mapped buffer memory and must not be touched after
         * glUnmapBuffer.
         */
        ByteBuffer glMapBuffer(int target, int access);

        void glMemoryBarrier(int barriers);

        void glShaderSource(int shader, String source);

        void glShaderStorageBlockBinding(int program, int blockIndex, int binding);

        void glTexParameteri(int target, int name, int value);

        void glTexStorage2D(int target, int levels, int internalFormat, int width, int height);

        /**
         * False means the store's contents became undefined while it was mapped and must be
         * uploaded again.
         */
        boolean glUnmapBuffer(int target);

        void glUseProgram(int program);

        void glValidateProgram(int program);

        void glVertexAttribDivisor(int index, int divisor);

        void glVertexAttribIPointer(int index, int size, int type, int stride, long offset);

        void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long offset);

        void glViewport(int x, int y, int width, int height);

        /**
         * Uploads value to the uniform at location by its type: Integer, Float, Boolean, Vec2f, Vec3f, Vec4f,
         * Mat4f, or a TextureObject as the unit that it is bound to.
         */
        void pUniform(int location, Object value);

        /**
         * @return the width of the current context's default framebuffer
         */
        int getWidth();

        /**
         * @return the height of the current context's default framebuffer
         */
        int getHeight();
    }
}
