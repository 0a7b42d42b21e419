package at.MelbeRia.opengl.rendering;

import at.MelbeRia.load.world.WorldRegistry;
import at.MelbeRia.load.world.buffer.GlMemoryManager;
import at.MelbeRia.opengl.objects.GLMemoryCollection;
import at.MelbeRia.opengl.objects.GlTarget;
import at.MelbeRia.util.ShaderSourceSupplier;

import java.util.function.Supplier;

public class MainRenderer {

    private final IRenderDispatcher renderDispatcher;
    private final WorldRegistry worldRegistry;
    private final GlMemoryManager exposureMemoryManager = new GlMemoryManager(GlTarget.SSBO, "exposure_block", 24, true);

    private final GBufferShader gBufferShader;
    private final LightingShader lightingShader;
    private final PostShader postShader;
    private final ScreenRenderer screenRenderer = new ScreenRenderer();

    private long frameBegin = 0, frameAccumulation = 0, frameCount = 0;

    private boolean setupDone = false;

    public MainRenderer(IRenderDispatcher renderDispatcher, WorldRegistry worldRegistry, ShaderSourceSupplier shaderSourceSupplier) {
        this.renderDispatcher = renderDispatcher;
        this.worldRegistry = worldRegistry;

        GLMemoryCollection memoryCollection = buildGlMemoryCollection();

        this.gBufferShader = new GBufferShader(renderDispatcher, worldRegistry, shaderSourceSupplier, memoryCollection);
        this.lightingShader = new LightingShader(renderDispatcher, worldRegistry, gBufferShader, shaderSourceSupplier, memoryCollection);
        this.postShader = new PostShader(renderDispatcher, gBufferShader, lightingShader, worldRegistry, shaderSourceSupplier, memoryCollection);
    }

    public void setupRender() {
        if (setupDone) throw new IllegalStateException();

        while (!worldRegistry.getGlQueue().isEmpty()) {
            ((Runnable) worldRegistry.getGlQueue().poll()).run();
        }

        worldRegistry.upload();
        gBufferShader.setupRender();

        setupDone = true;
    }

    public void render() {
        if (!setupDone) throw new IllegalStateException();

        gBufferShader.render(screenRenderer::render);
        lightingShader.render(screenRenderer::render);

    }

    public void finishRender() {
        postShader.render(screenRenderer::render);
        renderDispatcher.unbindTextures();

        setupDone = false;
    }

    public void reloadShaderSources() {
        worldRegistry.queueGlJob(() -> {
            this.lightingShader.init();
            this.postShader.init();
            this.gBufferShader.init();
        });
    }

    private GLMemoryCollection buildGlMemoryCollection() {
        GLMemoryCollection memoryCollection = new GLMemoryCollection();
        memoryCollection.add((Supplier<GlMemoryManager>) worldRegistry::getRootMemoryManager);
        memoryCollection.add((Supplier<GlMemoryManager>) worldRegistry::getCbMemoryManager);
        memoryCollection.add((Supplier<GlMemoryManager>) () -> worldRegistry.getLightRegistry().getLightsMemoryManager());
        memoryCollection.add((Supplier<GlMemoryManager>) () -> worldRegistry.getLightRegistry().getRegistryMemoryManager());
        memoryCollection.add((Supplier<GlMemoryManager>) () -> exposureMemoryManager);
        return memoryCollection;
    }

    public GBufferShader getGBufferShader() {
        return gBufferShader;
    }

    public LightingShader getLightShaderManager() {
        return lightingShader;
    }

    public PostShader getPostShader() {
        return postShader;
    }

}
