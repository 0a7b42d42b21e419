package at.MelbeRia.opengl.objects;

import at.MelbeRia.load.world.buffer.GlMemoryManager;

import java.util.ArrayList;
import java.util.function.Supplier;

/**
 * The GL memories that a shader's storage blocks may read; each shader binds those that its program declares.
 */
public class GLMemoryCollection extends ArrayList<Supplier<GlMemoryManager>> {
}
