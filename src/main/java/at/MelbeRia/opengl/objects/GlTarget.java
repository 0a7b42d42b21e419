package at.MelbeRia.opengl.objects;

import at.MelbeRia.opengl.GL;

import java.util.function.IntSupplier;

/**
 * What a GL buffer is bound as, and the program interface that finds its blocks by name.
 */
public enum GlTarget {
    /**
     * The constants are read through suppliers, so each getter fetches them from GL.GL when it is
     * called, not when the enum loads.
     */
    SSBO(() -> GL.GL.GL_SHADER_STORAGE_BUFFER(), () -> GL.GL.GL_SHADER_STORAGE_BLOCK());

    private final IntSupplier bufferTarget;
    private final IntSupplier programInterface;

    GlTarget(IntSupplier bufferTarget, IntSupplier programInterface) {
        this.bufferTarget = bufferTarget;
        this.programInterface = programInterface;
    }

    public int getBufferTarget() {
        return bufferTarget.getAsInt();
    }

    public int getProgramInterface() {
        return programInterface.getAsInt();
    }
}
