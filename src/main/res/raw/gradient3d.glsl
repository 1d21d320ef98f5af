#version 300 es
// Gradient stage 2: warps the stage-1 image through a domain-warped noise field and shades it by
// the field's slope, so the colours fold like a lit 3D surface. uProgress 1 is the finished look,
// 0 the stage-1 image unchanged; uPattern shifts the field.
precision highp float;

uniform sampler2D uTexture;
uniform float uOctave;
uniform float uFrequency;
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
    vec2 p = vec2(uv.x * uResolution.x / max(uResolution.y, 1.0), uv.y) * uFrequency * 2.0 + uPattern;
    vec2 q = vec2(fbm(p), fbm(p + vec2(5.2, 1.3)));
    float h = fbm(p + 2.0 * q);
    float progress = clamp(uProgress, 0.0, 1.0);
    vec2 warp = (q - 0.5) * 0.12 * progress;
    vec3 color = texture(uTexture, clamp(uv + warp, 0.0, 1.0)).rgb;
    // Slope of the field: lit where it faces the upper left.
    vec2 e = vec2(0.01, 0.0);
    float slope = fbm(p + 2.0 * q - e.xy) - fbm(p + 2.0 * q + e.yx);
    color *= 1.0 + (slope * 4.0 + (h - 0.5) * 0.3) * progress;
    fragColor = vec4(clamp(color, 0.0, 1.0) * (1.0 - clamp(uReveal, 0.0, 1.0)), 1.0);
}
