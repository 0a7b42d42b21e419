package at.MelbeRia.opengl.objects;

import at.MelbeRia.opengl.GL;
import at.MelbeRia.util.Vec;
import at.MelbeRia.util.Vec3f;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A vertex array with its {@link VBO}s: {@link #load(Vec...)} adds a vertex, {@link #render()} draws all that were
 * loaded since {@link #initialize(int)}, in the mode given there.
 */
public class VAO {

    private final int vaoId = GL.GL.glGenVertexArrays();
    /**
     * Insertion order is the order in which load() hands out attributes. Putting a name that is
     * already present replaces that VBO and keeps its position.
     */
    private final Map<String, VBO> vbos = new LinkedHashMap<>();
    private int drawMode;
    private int vertexCount;

    /**
     * @param instanced whether its VBOs hold instanced attributes; no caller draws instances yet
     */
    public VAO(boolean instanced) {
    }

    public void addVBO(VBO vbo) {
        this.vbos.put(vbo.getVboName(), vbo);
    }

    public VBO getVBO(String vboName) {
        return this.vbos.get(vboName);
    }

    /**
     * Starts a new batch: the vertex count drops to zero and every VBO's staging buffer is
     * cleared. Nothing is uploaded here.
     */
    public void initialize(int drawMode) {
        this.drawMode = drawMode;
        this.vertexCount = 0;
        this.vbos.values().forEach(VBO::resetBuffer);
    }

    public void bindVAO() {
        GL.GL.glBindVertexArray(this.vaoId);
    }

    public void unbindVAO() {
        GL.GL.glBindVertexArray(0);
    }

    protected Vec vertex(float x, float y, float z) {
        return new Vec3f(x, y, z);
    }

    /**
     * Stores one vertex: its attributes in the order in which their VBOs were added.
     */
    protected void load(Vec... attributes) {
        // attributes needs at least one entry per VBO; any extra entries are ignored.
        int attribute = 0;
        for (VBO vbo : this.vbos.values()) {
            vbo.storeVector(attributes[attribute++]);
        }
        this.vertexCount++;
    }

    public void render() {
        bindVAO();
        // Draws vertexCount vertices from whatever the VBOs last uploaded.
        GL.GL.glDrawArrays(this.drawMode, 0, this.vertexCount);
        unbindVAO();
    }
}
