#version 450 core

in vec3 vertex_coord_in;

out vec2 pixel_position;

void main() {
    pixel_position = vertex_coord_in.xy;
    gl_Position = vec4(vertex_coord_in, 1.0);
}
