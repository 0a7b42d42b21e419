package at.MelbeRia.load.world.buffer;

import at.MelbeRia.opengl.GL;
import at.MelbeRia.opengl.objects.GlTarget;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * A GL buffer that the blocks of its name read, in each program that declares one.
 */
public class GlMemoryManager {

    private final GlTarget target;
    private final String name;
    private final int usage;
    /**
     * The buffer is generated when the object is constructed, so a GL context must be current on
     * the constructing thread.
     */
    private final int bufferId = GL.GL.glGenBuffers();

    /**
     * @param name    the name of the blocks that read it
     * @param size    its size in bytes, until {@link #upload(ByteBuffer)} gives it data
     * @param dynamic whether its data changes often
     */
    public GlMemoryManager(GlTarget target, String name, int size, boolean dynamic) {
        this.target = target;
        this.name = name;
        this.usage = dynamic ? GL.GL.GL_DYNAMIC_DRAW() : GL.GL.GL_STATIC_DRAW();
        GL.GL.glBindBuffer(target.getBufferTarget(), this.bufferId);
        // This gives storage of size bytes with undefined contents until the first upload.
        GL.GL.glBufferData(target.getBufferTarget(), size, this.usage);
        GL.GL.glBindBuffer(target.getBufferTarget(), 0);
    }

    /**
     * Replaces the buffer's data with what remains in data.
     */
    public void upload(ByteBuffer data) {
        GL.GL.glBindBuffer(this.target.getBufferTarget(), this.bufferId);
        // The storage is reallocated to data's remaining bytes, so its size follows each upload.
        GL.GL.glBufferData(this.target.getBufferTarget(), data, this.usage);
        GL.GL.glBindBuffer(this.target.getBufferTarget(), 0);
    }

    /**
     * Maps the buffer for the consumer: what it reads is the buffer's data, what it writes reaches the buffer.
     */
    public void download(Consumer<ByteBuffer> consumer) {
        GL.GL.glBindBuffer(this.target.getBufferTarget(), this.bufferId);
        // The mapping is valid only inside accept. It is unmapped right after, so the consumer
        // must not keep the buffer.
        consumer.accept(GL.GL.glMapBuffer(this.target.getBufferTarget(), GL.GL.GL_READ_WRITE()));
        GL.GL.glUnmapBuffer(this.target.getBufferTarget());
        GL.GL.glBindBuffer(this.target.getBufferTarget(), 0);
    }

    /**
     * @return the index of the program's block of this name, or GL_INVALID_INDEX where it has none
     */
    public int findInProgram(int programId) {
        return GL.GL.glGetProgramResourceIndex(programId, this.target.getProgramInterface(), this.name);
    }

    public void bind(int programId, int blockIndex, int bindingPoint) {
        // The block reads whatever buffer is bound at bindingPoint when the program runs, so a
        // later bind to the same point replaces this buffer.
        GL.GL.glShaderStorageBlockBinding(programId, blockIndex, bindingPoint);
        GL.GL.glBindBufferBase(this.target.getBufferTarget(), bindingPoint, this.bufferId);
    }
}
