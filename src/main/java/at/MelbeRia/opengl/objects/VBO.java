package at.MelbeRia.opengl.objects;

import at.MelbeRia.opengl.GL;
import at.MelbeRia.util.BufferUtils;
import at.MelbeRia.util.Mat4f;
import at.MelbeRia.util.Vec;
import at.MelbeRia.util.Vec2f;
import at.MelbeRia.util.Vec3f;
import at.MelbeRia.util.Vec4f;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * One vertex attribute buffer. Values are staged in a float view of byteBuffer, then sent to GL by
 * loadBuffer().
 */
public class VBO
{
    private final VAO vao;
    private final String vboName;
    private final ByteBuffer byteBuffer;
    private final FloatBuffer buffer;
    private final int vboLocation;
    private final int dimensions;
    private final int baseIndex;

    private final int divisor;
    private final int floatStride;
    private final boolean floatNotInt;
    private boolean instancedAttribute;

    public VBO(String vboName, int vboLocation, VAO vao,
               int dimensions,
               int baseIndex,
               boolean floatNotInt)
    {
        // The buffer is null here, so the store methods cannot be used. floatStride is 0, which GL
        // reads as tightly packed, and getComponentCount() returns 0.
        this(vboName, vboLocation, vao, null, dimensions, baseIndex, 0, 0, floatNotInt);
        this.instancedAttribute = false;
    }

    /**
     * Creates a new VBO, loading an array of float to the gpu or those that get added by {@link #storeMatrix4f(Mat4f)},
     * {@link #storeFloat(float)} and {@link #storeVector(Vec)}
     * @param vboName           The name of this vbo
     * @param vboLocation       The vbo id returned by {@link GL.IGL#glGenBuffers}
     * @param vao               The vao that this vbo gets attached to
     * @param floatSize         The amount of attribute values to reserve space for (each of {@code dimensions} floats)
     * @param dimensions        The amount of floats that belong together in one attribute
     * (for color values for example float[3] in the shader you would set 3)
     *                          (for matrices values for example Mat4f you would set 16)
     * @param baseIndex         The index of the first vertex attribute the value should be assigned to
     * @param floatNotInt       True if floats should be loaded, false if ints should be loaded
     */
    public VBO(String vboName, int vboLocation, VAO vao,
               int floatSize,
               int dimensions,
               int baseIndex,
               boolean floatNotInt)
    {
        // The delegated constructor marks the VBO instanced; this line resets that flag.
        this(vboName, vboLocation, vao, floatSize, dimensions, baseIndex, 0, 0, floatNotInt);
        this.instancedAttribute = false;
    }

    /**
     * Creates a new instanced VBO, loading an array of float to the gpu or those that get added by {@link #storeMatrix4f(Mat4f)},
     * {@link #storeFloat(float)} and {@link #storeVector(Vec)}
     * @param vboName           The name of this vbo
     * @param vboLocation       The vbo id returned by {@link GL.IGL#glGenBuffers} (a array buffer is created)
     * @param vao               The vao that this vbo gets attached to
     * @param maxVertexCount    How many vertices will be loaded at maximum (to create a byte buffer)
     * @param dimensions        The amount of consecutive floats that belong together in one attribute
     * (for color values for example float[3] in the shader you would set 3)
     *                          (for matrices values for example Mat4f you would set 16)
     * @param baseIndex         The index of the first vertex attribute the value should be assigned to
     * @param divisor           The instanced divisor, similar to glVertexAttribDivisor(index, divisor)
     * @param floatStride       The amount of floats that belong to one instance
     * @param floatNotInt       True if floats should be loaded, false if ints should be loaded
     */
    public VBO(String vboName, int vboLocation, VAO vao,
               int maxVertexCount,
               int dimensions,
               int baseIndex,
               int divisor,
               int floatStride,
               boolean floatNotInt)
    {
        // 4 bytes per float. For example, 100 vertices with 3 dimensions gives 1200 bytes, which
        // is 300 floats.
        this(vboName, vboLocation, vao, BufferUtils.createByteBuffer(4 * dimensions * maxVertexCount), dimensions,
             baseIndex, divisor, floatStride, floatNotInt);
        this.instancedAttribute = true;
    }

    /**
     * Creates a new instanced VBO, loading an array of float to the gpu or those that get added by {@link #storeMatrix4f(Mat4f)},
     * {@link #storeFloat(float)} and {@link #storeVector(Vec)}
     * @param vboName           The name of this vbo
     * @param vboLocation       The vbo id returned by {@link GL.IGL#glGenBuffers} (a array buffer is created)
     * @param vao               The vao that this vbo gets attached to
     * @param buffer            The byteBuffer containing the data to be stored (can be null, do not call {@link #storeVector(Vec)}, {@link #storeMatrix4f(Mat4f)},
     *                          {@link #storeFloat(float)} if that is the case)
     * @param dimensions        The amount of consecutive floats that belong together in one attribute
     * (for color values for example float[3] in the shader you would set 3)
     *                          (for matrices values for example Mat4f you would set 16)
     * @param baseIndex         The index of the first vertex attribute the value should be assigned to
     * @param divisor           The instanced divisor, similar to glVertexAttribDivisor(index, divisor)
     * @param floatStride       The amount of floats that belong to one instance
     * @param floatNotInt       True if floats should be loaded, false if ints should be loaded
     */
    public VBO(String vboName, int vboLocation, VAO vao,
               ByteBuffer buffer,
               int dimensions,
               int baseIndex,
               int divisor,
               int floatStride,
               boolean floatNotInt)
    {
        this.vboName = vboName;
        this.vao = vao;
        this.byteBuffer = buffer;
        // The view shares byteBuffer's bytes but keeps its own position, so stores never move
        // byteBuffer's position.
        this.buffer = this.byteBuffer == null ? null : this.byteBuffer.asFloatBuffer();
        this.vboLocation = vboLocation;
        this.dimensions = dimensions;
        this.baseIndex = baseIndex;
        this.divisor = divisor;
        this.floatStride = floatStride;
        this.floatNotInt = floatNotInt;
        // The two non-instanced constructors overwrite this flag after they delegate here.
        this.instancedAttribute = true;
    }

    /**
     * Moves position back to 0 and restores the full limit. The old floats stay in place until
     * they are overwritten.
     */
    public void resetBuffer()
    {
        if(this.buffer != null)
            this.buffer.clear();
    }

    /**
     * Loads the set information to the vbo in the gpu with the given draw type push {@link GL.IGL#GL_STREAM_DRAW()} for animating or comparable data
     * or {@link GL.IGL#GL_STATIC_DRAW()} for static data
     * @param drawType          Either {@link GL.IGL#GL_STREAM_DRAW()} or {@link GL.IGL#GL_STATIC_DRAW()}
     */
    public void loadBuffer(int drawType)
    {
        this.loadBuffer(this.buffer, drawType);
    }

    /**
     * Loads the set information to the vbo in the gpu with the given draw type push {@link GL.IGL#GL_STREAM_DRAW()} for animating or comparable data
     * or {@link GL.IGL#GL_STATIC_DRAW()} for static data
     *
     * @param buffer            The buffer to loadBuffer
     * @param drawType          Either {@link GL.IGL#GL_STREAM_DRAW()} or {@link GL.IGL#GL_STATIC_DRAW()}
     */
    public void loadBuffer(FloatBuffer buffer, int drawType)
    {
        // flip() limits the upload to the floats stored since the last reset, starting from 0.
        buffer.flip();
        GL.GL.glBindBuffer(GL.GL.GL_ARRAY_BUFFER(), this.vboLocation);
        {
            GL.GL.glBufferData(GL.GL.GL_ARRAY_BUFFER(), buffer, drawType);
            // The attribute pointers below go into the VAO bound by the caller.
            this.activateBuffer();
            {
                if (this.instancedAttribute)
                {
                    // For example, a mat4 with floatStride 16 and dimensions 4 takes 4 slots from
                    // baseIndex, 16 bytes apart, with a stride of 64 bytes.
                    final int componentCount = this.floatStride / this.dimensions;

                    for (int i = 0; i < componentCount; i++)
                    {
                        GL.GL.glEnableVertexAttribArray(this.baseIndex + i);

                        // Loading floats or ints and uploading them correctly

                        if (this.floatNotInt)
                            GL.GL.glVertexAttribPointer(this.baseIndex + i, this.dimensions, GL.GL.GL_FLOAT(), false, 4 * this.floatStride,
                                                     4L * i * this.dimensions);
                        else
                            GL.GL.glVertexAttribIPointer(this.baseIndex + i, this.dimensions, GL.GL.GL_INT(), 4 * this.floatStride,
                                                      4L * i * this.dimensions);

                        // Each slot advances once per instance.
                        GL.GL.glVertexAttribDivisor(this.baseIndex + i, 1);
                        // Leaves the instanced slots disabled; activateBuffer() must enable them
                        // again before a draw.
                        GL.GL.glDisableVertexAttribArray(this.baseIndex + i);
                    }
                }
                else
                {
                    // Loading floats or ints and uploading them correctly

                    if (this.floatNotInt)
                        GL.GL.glVertexAttribPointer(this.baseIndex, this.dimensions, GL.GL.GL_FLOAT(), false, 4 * this.floatStride, 0L);
                    else
                        GL.GL.glVertexAttribIPointer(this.baseIndex, this.dimensions, GL.GL.GL_INT(), 4 * this.floatStride, 0L);
                }
            }
        }
        // The VAO keeps the buffer it recorded for each attribute, so unbinding the array buffer
        // here does not detach it.
        GL.GL.glBindBuffer(GL.GL.GL_ARRAY_BUFFER(), 0);
    }

    /**
     * Enables the vertex attrib arrays in the attached vao(s)
     */
    public void activateBuffer()
    {
        // Make sure to enable the vec4-vertex-attribs for the instanced rendering but not when dealing with one attrib

        final int componentCount = this.instancedAttribute ? this.floatStride / this.dimensions : 1;

        for (int i = 0; i < componentCount; i++)
        {
            // A non-instanced VBO enables only baseIndex.
            GL.GL.glEnableVertexAttribArray(this.baseIndex + i);
        }
    }

    /**
     * Disables the vertex attrib arrays in the attached vao(s)
     */
    public void deactivateBuffer()
    {
        // Make sure to disable the vec4-vertex-attribs for the instanced rendering but not when dealing with one attrib

        final int componentCount = this.instancedAttribute ? this.floatStride / this.dimensions : 1;

        for (int i = 0; i < componentCount; i++)
        {
            GL.GL.glDisableVertexAttribArray(this.baseIndex + i);
        }
    }

    /**
     * Stores a {@link Mat4f} matrix in the {@link #buffer}
     * @param matrix4f          The matrix to store
     */
    public void storeMatrix4f(Mat4f matrix4f)
    {
        matrix4f.store(this.buffer);
    }

    /**
     * Stores a float in the {@link #buffer}
     * @param floatValue        The value to put into the buffer
     */
    public void storeFloat(float floatValue)
    {
        this.buffer.put(floatValue);
    }

    /**
     * Stores a {@link Vec} in the {@link #buffer} based on the vec dimension
     * @param vector            The vector to put into the buffer
     */
    public void storeVector(Vec vector)
    {
        // Dimensions 2, 3 and 4 write that many floats and need the matching Vec type, or the cast
        // throws. 16 throws, and any other dimension stores nothing.
        if (this.dimensions == 2)
            storeVector2f((Vec2f) vector, this.buffer);
        else if (this.dimensions == 3)
            storeVector3f((Vec3f) vector, this.buffer);
        else if (this.dimensions == 4)
            storeVector4f((Vec4f) vector, this.buffer);
        else if(this.dimensions == 16)
            throw new UnsupportedOperationException("Vector type not supported!");
    }

    private static void storeVector2f(Vec2f vector2f, FloatBuffer buffer)
    {
        buffer.put(vector2f.x);
        buffer.put(vector2f.y);
    }

    private static void storeVector3f(Vec3f vector3f, FloatBuffer buffer)
    {
        buffer.put(vector3f.x);
        buffer.put(vector3f.y);
        buffer.put(vector3f.z);
    }

    private static void storeVector4f(Vec4f vector4f, FloatBuffer buffer)
    {
        buffer.put(vector4f.x);
        buffer.put(vector4f.y);
        buffer.put(vector4f.z);
        buffer.put(vector4f.w);
    }

    public FloatBuffer getBuffer()
    {
        return this.buffer;
    }

    public ByteBuffer getByteBuffer()
    {
        return this.byteBuffer;
    }

    public void cleanUp()
    {
        GL.GL.glDeleteBuffers(this.vboLocation);
    }

    public String getVboName()
    {
        return this.vboName;
    }

    public boolean isInstancedAttribute()
    {
        return this.instancedAttribute;
    }

    public int getComponentCount()
    {
        // 0 when floatStride is below dimensions, as with every non-instanced VBO.
        return this.floatStride / this.dimensions;
    }

    public int getBaseIndex()
    {
        return this.baseIndex;
    }
}
