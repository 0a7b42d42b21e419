/*
 * Holds a fixed voxel scene, built once in the constructor, and answers the renderer's queries
 * from it: blocks come from a position-keyed map, chunk emptiness from a scan of that map's keys,
 * and lights as a copy of a set. The fields are public and mutable, and each matrix is rebuilt on
 * every call, so a change to yaw, pitch or fieldOfView shows at the next query.
 */
package at.MelbeRia.example;

import at.MelbeRia.load.world.Light;
import at.MelbeRia.load.world.PBlock;
import at.MelbeRia.load.world.position.PBlockPos;
import at.MelbeRia.load.world.position.PChunkPos;
import at.MelbeRia.opengl.GL;
import at.MelbeRia.opengl.objects.TextureObject;
import at.MelbeRia.opengl.rendering.IRenderDispatcher;
import at.MelbeRia.opengl.rendering.ShaderUtil;
import at.MelbeRia.opengl.rendering.TextureType;
import at.MelbeRia.util.Mat4f;
import at.MelbeRia.util.Vec2f;
import at.MelbeRia.util.Vec3f;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A small made-up world as a game hands it to the renderer: a floor over four chunks, a few coloured blocks on it,
 * one light, a fixed camera; the inbound chunk above the floor is left empty. It has no textures of its own.
 */
public class ExampleWorld implements IRenderDispatcher {

    public final Map<PBlockPos, PBlock> blocks = new HashMap<>();
    public final Set<Light> lights = new HashSet<>();
    public final Set<PChunkPos> inboundChunks = new HashSet<>();
    public final Vec3f cameraPosition = new Vec3f(20, 14, -20);
    public float yaw = (float) Math.toRadians(45);
    public float pitch = (float) Math.toRadians(26);
    public float fieldOfView = 70;

    public ExampleWorld() {
        // x and z run from -16 to 15, which floorDiv by 16 splits into chunks -1 and 0 on each
        // axis, so the 1024 floor blocks fill the y-0 layer of the four chunks added to
        // inboundChunks below.
        for (int x = -16; x < 16; x++) {
            for (int z = -16; z < 16; z++) {
                blocks.put(new PBlockPos(x, 0, z), new PBlock(0xA0A0A0));
            }
        }
        for (int y = 1; y <= 4; y++) {
            blocks.put(new PBlockPos(0, y, 0), new PBlock(0xD04040));
        }
        blocks.put(new PBlockPos(-6, 1, 4), new PBlock(0x40C040));
        blocks.put(new PBlockPos(5, 1, -7), new PBlock(0x4060E0));
        blocks.put(new PBlockPos(5, 2, -7), new PBlock(0xE0C040));
        lights.add(new Light(new PBlockPos(-8, 9, -6), 0xFFF0E0));
        for (int x = -1; x <= 0; x++) {
            for (int z = -1; z <= 0; z++) {
                inboundChunks.add(new PChunkPos(x, 0, z));
            }
        }
        // No block lies above y 4, so chunk (0, 1, 0) holds none; isChunkEmpty returns true for it
        // and WorldRegistry.upload leaves it out of the grid.
        inboundChunks.add(new PChunkPos(0, 1, 0));
    }

    @Override
    public TextureObject getTextureObject(TextureType textureType) {
        return null;
    }

    @Override
    public Set<Light> buildLights() {
        // WorldRegistry compares each built set with the last one by equals, so while lights is
        // unchanged no light reload is flagged.
        return Set.copyOf(lights);
    }

    @Override
    public PBlock getBlock(PBlockPos position) {
        return blocks.get(position);
    }

    @Override
    public Set<PChunkPos> getInboundChunks() {
        return inboundChunks;
    }

    @Override
    public boolean isChunkEmpty(PChunkPos chunkPosition) {
        // Scans every block key, 1031 in this scene, on each call, and WorldRegistry.upload calls
        // it once per inbound chunk.
        return blocks.keySet().stream().noneMatch(position -> position.chunk().equals(chunkPosition));
    }

    @Override
    public Vec3f getCameraPosition() {
        return cameraPosition;
    }

    @Override
    public Mat4f getRotationMatrix() {
        return ShaderUtil.createRotationMatrix(yaw, pitch);
    }

    @Override
    public Mat4f getProjectionMatrix() {
        // The aspect comes from the framebuffer's current pixel size, so it follows a resize; the
        // near plane is 0.05 and the far plane 1000.
        return ShaderUtil.createProjectionMatrix(GL.GL.getWidth(), GL.GL.getHeight(), fieldOfView, 0.05f, 1000);
    }

    @Override
    public Mat4f getModelViewProjectionMatrix(Vec3f cameraPosition) {
        // Built from the given position, not the field: points are shifted by minus that position,
        // then rotated and projected, as projection × rotation × translation.
        Mat4f translation = new Mat4f();
        translation.m30 = -cameraPosition.x;
        translation.m31 = -cameraPosition.y;
        translation.m32 = -cameraPosition.z;
        return Mat4f.mul(Mat4f.mul(getProjectionMatrix(), getRotationMatrix(), null), translation, null);
    }

    @Override
    public Vec3f getHandheldColor() {
        return new Vec3f(1, 0.8f, 0.5f);
    }

    @Override
    public boolean isLeftHanded() {
        return false;
    }

    @Override
    public Object getMiscUniform(String uniformName) {
        return uniformName.equals("sky_color") ? new Vec3f(0.55f, 0.75f, 1) : null;
    }

    @Override
    public void unbindTextures() {
    }

    @Override
    public Vec2f getShadowMapResolution() {
        return new Vec2f(2048, 2048);
    }
}
