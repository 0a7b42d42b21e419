/*
 * Allocates direct byte buffers in the platform's native byte order for GL transfers.
 */
package at.MelbeRia.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BufferUtils {

    public static ByteBuffer createByteBuffer(int size) {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }
}
