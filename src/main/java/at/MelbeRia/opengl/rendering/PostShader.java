/*
 * Runs the full-screen post-processing pass (screen.vert with post.frag), feeding it the G-buffer
 * and lighting-buffer attachments, the GI textures from the dispatcher, and the camera state. Each
 * render call measures the time since the previous call, puts memory barriers around the draw, and
 * afterwards stores this frame's camera position and model-view-projection matrix. The next frame
 * then receives both its own values and the stored ones as the previous_* uniforms. The frame
 * counter is the same object the G-buffer shader hands out, so both passes read one shared count.
 */
package at.MelbeRia.opengl.rendering;

import at.MelbeRia.load.world.WorldRegistry;
import at.MelbeRia.opengl.GL;
import at.MelbeRia.opengl.objects.GLMemoryCollection;
import at.MelbeRia.util.Mat4f;
import at.MelbeRia.util.ShaderSourceSupplier;
import at.MelbeRia.util.Vec3f;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class PostShader extends Shader {
    private final IRenderDispatcher renderDispatcher;
    private final WorldRegistry worldRegistry;
    /**
     * Both buffers are owned by the other two shaders. Their attachments are looked up by name on
     * every upload, not once here.
     */
    private final ColorFramebuffer gBuffer, lightBuffer;
    /**
     * This is the AtomicInteger returned by the G-buffer shader, not a copy, so the "frame"
     * uniform reads its current count.
     */
    private final AtomicInteger frame;

    public PostShader(IRenderDispatcher renderDispatcher, GBufferShader gBufferShader, LightingShader lightingShader, WorldRegistry worldRegistry, ShaderSourceSupplier shaderSourceSupplier, GLMemoryCollection memoryCollection) {
        super(shaderSourceSupplier, "screen.vert", "post.frag", memoryCollection, renderDispatcher::getMiscUniform);
        this.renderDispatcher = renderDispatcher;
        this.gBuffer = gBufferShader.getBuffer();
        this.lightBuffer = lightingShader.getBuffer();
        this.worldRegistry = worldRegistry;
        this.frame = gBufferShader.getFrame();
        // init runs here, after every field is assigned, including the initializers declared
        // below. Shader.init calls loadUniforms and inspects the linked program, so it must not
        // run before this object is fully set up.
        init();
    }

    /**
     * Starts at 0, so the first frame's delta_time is measured against 0 and is not a real frame
     * interval.
     */
    private long lastRenderTime = 0;
    /**
     * Set at the start of each render, before the uniforms are uploaded, so the delta_time
     * supplier never yields null during an upload.
     */
    private final AtomicReference<Float> deltaTime = new AtomicReference<>();

    @Override
    public void render(Runnable renderer) {
        long renderTime = System.nanoTime();
        // Converts nanoseconds to seconds, e.g. 16,666,667 ns * 1e-9 gives about 0.0167 s.
        deltaTime.set((renderTime - this.lastRenderTime) * 1e-9f);
        this.lastRenderTime = renderTime;

        // Makes writes from earlier passes visible before this pass reads them.
        GL.GL.glMemoryBarrier(GL.GL.GL_ALL_BARRIER_BITS());

        super.render(renderer);

        GL.GL.glMemoryBarrier(GL.GL.GL_ALL_BARRIER_BITS());

        // These are saved only after drawing. The previous_* suppliers read these fields at upload
        // time, so during the next render they hold this frame's values.
        this.previousModelViewProjection = renderDispatcher.getModelViewProjectionMatrix(renderDispatcher.getCameraPosition());
        // Stored with set into the single Vec3f that the previous_world_camera_position supplier
        // returns.
        this.previousWorldCameraPosition.set(renderDispatcher.getCameraPosition());
    }

    @Override
    protected void bindAttributes() {
        bindAttribute(0, "vertex_coord_in");
    }

    private final Vec3f previousWorldCameraPosition = new Vec3f();
    private Mat4f previousModelViewProjection = new Mat4f();

    @Override
    protected void loadUniforms() {
        // Uploads the inverse of projection times rotation, rebuilt on every upload.
        loadUniform("direction_transformation_matrix_in", () -> ShaderUtil.createScreenCameraMatrix(renderDispatcher.getProjectionMatrix(), renderDispatcher.getRotationMatrix()));
        loadUniform("frame", frame::get);

        loadUniform("previous_world_camera_position", () -> previousWorldCameraPosition);
        loadUniform("world_camera_position", renderDispatcher::getCameraPosition);

        loadUniform("previous_modelview_projection", () -> previousModelViewProjection);
        loadUniform("modelview_projection", () -> renderDispatcher.getModelViewProjectionMatrix(renderDispatcher.getCameraPosition()));

        loadUniform("world_offset", worldRegistry::getWorldOffset);
        loadUniform("delta_time", deltaTime::get);

        // getWriteAttachment is called on each upload, so whichever attachment the framebuffer
        // reports at that moment is bound.
        loadUniform("gBuffer_albedo", () -> gBuffer.getWriteAttachment().get("albedo"));
        loadUniform("gBuffer_depth", () -> gBuffer.getWriteAttachment().get("depth"));
        loadUniform("gBuffer_position", () -> gBuffer.getWriteAttachment().get("position"));
        loadUniform("gBuffer_normal", () -> gBuffer.getWriteAttachment().get("normal"));

        loadUniform("radiosity_position", () -> lightBuffer.getWriteAttachment().get("position"));
        loadUniform("radiosity_normal", () -> lightBuffer.getWriteAttachment().get("normal"));
        loadUniform("radiosity_indirect", () -> lightBuffer.getWriteAttachment().get("indirect"));
        loadUniform("radiosity_direct", () -> lightBuffer.getWriteAttachment().get("direct"));
        loadUniform("radiosity_handheld", () -> lightBuffer.getWriteAttachment().get("handheld"));

        // These TextureObjects receive their texture or image units during
        // Shader.loadUniformValues.
        loadUniform("gi_x", () -> renderDispatcher.getTextureObject(TextureType.GI_X));
        loadUniform("gi_y", () -> renderDispatcher.getTextureObject(TextureType.GI_Y));
        loadUniform("gi_z", () -> renderDispatcher.getTextureObject(TextureType.GI_Z));
        loadUniform("gi_w", () -> renderDispatcher.getTextureObject(TextureType.GI_W));
        loadUniform("gi_d", () -> renderDispatcher.getTextureObject(TextureType.GI_D));

        loadUniform("radiosity_indirect_rough", () -> renderDispatcher.getTextureObject(TextureType.GI_INTERPOLATED));
    }
}
