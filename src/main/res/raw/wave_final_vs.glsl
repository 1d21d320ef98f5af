#version 300 es
// Wave stage 3: its program writes no uniforms (only the full-screen viewport), so the quad is
// passed through as it is.
layout(location = 0) in vec4 aPosition;
layout(location = 1) in vec2 aTextureCoordinates;

out vec2 vTextureCoordinates;

void main() {
    vTextureCoordinates = aTextureCoordinates;
    gl_Position = aPosition;
}
