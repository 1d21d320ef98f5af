#version 300 es
// Clip pass for hosts whose textures do not clamp at the border: the copy keeps its coordinates
// half a texel inside the image, so no border colour bleeds in.
precision mediump float;

uniform sampler2D uTexture;

in vec2 vTextureCoordinates;
out vec4 fragColor;

void main() {
    vec2 halfTexel = 0.5 / vec2(textureSize(uTexture, 0));
    fragColor = texture(uTexture, clamp(vTextureCoordinates, halfTexel, 1.0 - halfTexel));
}
