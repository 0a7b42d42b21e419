/*
 * Geometry-buffer pass that owns a ColorFramebuffer with albedo, position, normal and depth
 * attachments. setupRender advances a frame counter, swaps the buffer and clears it once per
 * frame. render clears again, draws and unbinds. The uniforms feed the camera, the world bounds,
 * the skybox and the previous frame's attachments from the read side. The buffer and the counter
 * are exposed to other passes through getters.
 */
package at.MelbeRia.opengl.rendering;

import at.MelbeRia.load.world.WorldRegistry;
import at.MelbeRia.opengl.GL;
import at.MelbeRia.opengl.objects.GLMemoryCollection;
import at.MelbeRia.util.ShaderSourceSupplier;
import at.MelbeRia.util.Vec3f;

import java.util.concurrent.atomic.AtomicInteger;

public class GBufferShader extends Shader {

	private final IRenderDispatcher renderDispatcher;
	private final WorldRegistry worldRegistry;
	private final ColorFramebuffer gBuffer;
	/**
	 * Starts at 0 and is incremented once per setupRender, so the first frame counts as 1.
	 */
	private final AtomicInteger frame = new AtomicInteger();

	public GBufferShader(final IRenderDispatcher renderDispatcher, final WorldRegistry worldRegistry,
			final ShaderSourceSupplier shaderSourceSupplier, final GLMemoryCollection memoryCollection) {
		super(shaderSourceSupplier, "screen.vert", "gbuffer.frag", memoryCollection, renderDispatcher::getMiscUniform);
		this.renderDispatcher = renderDispatcher;
		this.worldRegistry = worldRegistry;
		gBuffer = new ColorFramebuffer();
		// These attachment names must match the strings used in bind and in the prev_gBuffer_*
		// lookups; they are created before init so the buffer exists once the program is built.
		gBuffer.createAttachment("albedo", "RGBA8", false);
		gBuffer.createAttachment("position", "RGB32F", false);
		gBuffer.createAttachment("normal", "RGBA16_SNORM", false);
		gBuffer.createAttachment("depth", "DEPTH_COMPONENT24", false);

		init();
	}

	public void setupRender() {
		frame.incrementAndGet();
		// The swap runs once per frame, before the clear, so both the clear and the next render
		// act on the buffer state after the swap.
		gBuffer.swap();
		bind(true);
		GL.GL.glClearColor(0, 0, 0, 1);
		GL.GL.glClear(GL.GL.GL_COLOR_BUFFER_BIT() | GL.GL.GL_DEPTH_BUFFER_BIT());
		// Unbinding here keeps draws that follow setupRender from landing in the G-buffer.
		bind(false);
	}

	public void bind(final boolean bind) {
		if (bind) {
			gBuffer.bindFramebuffer("albedo", "position", "normal", "depth");
		} else {
			gBuffer.unbindFramebuffer();
		}
	}

	@Override
	public void render(final Runnable renderer) {
		// render binds and clears on its own as well, so each call starts from black color and
		// cleared depth even without setupRender.
		bind(true);
		GL.GL.glClearColor(0, 0, 0, 1);
		GL.GL.glClear(GL.GL.GL_COLOR_BUFFER_BIT() | GL.GL.GL_DEPTH_BUFFER_BIT());
		super.render(renderer);
		bind(false);

	}

	@Override
	protected void loadUniforms() {
		// The camera position is passed through worldRegistry.toRt before upload, not sent raw.
		loadUniform("camera_position", () -> worldRegistry.toRt(new Vec3f(renderDispatcher.getCameraPosition())));
		loadUniform("direction_transformation_matrix_in", () -> ShaderUtil
				.createScreenCameraMatrix(renderDispatcher.getProjectionMatrix(), renderDispatcher.getRotationMatrix()));
		loadUniform("modelview_projection",
				() -> renderDispatcher.getModelViewProjectionMatrix(renderDispatcher.getCameraPosition()));

		loadUniform("world_offset", worldRegistry::getWorldOffset);
		loadUniform("world_min_voxel", worldRegistry::getWorldMinVoxel);
		loadUniform("world_max_voxel", worldRegistry::getWorldMaxVoxel);

		loadUniform("skybox_sampler", () -> renderDispatcher.getTextureObject(TextureType.SKYBOX));

		// These read from the read attachment, while render draws into the bound buffer.
		loadUniform("prev_gBuffer_position", () -> gBuffer.getReadAttachment().get("position"));
		loadUniform("prev_gBuffer_normal", () -> gBuffer.getReadAttachment().get("normal"));
		loadUniform("prev_gBuffer_albedo", () -> gBuffer.getReadAttachment().get("albedo"));
	}

	@Override
	protected void bindAttributes() {
		super.bindAttribute(0, "vertex_coord_in");
		super.bindAttribute(1, "pixel_position_in");
	}

	public ColorFramebuffer getBuffer() {
		return gBuffer;
	}

	public AtomicInteger getFrame() {
		return frame;
	}

}
