package at.MelbeRia.opengl.rendering;

import at.MelbeRia.load.world.WorldRegistry;
import at.MelbeRia.opengl.GL;
import at.MelbeRia.opengl.objects.GLMemoryCollection;
import at.MelbeRia.util.Mat4f;
import at.MelbeRia.util.ShaderSourceSupplier;
import at.MelbeRia.util.Vec2f;
import at.MelbeRia.util.Vec3f;

import java.util.concurrent.atomic.AtomicInteger;

public class LightingShader extends Shader {

	private final IRenderDispatcher renderDispatcher;
	private final WorldRegistry worldRegistry;
	private final ColorFramebuffer gBuffer;
	private final ColorFramebuffer lightBuffer;
	private final Vec3f previousWorldCameraPosition = new Vec3f();
	private Mat4f previousModelViewProjection = new Mat4f();
	private final AtomicInteger frame;

	public LightingShader(final IRenderDispatcher renderDispatcher, final WorldRegistry worldRegistry,
			final GBufferShader gBufferShader, final ShaderSourceSupplier shaderSourceSupplier,
			final GLMemoryCollection memoryCollection) {
		super(shaderSourceSupplier, "screen.vert", "lighting.frag", memoryCollection, renderDispatcher::getMiscUniform);
		this.renderDispatcher = renderDispatcher;
		this.worldRegistry = worldRegistry;
		gBuffer = gBufferShader.getBuffer();
		this.frame = gBufferShader.getFrame();
		lightBuffer = new ColorFramebuffer(() -> new Vec2f(GL.GL.getWidth(), GL.GL.getHeight()));
		lightBuffer.createAttachment("position", "RGB32F", false);
		lightBuffer.createAttachment("normal", "RGBA16F", false);
		lightBuffer.createAttachment("indirect", "RGBA32F", false);
		lightBuffer.createAttachment("direct", "RGBA16F", false);
		lightBuffer.createAttachment("handheld", "RGBA8", false);

		init();
	}

	@Override
	public void render(final Runnable renderer) {
		lightBuffer.swap();
		lightBuffer.bindFramebuffer("position", "normal", "indirect", "direct", "handheld");
		GL.GL.glDisable(GL.GL.GL_BLEND());
		GL.GL.glMemoryBarrier(GL.GL.GL_ALL_BARRIER_BITS());
		super.render(renderer);
		lightBuffer.unbindFramebuffer();
		GL.GL.glMemoryBarrier(GL.GL.GL_ALL_BARRIER_BITS());
		previousModelViewProjection.set(renderDispatcher.getModelViewProjectionMatrix(renderDispatcher.getCameraPosition()));
		previousWorldCameraPosition.set(renderDispatcher.getCameraPosition());
	}

	@Override
	protected void loadUniforms() {
		loadUniform("camera_position", () -> worldRegistry.toRt(new Vec3f(renderDispatcher.getCameraPosition())));
		loadUniform("direction_transformation_matrix_in", () -> ShaderUtil
				.createScreenCameraMatrix(renderDispatcher.getProjectionMatrix(), renderDispatcher.getRotationMatrix()));
		loadUniform("modelview_projection",
				() -> renderDispatcher.getModelViewProjectionMatrix(renderDispatcher.getCameraPosition()));
		loadUniform("previous_modelview_projection", () -> previousModelViewProjection);
		loadUniform("previous_world_camera_position", () -> previousWorldCameraPosition);
		loadUniform("world_offset", worldRegistry::getWorldOffset);
		loadUniform("world_min_voxel", worldRegistry::getWorldMinVoxel);
		loadUniform("world_max_voxel", worldRegistry::getWorldMaxVoxel);

		loadUniform("time", () -> (int) System.currentTimeMillis());
		loadUniform("frame", frame::get);
		loadUniform("handheld_color", renderDispatcher::getHandheldColor);
		loadUniform("left_handed", renderDispatcher::isLeftHanded);
		loadUniform("frame", frame::get);

		loadUniform("light_reload", worldRegistry::fetchLightReload);

		loadUniform("gBuffer_albedo", () -> gBuffer.getWriteAttachment().get("albedo"));
		loadUniform("gBuffer_depth", () -> gBuffer.getWriteAttachment().get("depth"));
		loadUniform("gBuffer_position", () -> gBuffer.getWriteAttachment().get("position"));
		loadUniform("gBuffer_normal", () -> gBuffer.getWriteAttachment().get("normal"));
		loadUniform("prev_gBuffer_position", () -> gBuffer.getReadAttachment().get("position"));

		loadUniform("prev_radiosity_position", () -> lightBuffer.getReadAttachment().get("position"));
		loadUniform("prev_radiosity_normal", () -> lightBuffer.getReadAttachment().get("normal"));
		loadUniform("prev_radiosity_indirect", () -> lightBuffer.getReadAttachment().get("indirect"));
		loadUniform("prev_radiosity_direct", () -> lightBuffer.getReadAttachment().get("direct"));

		loadUniform("gi_x", () -> renderDispatcher.getTextureObject("gi_x"));
		loadUniform("gi_y", () -> renderDispatcher.getTextureObject("gi_y"));
		loadUniform("gi_z", () -> renderDispatcher.getTextureObject("gi_z"));
		loadUniform("gi_w", () -> renderDispatcher.getTextureObject("gi_w"));
		loadUniform("gi_d", () -> renderDispatcher.getTextureObject("gi_d"));

		loadUniform("radiosity_indirect_rough", () -> renderDispatcher.getTextureObject("radiosity_indirect_rough"));
	}
	@Override
	protected void bindAttributes() {
		super.bindAttribute(0, "vertex_coord_in");
		super.bindAttribute(1, "pixel_position_in");
	}

	public ColorFramebuffer getBuffer() {
		return lightBuffer;
	}
}
