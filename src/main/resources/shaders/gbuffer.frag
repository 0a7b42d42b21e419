#version 450 core

#include "world.glsl"

in vec2 pixel_position;

uniform vec3 camera_position;

layout(location = 0) out vec4 albedo;
layout(location = 1) out vec3 position;
layout(location = 2) out vec4 normal;

// The camera's ray through the voxels: what it hits, where, the face's normal, and its depth (1 where it hits nothing).
void main() {
    vec3 direction = ray_direction(pixel_position);
    uint block;
    float hit_distance;
    vec3 face;
    albedo = vec4(0.0);
    position = vec3(0.0);
    normal = vec4(0.0);
    gl_FragDepth = 1.0;
    if (trace_ray(camera_position, direction, 1e30, block, hit_distance, face)) {
        albedo = vec4(block_color(block), 1.0);
        position = camera_position + direction * hit_distance;
        normal = vec4(face, 1.0);
        gl_FragDepth = hit_distance / (hit_distance + 1.0);
    }
}
