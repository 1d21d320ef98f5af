#version 300 es
// Gradient stage 1: a fractal-noise (fbm) field maps onto a gradient through the five colour
// swatches and lies over the blurred wallpaper. uProgress 1 is the finished look, 0 the plain
// wallpaper; uPattern shifts the noise, so each value gives another layout.
precision highp float;

uniform sampler2D uTexture;
// Number of noise octaves; the fraction weights the last one.
uniform float uOctave;
uniform float uFrequency;
uniform vec3 uColorSwatch1;
uniform vec3 uColorSwatch2;
uniform vec3 uColorSwatch3;
uniform vec3 uColorSwatch4;
uniform vec3 uColorSwatch5;
uniform float uProgress;
uniform float uPattern;
uniform vec2 uResolution;
uniform float uReveal;

in vec2 vTextureCoordinates;
out vec4 fragColor;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);
}

float noise(vec2 p) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    vec2 u = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), u.x),
            mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), u.x), u.y);
}

float fbm(vec2 p) {
    float sum = 0.0;
    float amp = 0.5;
    float norm = 0.0;
    for (int i = 0; i < 8; i++) {
        float w = clamp(uOctave - float(i), 0.0, 1.0);
        sum += w * amp * noise(p);
        norm += w * amp;
        p = p * 2.0 + vec2(17.0, 9.0);
        amp *= 0.5;
    }
    return norm > 0.0 ? sum / norm : 0.5;
}

void main() {
    vec2 uv = vTextureCoordinates;
    vec2 p = vec2(uv.x * uResolution.x / max(uResolution.y, 1.0), uv.y) * uFrequency * 3.0;
    float n = fbm(p + vec2(uPattern, uPattern * 0.7));
    float t = clamp(n * 1.6 - 0.3, 0.0, 1.0) * 4.0;
    vec3 gradient = t < 1.0 ? mix(uColorSwatch1, uColorSwatch2, t)
            : (t < 2.0 ? mix(uColorSwatch2, uColorSwatch3, t - 1.0)
            : (t < 3.0 ? mix(uColorSwatch3, uColorSwatch4, t - 2.0) : mix(uColorSwatch4, uColorSwatch5, t - 3.0)));
    vec3 wallpaper = texture(uTexture, uv).rgb;
    vec3 color = mix(wallpaper, mix(wallpaper, gradient, 0.55), clamp(uProgress, 0.0, 1.0));
    fragColor = vec4(color * (1.0 - clamp(uReveal, 0.0, 1.0)), 1.0);
}
