#version 300 es
// One direction of the separable Gaussian blur: sampleCount linearly interpolated taps on each
// side. Offsets are in texels: x offsets in slots 0..sampleCount-1, y offsets in the next
// sampleCount slots, so one pass is horizontal and the other vertical. Each side's weights sum
// to 0.5.
precision mediump float;

uniform sampler2D uTexture;
uniform float in_imageWidth;
uniform float in_imageHeight;
uniform int sampleCount;
uniform float in_blurOffset[16];
uniform float in_blurWeight[8];

in vec2 vTextureCoordinates;
out vec4 fragColor;

void main() {
    vec2 uv = vTextureCoordinates;
    if (sampleCount <= 0) {
        fragColor = texture(uTexture, uv);
        return;
    }
    vec2 texel = 1.0 / vec2(in_imageWidth, in_imageHeight);
    vec4 sum = vec4(0.0);
    for (int i = 0; i < 8; i++) {
        if (i >= sampleCount) {
            break;
        }
        vec2 o = vec2(in_blurOffset[i], in_blurOffset[i + sampleCount]) * texel;
        sum += in_blurWeight[i] * (texture(uTexture, uv + o) + texture(uTexture, uv - o));
    }
    fragColor = sum;
}
