/*
 * Static helpers for the renderers. They build the camera, rotation and projection matrices, and
 * they preprocess shader source in three steps: line patches from a patch file, expansion of
 * #forward into function declarations, then #include directives. Each included file is itself
 * fully preprocessed, recursively. The class also writes debug dumps of source when the "debug"
 * environment variable is set, and it turns a downloaded int trace buffer into readable text.
 */
package at.MelbeRia.opengl.rendering;

import at.MelbeRia.load.world.buffer.GlMemoryManager;
import at.MelbeRia.opengl.GL;
import at.MelbeRia.util.Mat4f;
import at.MelbeRia.util.ShaderPath;
import at.MelbeRia.util.ShaderSourceSupplier;
import at.MelbeRia.util.Vec3f;

import java.io.File;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShaderUtil {
    /**
     * Type tags stored in the trace buffer. The V_ variants start a group of four values printed
     * on one line.
     */
    public static final int TYPE_INTEGER = 0;
    public static final int TYPE_UNSIGNED_INTEGER = 1;
    public static final int TYPE_FLOAT = 2;
    public static final int TYPE_V_INTEGER = 3;
    public static final int TYPE_V_UNSIGNED_INTEGER = 4;
    public static final int TYPE_V_FLOAT = 5;
    /**
     * Captures a function signature without its opening brace, e.g. "vec3 shade(vec3 n) {" yields
     * "vec3 shade(vec3 n)".
     */
    private static final Pattern FUNCTION_PATTERN = Pattern.compile("(\\w+\\s+\\w+\\(.*\\))\\s*\\{");
    private static final Pattern INCLUDE_PATTERN = Pattern.compile("#include\\s*\"[^\"]+\"");
    private static final Pattern INCLUDE_FILE_PATTERN = Pattern.compile("\"([^\"]+)\"");

    public static Mat4f createScreenCameraMatrix(Mat4f projectionMatrix, Mat4f rotationMatrix) {
        // Returns the inverse of projection times rotation, the same value the post and shadow
        // passes upload as direction_transformation_matrix_in.
        return Mat4f.mul(projectionMatrix, rotationMatrix, null).invert();
    }

    /**
     * Yaw is applied about the y axis, then pitch about a horizontal axis. That axis is the view
     * vector for yaw + π/2 with zero pitch, e.g. (-1, 0, 0) when yaw is 0.
     */
    public static Mat4f createRotationMatrix(float yaw, float pitch) {
        Mat4f cameraWorldMatrix = new Mat4f();
        cameraWorldMatrix.rotate(yaw, new Vec3f(0, 1, 0));
        cameraWorldMatrix.rotate(pitch, getViewVector((float) (yaw + (Math.PI / 2)), 0));
        return cameraWorldMatrix;
    }

    /**
     * Angles are in radians. Yaw 0 and pitch 0 give (0, 0, 1), and a positive pitch gives a
     * negative y component.
     */
    public static Vec3f getViewVector(float yaw, float pitch) {
        return new Vec3f(
                (float) (-Math.sin(yaw) * Math.cos(pitch)),
                (float) -Math.sin(pitch),
                (float) (Math.cos(yaw) * Math.cos(pitch))
        );
    }

    /**
     * fovy is in degrees and is halved before conversion. For example, fovy 90 gives π/4 and a
     * cotangent of 1, so at 1920x1080 (aspect about 1.778) m00 is about 0.5625 and m11 is 1. If
     * the depth range, the sine or the aspect is zero, the identity matrix is returned.
     */
    public static Mat4f createProjectionMatrix(int width, int height, float fovy, float zNear, float zFar) {
        Mat4f projectionMatrix = new Mat4f();
        projectionMatrix.setIdentity();
        float aspect = (float) width / height;
        float radians = fovy / 2 * (float) Math.PI / 180f;
        float deltaZ = zFar - zNear;
        float sine = (float) Math.sin(radians);
        if ((deltaZ != 0) && (sine != 0) && (aspect != 0)) {
            float cotangent = (float) Math.cos(radians) / sine;
            projectionMatrix.m00 = cotangent / aspect;
            projectionMatrix.m11 = cotangent;
            projectionMatrix.m22 = -(zFar + zNear) / deltaZ;
            projectionMatrix.m23 = -1.0f;
            projectionMatrix.m32 = -2f * zNear * zFar / deltaZ;
            projectionMatrix.m33 = 0.0f;
        }
        return projectionMatrix;
    }

    /**
     * The order matters. Patches run first, so their line numbers refer to this file's own lines.
     * #forward runs before includes are expanded, so it only declares this file's functions. A
     * shader the supplier cannot find throws.
     */
    public static String preprocessShader(ShaderSourceSupplier shaderSourceSupplier, ShaderPath shaderPath) {
        String source = shaderSourceSupplier.getShaderSource(shaderPath);
        if (source == null) throw new RuntimeException("Could not find shader " + shaderPath.path);
        source = preprocessPatches(source, shaderSourceSupplier, shaderPath);
        source = preprocessForward(source);
        source = preprocessIncludes(shaderSourceSupplier, shaderPath, source);
        return source;
    }

    /**
     * Every "#forward" marker is replaced by one declaration per distinct function defined in the
     * file. The declarations are joined in HashSet order, which is not the order they appear in
     * the source.
     */
    private static String preprocessForward(String source) {
        String forward = "#forward";
        if (source.contains(forward)) {
            Matcher forwardMatcher = FUNCTION_PATTERN.matcher(source);
            Set<String> functionSignatures = new HashSet<>();

            while (forwardMatcher.find()) {
                functionSignatures.add(forwardMatcher.group(1) + ";");
            }

            source = source.replace(forward, String.join("\n", functionSignatures));
        }
        return source;
    }

    /**
     * Each distinct directive is resolved relative to shaderPath, fully preprocessed, and
     * substituted for every occurrence of that exact directive text.
     */
    private static String preprocessIncludes(ShaderSourceSupplier shaderSourceSupplier, ShaderPath shaderPath, String source) {
        Matcher includeMatcher = INCLUDE_PATTERN.matcher(source);
        Set<String> includes = new HashSet<>();

        while (includeMatcher.find()) {
            includes.add(includeMatcher.group());
        }

        for (String include : includes) {
            Matcher includeFileMatcher = INCLUDE_FILE_PATTERN.matcher(include);
            if (!includeFileMatcher.find()) throw new IllegalStateException("Could not find include file: " + include);
            String includedSource = preprocessShader(shaderSourceSupplier, shaderPath.includes(includeFileMatcher.group(1)));
            source = source.replace(include, includedSource);
        }

        return source;
    }

    /**
     * One dirty flag per original line, shared with any patch files pulled in by "include", so a
     * line can be patched at most once across all of them.
     */
    private static String preprocessPatches(String source, ShaderSourceSupplier shaderSourceSupplier, ShaderPath patchesShaderPath) {
        String[] sourceLines = source.split("\n");
        boolean[] sourceDirty = new boolean[sourceLines.length];

        preprocessPatches(sourceLines, sourceDirty, shaderSourceSupplier, patchesShaderPath);

        return String.join("\n", sourceLines);
    }

    /**
     * Patch lines that are blank or start with '#' are ignored. "include <path>" applies another
     * patch file, with ".patch" stripped from its path, to the same lines. "replace_all <from>
     * <to>" substitutes text on every line and is not counted as patching any line. Every other
     * command reads a 1-based line number, e.g. "replace 12 vec3 x;" sets sourceLines[11].
     */
    private static void preprocessPatches(String[] sourceLines, boolean[] sourceDirty, ShaderSourceSupplier shaderSourceSupplier, ShaderPath patchesShaderPath) {
        String patches = shaderSourceSupplier.getShaderPatches(patchesShaderPath);
        if (patches == null) return;
        String[] patchesLines = patches.split("\n");
        for (String patchesLine : patchesLines) {
            if (patchesLine.isBlank() || patchesLine.charAt(0) == '#') continue;

            Scanner patchesScanner = new Scanner(patchesLine).useDelimiter(" ");
            String command = patchesScanner.next();

            if (command.equals("include")) {
                preprocessPatches(sourceLines, sourceDirty, shaderSourceSupplier, new ShaderPath(patchesScanner.nextLine().replace(".patch", "").trim()));
            } else if (command.equals("replace_all")) {
                String from = patchesScanner.next();
                // nextLine returns the rest of the line including its leading space, so the
                // replacement text starts with a space.
                String to = patchesScanner.nextLine();

                for (int i = 0; i < sourceLines.length; i++) {
                    sourceLines[i] = sourceLines[i].replace(from, to);
                }
            } else {
                int line = patchesScanner.nextInt() - 1;
                String patchValue = patchesScanner.hasNext() ? patchesScanner.nextLine() : "";

                if (command.equals("replace")) {
                    sourceLines[line] = patchValue;
                } else if (command.equals("add")) {
                    // The added text joins the same array slot after a newline. The array length
                    // stays the same, so later line numbers in the patch still refer to the
                    // original lines.
                    sourceLines[line] += "\n" + patchValue;
                } else if (command.equals("remove")) {
                    sourceLines[line] = "";
                }

                // This check runs after the edit, so a second patch to a line throws only after
                // that line has already been changed. A command with a line number but an
                // unrecognised name still marks the line as patched.
                if (sourceDirty[line]) throw new IllegalStateException("Cannot patch the same line twice");
                sourceDirty[line] = true;
            }
        }
    }

    /**
     * Writes happen only when the "debug" environment variable is set. Any failure while writing
     * is ignored.
     */
    public static void debug(String fileName, String source) {
        try {
            if (System.getenv("debug") != null) {
                File debugFolder = new File("debug");
                debugFolder.mkdirs();
                Files.writeString(new File(debugFolder, fileName).toPath(), source);
            }
        } catch (Exception ignored) {

        }
    }

    public static String interpretTrace(GlMemoryManager memoryManager) {
        StringBuilder builder = new StringBuilder();

        // Makes shader storage writes visible before the buffer is downloaded.
        GL.GL.glMemoryBarrier(GL.GL.GL_SHADER_STORAGE_BARRIER_BIT());

        memoryManager.download(byteBuffer -> {
            IntBuffer buffer = byteBuffer.asIntBuffer();
            int[] trace = new int[buffer.capacity()];
            buffer.get(trace);

            String line = null;
            AtomicInteger newLine = new AtomicInteger();

            // Entries are (type, data) int pairs starting at index 1, and index 0 is not decoded.
            // For example, 9 ints give 9 / 2 - 1 = 3 pairs, taken from indices 1 to 6.
            for (int i = 0; i < trace.length / 2 - 1; i++) {
                int type = trace[2 * i + 1];
                int data = trace[2 * i + 2];

                switch (type) {
                    // A type of -1 stops decoding. -1 is the value every slot is filled with after
                    // decoding, so slots not written since the last fill end the trace.
                    case -1 -> { // abort
                        Arrays.fill(trace, -1);
                        buffer.put(0, trace);
                        return;
                    }
                    case TYPE_V_INTEGER -> {
                        // The counter only starts a group when none is open. It drops by one after
                        // each value, and a newline is emitted when it reaches 0. So V_FLOAT
                        // followed by three FLOAT entries prints "1.0 2.0 3.0 4.0" on one line,
                        // and a lone scalar gets its own line.
                        newLine.compareAndExchange(0, 4);
                        line = Integer.toString(data);
                    }
                    case TYPE_INTEGER -> line = Integer.toString(data);
                    case TYPE_V_UNSIGNED_INTEGER -> {
                        newLine.compareAndExchange(0, 4);
                        line = Integer.toUnsignedString(data) + "u";
                    }
                    case TYPE_UNSIGNED_INTEGER -> line = Integer.toUnsignedString(data) + "u";
                    case TYPE_V_FLOAT -> {
                        newLine.compareAndExchange(0, 4);
                        line = Float.toString(Float.intBitsToFloat(data));
                    }
                    case TYPE_FLOAT -> line = Float.toString(Float.intBitsToFloat(data));
                }

                builder.append(line).append(' ');
                newLine.set(Math.max(0, newLine.get() - 1));

                if (newLine.get() == 0) {
                    builder.append('\n');
                }
            }

            // The downloaded ints are overwritten with -1 after a full pass as well as on an early
            // stop.
            Arrays.fill(trace, -1);
            buffer.put(0, trace);
        });

        // Removes the trailing space before each newline and trims the ends.
        return builder.toString().trim().replace(" \n", "\n");
    }
}
