/*
 * Full-screen pass drawn with screen.vert and blit.frag that samples the color and depth write
 * attachments of the framebuffer it is given. MainRenderer passes in the shadow shader's
 * framebuffer.
 */
package at.MelbeRia.opengl.rendering;

import at.MelbeRia.load.world.WorldRegistry;
import at.MelbeRia.opengl.objects.GLMemoryCollection;
import at.MelbeRia.util.ShaderSourceSupplier;

public class BlitShader extends Shader {

	private final IRenderDispatcher renderDispatcher;
	private final WorldRegistry worldRegistry;
	private final ColorFramebuffer framebuffer;

	public BlitShader(final IRenderDispatcher renderDispatcher, final WorldRegistry worldRegistry,
			final ShaderSourceSupplier shaderSourceSupplier, final GLMemoryCollection memoryCollection,
			final ColorFramebuffer framebuffer) {
		super(shaderSourceSupplier, "screen.vert", "blit.frag", memoryCollection, renderDispatcher::getMiscUniform);
		this.renderDispatcher = renderDispatcher;
		this.worldRegistry = worldRegistry;
		this.framebuffer = framebuffer;
		// init runs last, after the fields are assigned; if this first build fails, the process
		// exits.
		init();
	}

	@Override
	public void render(final Runnable renderer) {
		super.render(renderer);
	}

	@Override
	protected void loadUniforms() {
		// The attachment is looked up only when the supplier runs, so it follows whichever
		// attachment is current at that moment.
		loadUniform("shadow_color", () -> framebuffer.getWriteAttachment().get("color"));
		loadUniform("shadow_depth", () -> framebuffer.getWriteAttachment().get("depth"));
	}

	@Override
	protected void bindAttributes() {
		// These are the same indices GBufferShader binds for the shared screen.vert.
		super.bindAttribute(0, "vertex_coord_in");
		super.bindAttribute(1, "pixel_position_in");
	}
}
