#version 300 es
// Clip pass: a plain copy of the input at the coordinates vertex_shader scaled and offset, which
// clips the visible window out of the image.
precision mediump float;

uniform sampler2D uTexture;

in vec2 vTextureCoordinates;
out vec4 fragColor;

void main() {
    fragColor = texture(uTexture, vTextureCoordinates);
}
