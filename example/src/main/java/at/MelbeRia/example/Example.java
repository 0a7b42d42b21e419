package at.MelbeRia.example;

import at.MelbeRia.load.world.WorldRegistry;
import at.MelbeRia.opengl.rendering.MainRenderer;
import at.MelbeRia.util.FallbackShaderSourceSupplier;
import org.lwjgl.glfw.GLFW;

import java.io.File;

/**
 * Does a host's part, as a game would: opens a window with an OpenGL 4.5 core context, hands the renderer a small
 * made-up world ({@link ExampleWorld}) and runs its passes each frame. B toggles the shadow view, R reloads the
 * shaders. Its arguments: an rt shader folder or zip, then a shader pack folder or zip; the built-in shaders serve
 * where one is missing or lacks a shader.
 */
public class Example {

    public static void main(String[] args) {
        // The window and its current context come first, because building the registry and the
        // renderer already makes GL calls, starting with glGenBuffers.
        long window = openWindow(960, 540, "MelbeRia example");
        ExampleWorld world = new ExampleWorld();
        MainRenderer renderer = new MainRenderer(world, new WorldRegistry(world), new FallbackShaderSourceSupplier(
                new File(args.length > 0 ? args[0] : ""), new File(args.length > 1 ? args[1] : "")));
        // This is a one-element array because the key callback can only capture effectively final
        // locals.
        boolean[] shadowView = { false };
        // GLFW runs this callback inside glfwPollEvents on this thread, so a shader reload happens
        // between frames, with the context current.
        GLFW.glfwSetKeyCallback(window, (keyWindow, key, scancode, action, mods) -> {
            if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_B) shadowView[0] = !shadowView[0];
            if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_R) renderer.reloadShaderSources();
        });
        while (!GLFW.glfwWindowShouldClose(window)) {
            renderer.setupRender();
            renderer.render();
            renderer.finishRender();
            // The shadow pass and its blit run after the frame's own passes and before the swap,
            // so both go out in the same swapped image.
            if (shadowView[0]) {
                renderer.renderShadows();
                renderer.blitShadows();
            }
            GLFW.glfwSwapBuffers(window);
            GLFW.glfwPollEvents();
        }
        GLFW.glfwTerminate();
    }

    /**
     * Opens a window and makes its OpenGL 4.5 core context current.
     */
    public static long openWindow(int width, int height, String title) {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start: is there a display?");
        // Hints apply only to windows created after them, so they must come before
        // glfwCreateWindow.
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 5);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(width, height, title, 0, 0);
        if (window == 0) throw new IllegalStateException("No OpenGL 4.5 core context could be made");
        GLFW.glfwMakeContextCurrent(window);
        // This must follow glfwMakeContextCurrent, because LWJGL's GL calls need the capabilities
        // of the context current on this thread.
        org.lwjgl.opengl.GL.createCapabilities();
        return window;
    }
}
