/*
 * Checks where FallbackShaderSourceSupplier finds shader sources and patches. It also checks how
 * ShaderUtil.preprocessShader applies patch files, forward declarations and includes. Each test
 * writes its own files into a temporary folder holding an rt folder and a zip shader pack.
 */
package at.MelbeRia.util;

import at.MelbeRia.opengl.rendering.ShaderUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FallbackShaderSourceSupplierTest {

    @TempDir
    Path folder;

    private FallbackShaderSourceSupplier supplier(Map<String, String> rtShaders) throws IOException {
        for (Map.Entry<String, String> shader : rtShaders.entrySet()) {
            Path file = folder.resolve("rt/shaders").resolve(shader.getKey());
            Files.createDirectories(file.getParent());
            Files.writeString(file, shader.getValue());
        }
        Path pack = folder.resolve("pack.zip");
        // The zip file system with create=true makes pack.zip; closing it at the end of the try
        // writes the archive.
        try (FileSystem zip = FileSystems.newFileSystem(pack, Map.of("create", "true"))) {
            Files.createDirectories(zip.getPath("shaders"));
            Files.writeString(zip.getPath("shaders/a.frag"), "pack a");
            Files.writeString(zip.getPath("shaders/b.frag"), "pack b");
        }
        return new FallbackShaderSourceSupplier(folder.resolve("rt").toFile(), pack.toFile());
    }

    @Test
    void findsShadersInTheRtFolderThenTheShaderPackThenTheClasspath() throws IOException {
        // The patch for lib/c.glsl is found as patches/lib_c.glsl.patch: the slash becomes an
        // underscore and .patch is appended.
        FallbackShaderSourceSupplier supplier = supplier(Map.of("a.frag", "rt a", "patches/lib_c.glsl.patch", "remove 1"));

        // a.frag exists in both the rt folder and the pack, and the rt copy wins; b.frag exists
        // only in the pack, and a leading slash finds it as well.
        assertEquals("rt a", supplier.getShaderSource(new ShaderPath("a.frag")));
        assertEquals("pack b", supplier.getShaderSource(new ShaderPath("/b.frag")));
        assertTrue(supplier.getShaderSource(new ShaderPath("screen.vert")).contains("vertex_coord_in"));
        assertNull(supplier.getShaderSource(new ShaderPath("missing.frag")));
        assertEquals("remove 1", supplier.getShaderPatches(new ShaderPath("lib/c.glsl")));
        assertNull(supplier.getShaderPatches(new ShaderPath("a.frag")));
    }

    @Test
    void preprocessingAppliesPatchFilesLineByLine() throws IOException {
        FallbackShaderSourceSupplier supplier = supplier(Map.of(
                "main.frag", "one\ntwo\nthree\nfour\nfive old",
                "patches/main.frag.patch", "# a comment\n\nreplace 1 first\nadd 2 added\nremove 3\nreplace_all old new\ninclude more.patch",
                "patches/more.patch", "replace 4 included",
                "twice.frag", "one",
                "patches/twice.frag.patch", "replace 1 a\nremove 1"));

        // Line numbers refer to the unpatched source: add 2 inserts after "two" without shifting
        // remove 3 ("three" becomes empty) or replace 4 (from the included patch). Text keeps the
        // space after the number, and replace_all swaps "old" for " new", giving "five  new".
        assertEquals(" first\ntwo\n added\n\n included\nfive  new",
                ShaderUtil.preprocessShader(supplier, new ShaderPath("main.frag")));
        assertThrows(IllegalStateException.class, () -> ShaderUtil.preprocessShader(supplier, new ShaderPath("twice.frag")));
    }

    @Test
    void preprocessingForwardsFunctionsAndResolvesIncludes() throws IOException {
        FallbackShaderSourceSupplier supplier = supplier(Map.of(
                "main.frag", "#forward\n#include \"lib/util.glsl\"\nvoid main() { g(); }\nfloat g() { return f(); }",
                "lib/util.glsl", "#include \"common.glsl\"\n#include \"/top.glsl\"",
                "lib/common.glsl", "float f() { return 1.0; }",
                "top.glsl", "// top",
                "broken.frag", "#include \"missing.glsl\""));

        String source = ShaderUtil.preprocessShader(supplier, new ShaderPath("main.frag"));

        // #forward puts the declaration of g ahead of main, so main may call g before g is
        // defined.
        assertTrue(source.indexOf("float g();") < source.indexOf("void main() {"), source);
        // Includes are inlined in place: common.glsl is resolved next to lib/util.glsl, /top.glsl
        // from the shader root.
        assertTrue(source.contains("float f() { return 1.0; }\n// top\nvoid main()"), source);
        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> ShaderUtil.preprocessShader(supplier, new ShaderPath("broken.frag")));
        // The missing include is reported as a rooted path, /missing.glsl.
        assertEquals("Could not find shader /missing.glsl", missing.getMessage());
    }
}
