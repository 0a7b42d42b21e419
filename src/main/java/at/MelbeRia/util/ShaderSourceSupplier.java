/*
 * Source of shader text and its patch text, keyed by path.
 */
package at.MelbeRia.util;

public interface ShaderSourceSupplier {

    String getShaderSource(ShaderPath shaderPath);

    String getShaderPatches(ShaderPath shaderPath);
}
