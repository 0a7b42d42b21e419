/*
 * Base class for the render programs: subclasses register named uniform suppliers in loadUniforms,
 * and init collects them. init then gives every remaining active uniform a fallback supplier from
 * the misc-value function and records which memory blocks the program uses. render binds the
 * program, evaluates every supplier, uploads the values and binds the memory blocks, then runs the
 * caller's draw callback. init must have run before render, which is why each subclass calls it at
 * the end of its constructor.
 */
package at.MelbeRia.opengl.rendering;

import at.MelbeRia.load.world.buffer.GlMemoryManager;
import at.MelbeRia.opengl.GL;
import at.MelbeRia.opengl.objects.GLMemoryCollection;
import at.MelbeRia.opengl.objects.Program;
import at.MelbeRia.opengl.objects.TextureObject;
import at.MelbeRia.util.ShaderSourceSupplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class Shader extends Program {
    /**
     * Maps a uniform name to a supplier that is evaluated again on every render, so values can
     * change between frames.
     */
    private final Map<String, Supplier<Object>> uniformLoaders = new HashMap<>();
    /**
     * Pairs of (block index in this program, memory manager), kept only for blocks the program
     * actually declares.
     */
    private final List<Map.Entry<Integer, GlMemoryManager>> foundGlMemories = new ArrayList<>();
    /**
     * Fallback lookup by uniform name for uniforms the subclass did not register.
     */
    private final Function<String, Object> miscUniformValueSupplier;
    private final GLMemoryCollection memoryCollection;

    public Shader(ShaderSourceSupplier shaderSourceSupplier, String vertexFile, String fragmentFile, GLMemoryCollection memoryCollection, Function<String, Object> miscUniformValueSupplier) {
        super(shaderSourceSupplier, vertexFile, fragmentFile, false);
        this.memoryCollection = memoryCollection;
        this.miscUniformValueSupplier = miscUniformValueSupplier;
    }

    @Override
    public void init() {
        super.init();

        // Clearing both collections lets init run again without keeping stale entries from an
        // earlier program.
        this.uniformLoaders.clear();
        this.foundGlMemories.clear();

        this.loadUniforms();

        // check for uniforms which were not explicitly added
        int count = GL.GL.glGetProgrami(this.id, GL.GL.GL_ACTIVE_UNIFORMS());
        for (int i = 0; i < count; i++) {
            // Names longer than 64 characters are cut to that length, so the lookups below would
            // not find them.
            String uniformName = GL.GL.glGetActiveUniform(this.id, i, 64);
            // Uniforms registered by the subclass are skipped. So are array uniforms, which are
            // reported with a "[0]" suffix, e.g. "lights[0]".
            if (this.uniformLoaders.containsKey(uniformName) || uniformName.endsWith("[0]")) continue;
            Object miscValue = this.miscUniformValueSupplier.apply(uniformName);
            // The fallback is probed only once, here. A uniform with no value at init is reported
            // and never uploaded, even if a value appears later.
            if (miscValue == null) {
                System.out.printf("%s: Could not find upload value for uniform named %s\n", this.getClass().getSimpleName(), uniformName);
                continue;
            }
            // The stored supplier queries the fallback again on every frame instead of keeping the
            // value probed above.
            this.uniformLoaders.put(uniformName, () -> this.miscUniformValueSupplier.apply(uniformName));
        }

        for (Supplier<GlMemoryManager> glMemoryManagerSupplier : this.memoryCollection) {
            GlMemoryManager glMemoryManager = glMemoryManagerSupplier.get();
            int blockIndex = glMemoryManager.findInProgram(this.id);
            // findInProgram returns GL_INVALID_INDEX when the program has no such block.
            if (blockIndex == GL.GL.GL_INVALID_INDEX()) continue;
            this.foundGlMemories.add(Map.entry(blockIndex, glMemoryManager));
        }
    }

    protected abstract void loadUniforms();

    public void render(Runnable renderer) {
        // The program must be current before uploading, because glUniform calls apply to the
        // current program.
        this.startShader();
        this.loadUniformValues();
        renderer.run();
    }

    private void loadUniformValues() {
        // Images and textures are counted separately. For example, two textures and one image get
        // units 0 and 1, and 0, in the order the map is iterated.
        int textures = 0, images = 0;
        // upload uniforms to shader
        for (Map.Entry<String, Supplier<Object>> uniform : this.uniformLoaders.entrySet()) {
            Object uniformValue = uniform.getValue().get();
            if (uniformValue instanceof TextureObject textureObject) {
                textureObject.setTextureUnit(textureObject.isImage() ? images++ : textures++);
            }
            // A null value is skipped, and the uniform keeps whatever value the program last held.
            if (uniformValue == null) continue;
            GL.GL.pUniform(getUniformLocation(uniform.getKey()), uniformValue);
        }

        // upload memories to shader
        int bindingPointIndex = 0;
        // Binding points are handed out as 0, 1, 2 and so on, in the order the blocks were found
        // by init.
        for (Map.Entry<Integer, GlMemoryManager> glMemoryManager : this.foundGlMemories) {
            glMemoryManager.getValue().bind(this.id, glMemoryManager.getKey(), bindingPointIndex++);
        }
    }

    /**
     * Registering the same name again replaces the earlier supplier.
     */
    protected void loadUniform(String name, Supplier<Object> uniformValueGetter) {
        this.uniformLoaders.put(name, uniformValueGetter);
    }
}
