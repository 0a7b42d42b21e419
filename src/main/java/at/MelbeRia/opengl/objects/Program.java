/*
 * Base for a GLSL program built from a vertex file and a fragment file. init preprocesses and
 * compiles both, links them, lets the subclass bind attribute locations, then links again so those
 * locations apply. Compile and link errors are printed with the offending source line. A failed
 * first build ends the process, while a failed rebuild keeps the previous program id in use.
 */
package at.MelbeRia.opengl.objects;

import at.MelbeRia.load.world.buffer.GlMemoryManager;
import at.MelbeRia.opengl.GL;
import at.MelbeRia.opengl.rendering.ShaderUtil;
import at.MelbeRia.util.ShaderPath;
import at.MelbeRia.util.ShaderSourceSupplier;

import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Program {

	/**
	 * Compile and link messages from this class go here; it is static, so redirecting it affects
	 * every program at once.
	 */
	public static PrintStream ERROR_STREAM = System.err;

	/**
	 * Stays -1 until the first successful build; init uses this to tell a first load from a
	 * reload.
	 */
	protected int id = -1;
	private ShaderSource fragShader;
	private ShaderSource vertexShader;

	private final ShaderSourceSupplier shaderSourceSupplier;
	private final String vertexFile;
	private final String fragmentFile;
	private final GlMemoryManager traceMemoryManager = null;
	/**
	 * Cleared at the start of every loadProgram and set only after a successful link, so it
	 * reports the latest attempt even when init keeps an older id.
	 */
	private boolean compilationSuccessful;

	public Program(final ShaderSourceSupplier shaderSourceSupplier, final String vertexFile, final String fragmentFile,
			final boolean glslTracerEnabled) {
		this.shaderSourceSupplier = shaderSourceSupplier;
		this.vertexFile = vertexFile;
		this.fragmentFile = fragmentFile;
	}

	protected void init() {
		final int programId = loadProgram();
		// On a first load (id still -1) there is no program to fall back on, so the process exits;
		// on a reload the old id stays bound and usable.
		if (programId == -1) {
			if (id == -1) {
				System.exit(-1);
			}
			return;
		}
		this.id = programId;
		this.bindAttributes();
		GL.GL.glLinkProgram(id); // attribute locations take effect at the next link
	}

	private int loadProgram() {
		compilationSuccessful = false;
		try {
			final int vertexShader = loadShader(shaderSourceSupplier, vertexFile, GL.GL.GL_VERTEX_SHADER(),
					traceMemoryManager != null);
			final int fragmentShader = loadShader(shaderSourceSupplier, fragmentFile, GL.GL.GL_FRAGMENT_SHADER(),
					traceMemoryManager != null);
			// Either shader failing aborts before any program object is created.
			if (vertexShader == -1 || fragmentShader == -1) {
				return -1;
			}
			final int programID = GL.GL.glCreateProgram();
			GL.GL.glAttachShader(programID, vertexShader);
			GL.GL.glAttachShader(programID, fragmentShader);
			GL.GL.glLinkProgram(programID);
			// The info log is read with the length GL reports for this program rather than a fixed
			// cap.
			if (GL.GL.glGetProgrami(programID, GL.GL.GL_LINK_STATUS()) == GL.GL.GL_FALSE()) {
				printError(fragmentFile, GL.GL.glGetProgramInfoLog(programID,
						GL.GL.glGetProgrami(programID, GL.GL.GL_INFO_LOG_LENGTH())));
				ERROR_STREAM.printf("Could not compile shader %s *or* %s", fragmentFile, vertexFile);
				return -1;
			}
			GL.GL.glValidateProgram(programID);
			// The shaders are deleted only after a successful link; GL keeps the linked result in
			// the program.
			GL.GL.glDeleteShader(vertexShader);
			GL.GL.glDeleteShader(fragmentShader);
			compilationSuccessful = true;
			return programID;
		} catch (final Exception e) {
			compilationSuccessful = false;
			e.printStackTrace();
			return -1;
		}
	}

	private static int loadShader(final ShaderSourceSupplier shaderSourceSupplier, final String shaderFile,
			final int type, final boolean tracingEnabled) {
		try {
			final String source = ShaderUtil.preprocessShader(shaderSourceSupplier, new ShaderPath(shaderFile));
			ShaderUtil.debug(shaderFile, source);
			final int shaderID = GL.GL.glCreateShader(type);
			GL.GL.glShaderSource(shaderID, source);
			GL.GL.glCompileShader(shaderID);
			if (GL.GL.glGetShaderi(shaderID, GL.GL.GL_COMPILE_STATUS()) == GL.GL.GL_FALSE()) {
				// The info log is read with a fixed cap of 1024 * 8 = 8192 characters.
				printError(source, GL.GL.glGetShaderInfoLog(shaderID, 1024 * 8));
				ERROR_STREAM.println("Could not compile shader " + shaderFile);
			} else {
				return shaderID;
			}

		} catch (final Exception e) {
			ERROR_STREAM.println("Couldn't compile shader " + shaderFile);
			e.printStackTrace();
		}
		// Reached on a compile failure or any exception; the caller treats -1 as failure.
		return -1;
	}

	public int getUniformLocation(final String uniformName) {
		return GL.GL.glGetUniformLocation(id, uniformName);
	}

	public void startShader() {
		GL.GL.glUseProgram(id);
	}

	protected abstract void bindAttributes();

	protected void bindAttribute(final int attribute, final String variableName) {
		GL.GL.glBindAttribLocation(id, attribute, variableName);
	}

	public ShaderSource getFragShader() {
		return fragShader;
	}

	public ShaderSource getVertexShader() {
		return vertexShader;
	}

	private static void printError(final String source, final String error) {
		ERROR_STREAM.println(error + "\n" + "=".repeat(20) + "\n");
		final String[] lines = source.split("\n");
		final Pattern linePattern = Pattern.compile(":\\d+?[:(]"); // "0:12:" and Mesa's "0:12(5):"
		for (final String errorLine : error.split("\n")) {
			final Matcher matcher = linePattern.matcher(errorLine);
			if (matcher.find()) {
				final String lineNumberString = matcher.group(0);
				// For "0:12(5): error", the match is ":12(", and trimming the first and last
				// characters leaves "12".
				final int lineNumber = Integer
						.parseInt(lineNumberString.substring(1, lineNumberString.length() - 1));
				ERROR_STREAM.printf("%s || in line: %s\n", errorLine, lines[lineNumber - 1]);
			}
		}
	}

	public String getFragmentFile() {
		return fragmentFile;
	}

	public String getVertexFile() {
		return vertexFile;
	}

	public boolean isCompilationSuccessful() {
		return compilationSuccessful;
	}

}
