/*
 * Packs the lights into two shader storage buffers on each upload call. Each light takes 32 bytes:
 * a position vec4 with w 1, then a colour vec4 in 0 to 1 with alpha 1. Their count goes into its
 * own buffer as one int.
 */
package at.MelbeRia.load.world;

import at.MelbeRia.load.world.buffer.GlMemoryManager;
import at.MelbeRia.opengl.objects.GlTarget;
import at.MelbeRia.util.BufferUtils;
import at.MelbeRia.util.Vec3f;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * The lights as the shaders read them: lights_block holds each light's position (in ray-tracing coordinates) and
 * colour, a vec4 each; light_registry_block holds their count.
 */
public class LightRegistry {

    private final GlMemoryManager lightsMemoryManager = new GlMemoryManager(GlTarget.SSBO, "lights_block", 32, true);
    private final GlMemoryManager registryMemoryManager = new GlMemoryManager(GlTarget.SSBO, "light_registry_block", 4, true);

    public void upload(Set<Light> lights, UnaryOperator<Vec3f> toRt) {
        // The buffer is at least 32 bytes, so zero lights still give a non-empty buffer; the count
        // of 0 then tells the shaders to read none.
        ByteBuffer lightData = BufferUtils.createByteBuffer(32 * Math.max(1, lights.size()));
        FloatBuffer floats = lightData.asFloatBuffer();
        for (Light light : lights) {
            // The 0.5 offset puts the light at its block's centre; toRt shifts a fresh vector in
            // place, so the light's own position is left alone.
            Vec3f position = toRt.apply(new Vec3f(light.position().x() + 0.5f, light.position().y() + 0.5f,
                    light.position().z() + 0.5f));
            floats.put(position.x).put(position.y).put(position.z).put(1);
            // Each byte of 0xRRGGBB is divided by 255, so 0xFFF0E0 becomes 1, 0.941, 0.878.
            floats.put((light.color() >> 16 & 0xFF) / 255f).put((light.color() >> 8 & 0xFF) / 255f)
                    .put((light.color() & 0xFF) / 255f).put(1);
        }
        // Writes through the float view leave lightData's own position at 0, so upload sends the
        // whole buffer.
        this.lightsMemoryManager.upload(lightData);
        this.registryMemoryManager.upload(BufferUtils.createByteBuffer(4).putInt(0, lights.size()));
    }

    public GlMemoryManager getLightsMemoryManager() {
        return this.lightsMemoryManager;
    }

    public GlMemoryManager getRegistryMemoryManager() {
        return this.registryMemoryManager;
    }
}
