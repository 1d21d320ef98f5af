#version 300 es
// Lock-to-home crossfade: fits the quad with uMVPMatrix; into an FBO (uIsNeedReverse == 1) v is
// flipped, so the result reads like a bitmap in the next pass.
layout(location = 0) in vec4 aPosition;
layout(location = 1) in vec2 aTextureCoordinates;

uniform mat4 uMVPMatrix;
uniform int uIsNeedReverse;

out vec2 vTextureCoordinates;

void main() {
    vec2 uv = aTextureCoordinates;
    if (uIsNeedReverse == 1) {
        uv.y = 1.0 - uv.y;
    }
    vTextureCoordinates = uv;
    gl_Position = uMVPMatrix * aPosition;
}
