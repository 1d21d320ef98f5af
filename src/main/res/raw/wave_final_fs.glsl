#version 300 es
// Wave stage 3: copies the refracted half-size image to the full-size target.
precision mediump float;

uniform sampler2D uTexture;

in vec2 vTextureCoordinates;
out vec4 fragColor;

void main() {
    fragColor = texture(uTexture, vTextureCoordinates);
}
