package at.MelbeRia.opengl.rendering;

import at.MelbeRia.load.world.WorldRegistry;
import at.MelbeRia.opengl.GL;
import at.MelbeRia.opengl.objects.GLMemoryCollection;
import at.MelbeRia.util.ShaderSourceSupplier;
import at.MelbeRia.util.Vec3f;

import java.util.concurrent.atomic.AtomicInteger;

public class GBufferShader extends Shader
{
    private final IRenderDispatcher renderDispatcher;
    private final WorldRegistry worldRegistry;

    private final ColorFramebuffer gBuffer;
    private final AtomicInteger frame = new AtomicInteger();

    public GBufferShader(IRenderDispatcher renderDispatcher, WorldRegistry worldRegistry, ShaderSourceSupplier shaderSourceSupplier, GLMemoryCollection memoryCollection)
    {
        super(shaderSourceSupplier, "screen.vert", "gbuffer.frag", memoryCollection, renderDispatcher::getMiscUniform);
        this.renderDispatcher = renderDispatcher;
        this.worldRegistry = worldRegistry;

        this.gBuffer = new ColorFramebuffer();

        this.gBuffer.createAttachment("albedo", "RGBA8", false);
        this.gBuffer.createAttachment("position", "RGB32F", false);
        this.gBuffer.createAttachment("normal", "RGBA16_SNORM", false);
        this.gBuffer.createAttachment("depth", "DEPTH_COMPONENT24", false);

        this.init();
    }

    public void setupRender()
    {
        this.frame.incrementAndGet();

        this.gBuffer.swap();

        this.bind(true);

        GL.GL.glClearColor(0f, 0f, 0f, 1f);
        GL.GL.glClear(GL.GL.GL_COLOR_BUFFER_BIT() | GL.GL.GL_DEPTH_BUFFER_BIT());

        this.bind(false);
    }

    public void bind(boolean bind)
    {
        if(bind)
        {
            this.gBuffer.bindFramebuffer("albedo", "position", "normal", "depth");
        }
        else
        {
            this.gBuffer.unbindFramebuffer();
        }
    }

    @Override
    public void render(Runnable renderer)
    {
        this.gBuffer.swap();
        this.bind(true);

        GL.GL.glClearColor(0f, 0f, 0f, 1f);
        GL.GL.glClear(GL.GL.GL_COLOR_BUFFER_BIT() | GL.GL.GL_DEPTH_BUFFER_BIT());

        super.render(renderer);

        this.bind(false);
    }

    @Override
    protected void loadUniforms()
    {
        this.loadUniform("camera_position", () -> this.worldRegistry.toRt(new Vec3f(this.renderDispatcher.getCameraPosition())));
        this.loadUniform("direction_transformation_matrix_in",
                () -> ShaderUtil.createScreenCameraMatrix(this.renderDispatcher.getProjectionMatrix(), this.renderDispatcher.getRotationMatrix()));

        this.loadUniform("modelview_projection", () -> this.renderDispatcher.getModelViewProjectionMatrix(this.renderDispatcher.getCameraPosition()));

        this.loadUniform("world_offset", this.worldRegistry::getWorldOffset);
        this.loadUniform("world_min_voxel", this.worldRegistry::getWorldMinVoxel);
        this.loadUniform("world_max_voxel", this.worldRegistry::getWorldMaxVoxel);

        this.loadUniform("skybox_sampler", () -> this.renderDispatcher.getTextureObject(TextureType.SKYBOX));

        this.loadUniform("prev_gBuffer_position", () -> this.gBuffer.getReadAttachment().get("position"));
        this.loadUniform("prev_gBuffer_normal", () -> this.gBuffer.getReadAttachment().get("normal"));
        this.loadUniform("prev_gBuffer_albedo", () -> this.gBuffer.getReadAttachment().get("albedo"));
    }

    @Override
    protected void bindAttributes()
    {
        super.bindAttribute(0, "vertex_coord_in");
        super.bindAttribute(1, "pixel_position_in");
    }

    public ColorFramebuffer getBuffer()
    {
        return this.gBuffer;
    }

    public AtomicInteger getFrame()
    {
        return this.frame;
    }
}
