/*
 * Declares what the rendering code asks of its host: textures by type, lights, blocks and loaded
 * chunks, camera position and matrices, handheld colour and side, named miscellaneous uniforms,
 * texture unbinding and shadow map resolution.
 */
package at.MelbeRia.opengl.rendering;

import at.MelbeRia.load.world.Light;
import at.MelbeRia.load.world.PBlock;
import at.MelbeRia.load.world.position.PBlockPos;
import at.MelbeRia.load.world.position.PChunkPos;
import at.MelbeRia.opengl.objects.TextureObject;
import at.MelbeRia.util.Mat4f;
import at.MelbeRia.util.Vec2f;
import at.MelbeRia.util.Vec3f;

import java.util.Set;

public interface IRenderDispatcher
{
    TextureObject getTextureObject(TextureType textureType);

    Set<Light> buildLights();

    PBlock getBlock(PBlockPos position);

    Set<PChunkPos> getInboundChunks();

    boolean isChunkEmpty(PChunkPos chunkPosition);

    Vec3f getCameraPosition();

    Mat4f getRotationMatrix();

    Mat4f getProjectionMatrix();

    /**
     * The camera position is passed in, so callers choose which position the matrix is built for.
     */
    Mat4f getModelViewProjectionMatrix(Vec3f cameraPosition);

    Vec3f getHandheldColor();

    boolean isLeftHanded();

    Object getMiscUniform(String uniformName);

    void unbindTextures();

    Vec2f getShadowMapResolution();
}
