// The world as WorldRegistry uploads it, in ray-tracing coordinates, and a ray's walk through its voxels.

layout(std430) readonly buffer root_block {
    ivec4 root_size; // the grid's size in chunks
    int root_chunks[]; // for each chunk of the grid, x first: the index of its blocks in cb_blocks, or -1
};

layout(std430) readonly buffer cb_block {
    uint cb_blocks[]; // 16³ blocks a chunk, x first: 0 for air, else 0xFF000000 | colour
};

layout(std430) readonly buffer lights_block {
    vec4 lights[]; // for each light its position, then its colour
};

layout(std430) readonly buffer light_registry_block {
    int light_count;
};

uniform vec3 world_min_voxel;
uniform vec3 world_max_voxel;
uniform mat4 direction_transformation_matrix_in;

uint block_at(ivec3 voxel) {
    ivec3 chunk = voxel >> 4;
    if (any(lessThan(chunk, ivec3(0))) || any(greaterThanEqual(chunk, root_size.xyz))) return 0u;
    int index = root_chunks[(chunk.z * root_size.y + chunk.y) * root_size.x + chunk.x];
    if (index < 0) return 0u;
    ivec3 block = voxel & 15;
    return cb_blocks[index * 4096 + (block.z * 16 + block.y) * 16 + block.x];
}

vec3 block_color(uint block) {
    return unpackUnorm4x8(block).zyx;
}

// The direction of the camera's ray through a point of the screen (-1 to 1). The rotation matrix looks along +z
// (ShaderUtil.getViewVector), the projection along -z: the ray is turned half around.
vec3 ray_direction(vec2 screen_position) {
    vec4 direction = direction_transformation_matrix_in * vec4(screen_position.x, -screen_position.y, 1.0, 1.0);
    return -normalize(direction.xyz);
}

// Walks the ray through the voxels of the world, up to max_distance. Where it hits a block: that block, the
// distance to it and the normal of the face that the ray entered it by.
bool trace_ray(vec3 origin, vec3 direction, float max_distance, out uint block, out float hit_distance, out vec3 normal) {
    vec3 inverse = 1.0 / direction;
    vec3 t0 = (world_min_voxel - origin) * inverse;
    vec3 t1 = (world_max_voxel - origin) * inverse;
    vec3 t_near = min(t0, t1);
    vec3 t_far = max(t0, t1);
    float t_enter = max(max(t_near.x, t_near.y), t_near.z);
    float t_exit = min(min(min(t_far.x, t_far.y), t_far.z), max_distance);
    ivec3 step = ivec3(sign(direction));
    normal = -vec3(step) * vec3(equal(t_near, vec3(t_enter)));
    hit_distance = max(t_enter, 0.0);
    if (hit_distance > t_exit) return false;

    ivec3 voxel = clamp(ivec3(floor(origin + direction * hit_distance)), ivec3(world_min_voxel), ivec3(world_max_voxel) - 1);
    vec3 next = (vec3(voxel) + max(vec3(step), 0.0) - origin) * inverse;
    vec3 delta = abs(inverse);
    for (int i = 0; i < 4096 && hit_distance <= t_exit; i++) {
        block = block_at(voxel);
        if (block != 0u) return true;
        if (next.x < next.y && next.x < next.z) {
            voxel.x += step.x;
            hit_distance = next.x;
            next.x += delta.x;
            normal = vec3(-step.x, 0.0, 0.0);
        } else if (next.y < next.z) {
            voxel.y += step.y;
            hit_distance = next.y;
            next.y += delta.y;
            normal = vec3(0.0, -step.y, 0.0);
        } else {
            voxel.z += step.z;
            hit_distance = next.z;
            next.z += delta.z;
            normal = vec3(0.0, 0.0, -step.z);
        }
    }
    return false;
}
