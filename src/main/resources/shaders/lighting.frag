#version 450 core

#include "world.glsl"

uniform vec3 camera_position;
uniform vec3 handheld_color;
uniform bool left_handed;
uniform sampler2D gBuffer_position;
uniform sampler2D gBuffer_normal;
uniform sampler2D gBuffer_depth;

layout(location = 0) out vec3 position;
layout(location = 1) out vec4 normal;
layout(location = 2) out vec4 indirect;
layout(location = 3) out vec4 direct;
layout(location = 4) out vec4 handheld;

// Each hit lit by the lights that it sees, by a little ambient light, and by the light held beside the camera.
void main() {
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    position = texelFetch(gBuffer_position, pixel, 0).xyz;
    normal = texelFetch(gBuffer_normal, pixel, 0);
    indirect = vec4(0.0);
    direct = vec4(0.0);
    handheld = vec4(0.0);
    if (texelFetch(gBuffer_depth, pixel, 0).r == 1.0) return;

    indirect = vec4(vec3(0.2), 1.0);
    direct.a = 1.0;
    uint block;
    float hit_distance;
    vec3 face;
    for (int i = 0; i < light_count; i++) {
        vec3 to_light = lights[2 * i].xyz - position;
        float light_distance = length(to_light);
        if (!trace_ray(position + normal.xyz * 1e-3, to_light / light_distance, light_distance, block, hit_distance, face)) {
            direct.rgb += lights[2 * i + 1].rgb * max(dot(normal.xyz, to_light / light_distance), 0.0);
        }
    }

    vec3 right = normalize(ray_direction(vec2(1.0, 0.0)) - ray_direction(vec2(0.0)));
    vec3 to_hand = camera_position + right * (left_handed ? -0.5 : 0.5) - position;
    float hand_distance = length(to_hand);
    handheld = vec4(handheld_color * max(dot(normal.xyz, to_hand / hand_distance), 0.0) / (1.0 + hand_distance * hand_distance), 1.0);
}
