#version 300 es
// Shared vertex shader of the effect passes: fits the quad with uMVPMatrix and zooms the texture
// coordinates by uScaleOffset about uScaleCenter; into an FBO (uIsNeedReverse == 1) v is flipped,
// so the result reads like a bitmap in the next pass. A pass that never writes uScaleOffset keeps
// scale 1.
layout(location = 0) in vec4 aPosition;
layout(location = 1) in vec2 aTextureCoordinates;

uniform mat4 uMVPMatrix;
uniform vec4 uScaleOffset;
uniform vec2 uScaleCenter;
uniform int uIsNeedReverse;

out vec2 vTextureCoordinates;

void main() {
    vec2 scale = vec2(uScaleOffset.x > 0.0 ? uScaleOffset.x : 1.0, uScaleOffset.y > 0.0 ? uScaleOffset.y : 1.0);
    vec2 uv = (aTextureCoordinates - uScaleCenter) / scale + uScaleCenter + uScaleOffset.zw;
    if (uIsNeedReverse == 1) {
        uv.y = 1.0 - uv.y;
    }
    vTextureCoordinates = uv;
    gl_Position = uMVPMatrix * aPosition;
}
