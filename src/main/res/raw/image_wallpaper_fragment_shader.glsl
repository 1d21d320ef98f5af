#version 300 es
// Plain image wallpaper (effect 0): the GLSL form of UniversalWallpaper.shaderString. Reveal
// darkens the image from black (1) to shown (0); uDarken and uDarkMode add its colour transforms.
precision mediump float;

uniform sampler2D uTexture;
// 1 is hidden (black), 0 is fully shown.
uniform float uReveal;
// 1 when the wallpaper needs to darken.
uniform int uDarken;
// 1 when the dark-mode transform applies.
uniform int uDarkMode;
// Target size in pixels; the plain image samples by texture coordinates and needs no pixel size.
uniform vec2 uResolution;

in vec2 vTextureCoordinates;
out vec4 fragColor;

const vec4 K0 = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
const vec4 K1 = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);

float luminosity(vec3 color) {
    return 0.2126 * color.r + 0.7152 * color.g + 0.0722 * color.b;
}

// Dark parts go black first. smoothstep needs edge0 < edge1, so reveal 0 keeps the colour.
vec4 reveal(vec4 ori) {
    float per = 1.0;
    if (uReveal > 0.0) {
        per = (1.0 - uReveal) * smoothstep(0.0, uReveal, luminosity(ori.rgb));
    }
    return vec4(ori.rgb * per, 1.0);
}

vec3 rgb2hsv(vec3 rgb) {
    vec4 p = rgb.g < rgb.b ? vec4(rgb.b, rgb.g, K0.w, K0.z) : vec4(rgb.g, rgb.b, K0.x, K0.y);
    vec4 q = rgb.r < p.x ? vec4(p.x, p.y, p.w, rgb.r) : vec4(rgb.r, p.y, p.z, p.x);
    float d = q.x - min(q.w, q.y);
    float e = 1.0e-10;
    return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + e)), d / (q.x + e), q.x);
}

vec3 hsv2rgb(vec3 hsv) {
    vec3 p = abs(fract(hsv.xxx + K1.xyz) * 6.0 - K1.www);
    return hsv.z * mix(K1.xxx, clamp(p - K1.xxx, 0.0, 1.0), hsv.y);
}

vec3 transformColor(vec3 oColor) {
    vec3 color = rgb2hsv(oColor);
    float z = color.z;
    color.z = mix(color.z, color.z * 0.9 + 0.1, z);
    color.y = color.y * 0.98;
    color = hsv2rgb(color);
    return mix(color, vec3(0.0), 0.1 * z);
}

float blendColorBurn(float base, float blend) {
    return (blend == 0.0) ? blend : max(1.0 - (1.0 - base) / blend, 0.0);
}

vec3 blendColorBurn(vec3 base, vec3 blend, float opacity) {
    vec3 burn = vec3(blendColorBurn(base.r, blend.r), blendColorBurn(base.g, blend.g),
            blendColorBurn(base.b, blend.b));
    return burn * opacity + base * (1.0 - opacity);
}

vec3 darkModeTransformColor(vec3 color, float darkModePer) {
    float darkPer = darkModePer * 0.15;
    color = blendColorBurn(color, vec3(0.5), darkPer);
    color = rgb2hsv(color);
    color.y *= 1.0 - darkModePer * 0.05;
    color.z *= 1.0 - darkPer * 1.7;
    return hsv2rgb(color);
}

void main() {
    vec4 rgba = reveal(texture(uTexture, vTextureCoordinates));
    vec3 color = uDarken == 1 ? transformColor(rgba.rgb) : rgba.rgb;
    if (uDarkMode == 1) {
        color = darkModeTransformColor(color, 1.0);
    }
    fragColor = vec4(color, rgba.a);
}
