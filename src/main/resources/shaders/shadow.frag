#version 450 core

#include "world.glsl"

uniform vec3 camera_position;
uniform vec2 resolution;

layout(location = 0) out vec4 color;

// Whether the hit of each pixel's camera ray sees the first light: white where it does or hits nothing, black where
// it is shaded; and its depth.
void main() {
    vec3 direction = ray_direction(gl_FragCoord.xy / resolution * 2.0 - 1.0);
    uint block;
    float hit_distance;
    vec3 face;
    color = vec4(1.0);
    gl_FragDepth = 1.0;
    if (!trace_ray(camera_position, direction, 1e30, block, hit_distance, face)) return;

    gl_FragDepth = hit_distance / (hit_distance + 1.0);
    if (light_count == 0) return;
    vec3 position = camera_position + direction * hit_distance;
    vec3 to_light = lights[0].xyz - position;
    float light_distance = length(to_light);
    if (dot(face, to_light) <= 0.0
            || trace_ray(position + face * 1e-3, to_light / light_distance, light_distance, block, hit_distance, face)) {
        color = vec4(0.0, 0.0, 0.0, 1.0);
    }
}
