/*
 * Normalised shader path with a leading slash, plus its parent directory for resolving includes.
 */
package at.MelbeRia.util;

public class ShaderPath {

    public final String path;
    public final String parent;

    public ShaderPath(String path) {
        this.path = path.startsWith("/") ? path : "/" + path;

        // The parent keeps its trailing slash and is taken from the raw argument: "/lib/a.glsl"
        // gives "/lib/".
        int lastIndex = path.lastIndexOf('/') + 1;
        this.parent = lastIndex == -1 ? "/" : path.substring(0, lastIndex);
    }


    public ShaderPath includes(String path) {
        if (path.startsWith("/")) {
            return new ShaderPath(path);
        }
        return new ShaderPath(this.parent + path);
    }
}
