/*
 * Coordinates the rendering passes, which share one GLMemoryCollection. setupRender, render and
 * finishRender must run in that order each frame: setupDone makes a second setupRender, or a
 * render without setupRender, throw IllegalStateException. Shadow rendering and blitting are
 * separate calls. Every pass draws through one ScreenRenderer.
 */
package at.MelbeRia.opengl.rendering;

import at.MelbeRia.load.world.WorldRegistry;
import at.MelbeRia.load.world.buffer.GlMemoryManager;
import at.MelbeRia.opengl.objects.GLMemoryCollection;
import at.MelbeRia.opengl.objects.GlTarget;
import at.MelbeRia.util.ShaderSourceSupplier;

public class MainRenderer {

	private final IRenderDispatcher renderDispatcher;
	private final WorldRegistry worldRegistry;
	/**
	 * The buffer size is (1 + 5) * 4 = 24 bytes, six 4-byte values, exposed as an SSBO named
	 * exposure_block.
	 */
	private final GlMemoryManager exposureMemoryManager = new GlMemoryManager(GlTarget.SSBO, "exposure_block",
			(1 + 5) * 4, true);
	
	private final ShadowShader shadowShader;
	private final BlitShader blitShader;
	private final GBufferShader gBufferShader;
	private final LightingShader lightingShader;
	private final PostShader postShader;
	private final ScreenRenderer screenRenderer;
	private long frameBegin, frameAccumulation, frameCount;
	private boolean setupDone;

	public MainRenderer(final IRenderDispatcher renderDispatcher, final WorldRegistry worldRegistry,
			final ShaderSourceSupplier shaderSourceSupplier) {
		frameBegin = frameAccumulation = frameCount = 0;
		setupDone = false;
		screenRenderer = new ScreenRenderer();
		this.renderDispatcher = renderDispatcher;
		this.worldRegistry = worldRegistry;
		final GLMemoryCollection memoryCollection = buildGlMemoryCollection();
		// The construction order matters: BlitShader needs the shadow framebuffer, and
		// LightingShader and PostShader take the already built GBufferShader.
		shadowShader = new ShadowShader(renderDispatcher, worldRegistry, shaderSourceSupplier, memoryCollection);
		blitShader = new BlitShader(renderDispatcher, worldRegistry, shaderSourceSupplier, memoryCollection,
				shadowShader.getFramebuffer());
		gBufferShader = new GBufferShader(renderDispatcher, worldRegistry, shaderSourceSupplier, memoryCollection);
		lightingShader = new LightingShader(renderDispatcher, worldRegistry, gBufferShader, shaderSourceSupplier,
				memoryCollection);
		postShader = new PostShader(renderDispatcher, gBufferShader, lightingShader, worldRegistry, shaderSourceSupplier, memoryCollection);
	}

	public void setupRender() {
		if (setupDone) {
			throw new IllegalStateException();
		}
		// This runs every queued GL job, including reloads from reloadShaderSources, before
		// uploading. Jobs added while draining also run, because the loop checks isEmpty again on
		// each pass.
		while (!worldRegistry.getGlQueue().isEmpty()) {
			worldRegistry.getGlQueue().poll().run();
		}
		worldRegistry.upload();
		gBufferShader.setupRender();
		setupDone = true;
	}

	public void render() {
		if (!setupDone) {
			throw new IllegalStateException();
		}
		// The G-buffer pass comes first, because LightingShader was given gBufferShader to draw
		// from.
		gBufferShader.render(screenRenderer::render);
		lightingShader.render(screenRenderer::render);
		
	}

	public void finishRender() {
		postShader.render(screenRenderer::render);
		renderDispatcher.unbindTextures();
		// finishRender does not check setupDone; resetting it re-arms setupRender for the next
		// frame.
		setupDone = false;
	}

	public void renderShadows() {
		shadowShader.render(screenRenderer::render);
	}
	
	public void blitShadows() {
		blitShader.render(screenRenderer::render);
	}
	
	public void reloadShaderSources() {
		// The reload is deferred to the GL queue, so it happens during the next setupRender.
		// Because every id is already set, a failed rebuild keeps the old program instead of
		// exiting.
		worldRegistry.queueGlJob(() -> {
			lightingShader.init();
			postShader.init();
			gBufferShader.init();
			shadowShader.init();
			blitShader.init();
		});
	}
	

	private GLMemoryCollection buildGlMemoryCollection() {
		final GLMemoryCollection memoryCollection = new GLMemoryCollection();
		// Each entry is a supplier, so a memory manager is fetched from worldRegistry when the
		// collection asks for it, not captured once here.
		memoryCollection.add(worldRegistry::getRootMemoryManager);
		memoryCollection.add(worldRegistry::getCbMemoryManager);
		memoryCollection.add(() -> worldRegistry.getLightRegistry().getLightsMemoryManager());
		memoryCollection.add(() -> worldRegistry.getLightRegistry().getRegistryMemoryManager());
		memoryCollection.add(() -> exposureMemoryManager);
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
