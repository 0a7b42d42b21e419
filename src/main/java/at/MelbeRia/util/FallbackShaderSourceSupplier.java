/*
 * Resolves a shader path to its source text by searching two include locations and then the
 * classpath. Each location is either a regular file, which is opened as an archive file system, or
 * a directory. In both cases the file is looked up under its "shaders" folder. The first readable
 * match wins, and read failures fall through to the next location. Null results only when the
 * classpath also lacks the file. Patch lookup reuses the same search with a path derived from the
 * shader path.
 */
package at.MelbeRia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

public class FallbackShaderSourceSupplier implements ShaderSourceSupplier {

    private final File[] includeDirectories;

    public FallbackShaderSourceSupplier(File rtShaderFile, File shaderPackFile) {
        includeDirectories = new File[] { rtShaderFile, shaderPackFile };
    }

    @Override
    public String getShaderSource(ShaderPath shaderPath) {
        // ShaderPath always stores a leading slash, so this strips it: "/lib/a.glsl" becomes
        // "lib/a.glsl".
        String fileName = shaderPath.path.substring(1);

        // Search for shader in all include directories
        for (File includeFile : includeDirectories) {
            Path filePath = includeFile.toPath();
            // Any IOException from opening or reading this location is swallowed, so the loop
            // moves on to the next location.
            if (Files.isRegularFile(filePath)) {
                try {
                    try (FileSystem zipFileSystem = FileSystems.newFileSystem(filePath)) {

                        filePath = zipFileSystem.getPath("shaders");
                        filePath = filePath.resolve(fileName);

                        return Files.readString(filePath);
                    }
                } catch (IOException ex) {
                    // ignored
                }
            } else {

                try {
                    filePath = filePath.resolve("shaders");
                    filePath = filePath.resolve(fileName);

                    return Files.readString(filePath);
                } catch (IOException ex) {
                    // ignored
                }
            }
        }

        // Classpath fallback, used after both include locations miss.
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream("shaders/" + fileName);

        if (inputStream == null) {
            return null;
        }

        // Joining with "\n" normalises line endings and drops the final newline.
        return new BufferedReader(new InputStreamReader(inputStream)).lines().collect(Collectors.joining("\n"));
    }

    @Override
    public String getShaderPatches(ShaderPath shaderPath) {
        // "/lib/a.glsl" maps to "patches/lib_a.glsl.patch", which is then searched as
        // "shaders/patches/lib_a.glsl.patch".
        return getShaderSource(new ShaderPath("patches/" + shaderPath.path.substring(1).replace('/', '_') + ".patch"));
    }
}
