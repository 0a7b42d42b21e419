#version 450 core

uniform vec3 sky_color;
uniform sampler2D gBuffer_albedo;
uniform sampler2D gBuffer_depth;
uniform sampler2D radiosity_direct;
uniform sampler2D radiosity_indirect;
uniform sampler2D radiosity_handheld;

out vec4 color;

// Albedo and light together on the screen, the sky where the camera's ray hit nothing.
void main() {
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    if (texelFetch(gBuffer_depth, pixel, 0).r == 1.0) {
        color = vec4(sky_color, 1.0);
        return;
    }
    vec3 light = texelFetch(radiosity_direct, pixel, 0).rgb + texelFetch(radiosity_indirect, pixel, 0).rgb
            + texelFetch(radiosity_handheld, pixel, 0).rgb;
    color = vec4(texelFetch(gBuffer_albedo, pixel, 0).rgb * light, 1.0);
}
