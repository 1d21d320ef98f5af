#version 300 es
// Lock-to-home crossfade with zoom: each image is cropped to the screen about its centre (the UV
// scales are the reciprocals of how far it overflows), zoomed by uScale (1 / zoom) and the two are
// mixed: uMixFactor 0 is the lock image (uTexture), 1 the home image (uDstTex).
precision mediump float;

uniform sampler2D uTexture;
uniform sampler2D uDstTex;
uniform float uMixFactor;
uniform float uScale;
uniform float uKeyguardUVScaleX;
uniform float uKeyguardUVScaleY;
uniform float uDesktopUVScaleX;
uniform float uDesktopUVScaleY;
// 1 flips v of both images once more.
uniform int uIsNeedReverseUV;

in vec2 vTextureCoordinates;
out vec4 fragColor;

void main() {
    vec2 uv = vTextureCoordinates;
    if (uIsNeedReverseUV == 1) {
        uv.y = 1.0 - uv.y;
    }
    vec2 keyguardUV = (uv - 0.5) * vec2(uKeyguardUVScaleX, uKeyguardUVScaleY) * uScale + 0.5;
    vec2 desktopUV = (uv - 0.5) * vec2(uDesktopUVScaleX, uDesktopUVScaleY) * uScale + 0.5;
    fragColor = mix(texture(uTexture, keyguardUV), texture(uDstTex, desktopUV), clamp(uMixFactor, 0.0, 1.0));
}
