#version 450 core

in vec2 pixel_position;

uniform sampler2D shadow_color;

out vec4 color;

// The shadow framebuffer's color on the screen.
void main() {
    color = texture(shadow_color, pixel_position * 0.5 + 0.5);
}
