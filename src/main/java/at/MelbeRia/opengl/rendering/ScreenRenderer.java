/*
 * Builds a VAO holding two triangles that together cover the clip-space square from -1 to 1 at
 * depth -1, uploaded once as static position data.
 */
package at.MelbeRia.opengl.rendering;

import at.MelbeRia.opengl.GL;
import at.MelbeRia.opengl.objects.VAO;
import at.MelbeRia.opengl.objects.VBO;

public class ScreenRenderer extends VAO {

    public ScreenRenderer() {
        super(false);
        addVBO(new VBO("position", GL.GL.glGenBuffers(), this, 3 * 6, 3, 0, true));

        initialize(GL.GL.GL_TRIANGLES());
        bindVAO();

        // Both triangles wind counterclockwise and share the corners (-1,1) and (1,-1).
        load(vertex(-1, 1, -1));
        load(vertex(-1, -1, -1));
        load(vertex(1, -1, -1));
        load(vertex(1, -1, -1));
        load(vertex(1, 1, -1));
        load(vertex(-1, 1, -1));

        getVBO("position").loadBuffer(GL.GL.GL_STATIC_DRAW());
        unbindVAO();
    }

}
