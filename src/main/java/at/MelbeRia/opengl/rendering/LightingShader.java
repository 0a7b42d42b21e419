/*
 * Runs a full-screen lighting pass with screen.vert and lighting.frag, reading the G-buffer and
 * frame counter taken from the given GBufferShader and writing into its own light framebuffer.
 * Each render swaps the light buffer, binds five attachments as outputs and draws, while
 * loadUniforms exposes the light buffer's read attachments as the prev_radiosity_* inputs. After
 * drawing, the current modelview-projection and camera position are saved, so the previous_*
 * uniforms of the next frame describe this frame.
 */
package at.MelbeRia.opengl.rendering;

import at.MelbeRia.load.world.WorldRegistry;
import at.MelbeRia.opengl.GL;
import at.MelbeRia.opengl.objects.GLMemoryCollection;
import at.MelbeRia.util.Mat4f;
import at.MelbeRia.util.ShaderSourceSupplier;
import at.MelbeRia.util.Vec2f;
import at.MelbeRia.util.Vec3f;

import java.util.concurrent.atomic.AtomicInteger;

public class LightingShader extends Shader
{
    private final IRenderDispatcher renderDispatcher;
    private final WorldRegistry worldRegistry;

    private final ColorFramebuffer gBuffer;
    private final ColorFramebuffer lightBuffer;
    /**
     * Shared with the G-buffer shader; this class only reads it for uniforms.
     */
    private final AtomicInteger frame;

    /**
     * Default values until the first render finishes, so the first frame sees an unset previous
     * camera state.
     */
    private final Vec3f previousWorldCameraPosition = new Vec3f();
    private Mat4f previousModelViewProjection = new Mat4f();

    public LightingShader(IRenderDispatcher renderDispatcher,
                          WorldRegistry worldRegistry,
                          GBufferShader gBufferShader,
                          ShaderSourceSupplier shaderSourceSupplier,
                          GLMemoryCollection memoryCollection)
    {
        super(shaderSourceSupplier, "screen.vert", "lighting.frag", memoryCollection, renderDispatcher::getMiscUniform);
        this.renderDispatcher = renderDispatcher;
        this.worldRegistry = worldRegistry;

        this.gBuffer = gBufferShader.getBuffer();
        this.frame = gBufferShader.getFrame();
        // Sized from a supplier of the current GL width and height rather than fixed numbers.
        this.lightBuffer = new ColorFramebuffer(() -> new Vec2f(GL.GL.getWidth(), GL.GL.getHeight()));

        // These attachment names must match the names bound in render and read back in
        // loadUniforms.
        this.lightBuffer.createAttachment("position", "RGB32F", false);
        this.lightBuffer.createAttachment("normal", "RGBA16F", false);
        this.lightBuffer.createAttachment("indirect", "RGBA32F", false);
        this.lightBuffer.createAttachment("direct", "RGBA16F", false);
        this.lightBuffer.createAttachment("handheld", "RGBA8", false);

        // Runs only after the attachments exist.
        this.init();
    }

    @Override
    public void render(Runnable renderer)
    {
        // Swapping before binding lets the draw write fresh targets while the other set stays
        // readable.
        this.lightBuffer.swap();
        this.lightBuffer.bindFramebuffer("position", "normal", "indirect", "direct", "handheld");
        GL.GL.glDisable(GL.GL.GL_BLEND());
        // Makes earlier GPU writes visible before the lighting shader reads them; the second
        // barrier does the same for whatever reads the light buffer next.
        GL.GL.glMemoryBarrier(GL.GL.GL_ALL_BARRIER_BITS());
        super.render(renderer);
        this.lightBuffer.unbindFramebuffer();
        GL.GL.glMemoryBarrier(GL.GL.GL_ALL_BARRIER_BITS());

        // Must follow super.render, otherwise the previous_* uniforms of this frame would already
        // hold current values.
        this.previousModelViewProjection.set(this.renderDispatcher.getModelViewProjectionMatrix(this.renderDispatcher.getCameraPosition()));
        this.previousWorldCameraPosition.set(this.renderDispatcher.getCameraPosition()); // Save the camera state for the next frame
    }

    @Override
    protected void loadUniforms()
    {
        // Passes a copy of the camera position through toRt rather than the dispatcher's own
        // vector.
        this.loadUniform("camera_position", () -> this.worldRegistry.toRt(new Vec3f(this.renderDispatcher.getCameraPosition())));
        this.loadUniform("direction_transformation_matrix_in",
                () -> ShaderUtil.createScreenCameraMatrix(this.renderDispatcher.getProjectionMatrix(), this.renderDispatcher.getRotationMatrix()));

        this.loadUniform("modelview_projection", () -> this.renderDispatcher.getModelViewProjectionMatrix(this.renderDispatcher.getCameraPosition()));
        // Read when uniforms load, before render overwrites it, so it holds last frame's matrix.
        this.loadUniform("previous_modelview_projection", () -> this.previousModelViewProjection);
        this.loadUniform("previous_world_camera_position", () -> this.previousWorldCameraPosition);

        this.loadUniform("world_offset", this.worldRegistry::getWorldOffset);
        this.loadUniform("world_min_voxel", this.worldRegistry::getWorldMinVoxel);
        this.loadUniform("world_max_voxel", this.worldRegistry::getWorldMaxVoxel);

        // The cast keeps only the low 32 bits of the milliseconds, so the value wraps and can be
        // negative.
        this.loadUniform("time", () -> (int)System.currentTimeMillis());
        this.loadUniform("frame", this.frame::get);

        this.loadUniform("handheld_color", this.renderDispatcher::getHandheldColor);
        this.loadUniform("left_handed", this.renderDispatcher::isLeftHanded);

        this.loadUniform("frame", this.frame::get);

        this.loadUniform("light_reload", this.worldRegistry::fetchLightReload);

        this.loadUniform("skybox_sampler", () -> this.renderDispatcher.getTextureObject(TextureType.SKYBOX));

        // Current G-buffer outputs come from the write attachment, the previous frame's positions
        // from the read one.
        this.loadUniform("gBuffer_albedo", () -> this.gBuffer.getWriteAttachment().get("albedo"));
        this.loadUniform("gBuffer_depth", () -> this.gBuffer.getWriteAttachment().get("depth"));
        this.loadUniform("gBuffer_position", () -> this.gBuffer.getWriteAttachment().get("position"));
        this.loadUniform("gBuffer_normal", () -> this.gBuffer.getWriteAttachment().get("normal"));

        this.loadUniform("prev_gBuffer_position", () -> this.gBuffer.getReadAttachment().get("position"));

        // The light buffer's read side holds the previous frame's lighting results after swap.
        this.loadUniform("prev_radiosity_position", () -> this.lightBuffer.getReadAttachment().get("position"));
        this.loadUniform("prev_radiosity_normal", () -> this.lightBuffer.getReadAttachment().get("normal"));
        this.loadUniform("prev_radiosity_indirect", () -> this.lightBuffer.getReadAttachment().get("indirect"));
        this.loadUniform("prev_radiosity_direct", () -> this.lightBuffer.getReadAttachment().get("direct"));

        this.loadUniform("gi_x", () -> this.renderDispatcher.getTextureObject(TextureType.GI_X));
        this.loadUniform("gi_y", () -> this.renderDispatcher.getTextureObject(TextureType.GI_Y));
        this.loadUniform("gi_z", () -> this.renderDispatcher.getTextureObject(TextureType.GI_Z));
        this.loadUniform("gi_w", () -> this.renderDispatcher.getTextureObject(TextureType.GI_W));
        this.loadUniform("gi_d", () -> this.renderDispatcher.getTextureObject(TextureType.GI_D));

        this.loadUniform("radiosity_indirect_rough", () -> this.renderDispatcher.getTextureObject(TextureType.GI_INTERPOLATED));
    }

    @Override
    protected void bindAttributes()
    {
        // Index 0 carries the vertex coordinate and index 1 the pixel position of the screen
        // geometry.
        super.bindAttribute(0, "vertex_coord_in");
        super.bindAttribute(1, "pixel_position_in");
    }

    public ColorFramebuffer getBuffer()
    {
        return this.lightBuffer;
    }
}
