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

    private final Map<String, Supplier<Object>> uniformLoaders = new HashMap<>();
    private final List<Map.Entry<Integer, GlMemoryManager>> foundGlMemories = new ArrayList<>();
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
        this.uniformLoaders.clear();
        this.foundGlMemories.clear();

        this.loadUniforms();

        int count = GL.GL.glGetProgrami(id, GL.GL.GL_ACTIVE_UNIFORMS());
        for (int i = 0; i < count; i++) {
            String uniformName = GL.GL.glGetActiveUniform(id, i, 64);
            if (uniformLoaders.containsKey(uniformName)) continue;
            if (uniformName.endsWith("[0]")) continue;

            Object miscValue = miscUniformValueSupplier.apply(uniformName);
            if (miscValue == null) {
                System.out.printf("%s: Could not find upload value for uniform named %s\n", getClass().getSimpleName(), uniformName);
            } else {
                uniformLoaders.put(uniformName, () -> miscUniformValueSupplier.apply(uniformName));
            }
        }

        for (Supplier<GlMemoryManager> glMemoryManagerSupplier : memoryCollection) {
            GlMemoryManager glMemoryManager = glMemoryManagerSupplier.get();

            int blockIndex = glMemoryManager.findInProgram(id);
            if (blockIndex == GL.GL.GL_INVALID_INDEX()) continue;
            foundGlMemories.add(Map.entry(blockIndex, glMemoryManager));
        }
    }

    protected abstract void loadUniforms();

    public void render(Runnable renderer) {
        this.startShader();

        this.loadUniformValues();
        renderer.run();
    }

    private void loadUniformValues() {
        int texture = 0, image = 0;
        for (Map.Entry<String, Supplier<Object>> uniform : this.uniformLoaders.entrySet()) {
            Object uniformValue = uniform.getValue().get();

            if (uniformValue instanceof TextureObject) {
                int i;
                if (((TextureObject) uniformValue).isImage()) {
                    i = image;
                    image++;
                } else {
                    i = texture;
                    texture++;
                }
                ((TextureObject) uniformValue).setTextureUnit(i);
            }

            GL.GL.pUniform(this.getUniformLocation(uniform.getKey()), uniformValue);
        }

        int bindingPointIndex = 0;
        for (Map.Entry<Integer, GlMemoryManager> memoryEntry : foundGlMemories) {
            memoryEntry.getValue().bind(this.id, memoryEntry.getKey(), bindingPointIndex++);
        }
    }

    protected void loadUniform(String name, Supplier<Object> uniformValueGetter) {
        this.uniformLoaders.put(name, uniformValueGetter);
    }

}
