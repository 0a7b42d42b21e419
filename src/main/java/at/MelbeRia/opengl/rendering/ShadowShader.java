/*
 * Renders the shadow pass (screen.vert with shadow.frag) into a framebuffer this class owns, with
 * an RGBA8 color attachment and a 24-bit depth attachment. Each render call binds that
 * framebuffer, clears it to white and clears depth, draws through Shader.render, and unbinds it.
 * The uniforms give the shader the camera position converted by the world registry, the camera
 * matrices and the world's offset and voxel bounds. Other code reads the result through
 * getFramebuffer.
 */
package at.MelbeRia.opengl.rendering;

import at.MelbeRia.load.world.WorldRegistry;
import at.MelbeRia.opengl.GL;
import at.MelbeRia.opengl.objects.GLMemoryCollection;
import at.MelbeRia.util.ShaderSourceSupplier;
import at.MelbeRia.util.Vec2f;
import at.MelbeRia.util.Vec3f;

public class ShadowShader extends Shader {
    private final IRenderDispatcher renderDispatcher;
    private final WorldRegistry worldRegistry;
    private final ColorFramebuffer framebuffer;

    public ShadowShader(IRenderDispatcher renderDispatcher, WorldRegistry worldRegistry, ShaderSourceSupplier shaderSourceSupplier, GLMemoryCollection memoryCollection) {
        super(shaderSourceSupplier, "screen.vert", "shadow.frag", memoryCollection, renderDispatcher::getMiscUniform);
        this.renderDispatcher = renderDispatcher;
        this.worldRegistry = worldRegistry;
        // The attachment size comes from this fixed 2048x2048 supplier, not from the "resolution"
        // uniform returned by getShadowMapResolution.
        this.framebuffer = new ColorFramebuffer(() -> new Vec2f(2048, 2048));
        this.framebuffer.createAttachment("color", "RGBA8", false);
        this.framebuffer.createAttachment("depth", "DEPTH_COMPONENT24", false);
        // init runs after the framebuffer exists and all fields are set, because Shader.init calls
        // loadUniforms.
        init();
    }

    @Override
    public void render(Runnable renderer) {
        // Binding comes before the clear so that the clear hits the shadow map, and unbinding
        // afterwards keeps later draws out of it.
        this.framebuffer.bindFramebuffer("color", "depth");
        GL.GL.glClearColor(1, 1, 1, 1);
        GL.GL.glClear(GL.GL.GL_COLOR_BUFFER_BIT() | GL.GL.GL_DEPTH_BUFFER_BIT());
        super.render(renderer);
        this.framebuffer.unbindFramebuffer();
    }

    @Override
    protected void loadUniforms() {
        // The camera position is passed to worldRegistry.toRt as a new Vec3f built from it, not as
        // the dispatcher's own object.
        loadUniform("camera_position", () -> worldRegistry.toRt(new Vec3f(renderDispatcher.getCameraPosition())));
        loadUniform("direction_transformation_matrix_in", () -> ShaderUtil.createScreenCameraMatrix(renderDispatcher.getProjectionMatrix(), renderDispatcher.getRotationMatrix()));
        loadUniform("modelview_projection", () -> renderDispatcher.getModelViewProjectionMatrix(renderDispatcher.getCameraPosition()));
        loadUniform("resolution", renderDispatcher::getShadowMapResolution);
        loadUniform("world_offset", worldRegistry::getWorldOffset);
        loadUniform("world_min_voxel", worldRegistry::getWorldMinVoxel);
        loadUniform("world_max_voxel", worldRegistry::getWorldMaxVoxel);

        loadUniform("world_offset", worldRegistry::getWorldOffset);
        loadUniform("world_min_voxel", worldRegistry::getWorldMinVoxel);
        loadUniform("world_max_voxel", worldRegistry::getWorldMaxVoxel);
    }

    @Override
    protected void bindAttributes() {
        // Attribute 0 carries the screen vertex coordinate and attribute 1 the pixel position,
        // matching the names the shader declares.
        super.bindAttribute(0, "vertex_coord_in");
        super.bindAttribute(1, "pixel_position_in");
    }

    public ColorFramebuffer getFramebuffer() {
        return framebuffer;
    }
}
