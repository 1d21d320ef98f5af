#version 300 es
// Wave stage 1: the height of the water surface, written to the red channel of a float target.
// A rotated, stretched fbm: each octave raises the frequency by the lacunarity and lowers the
// amplitude by the gain, and drifts along the flow; a second noise distorts the field.
precision highp float;

uniform float uLineArtifactFixer;
// (sin, cos) of the wave angle.
uniform vec2 uWaveRotation;
uniform vec2 uWaveNoiseOffset;
uniform float uWaveNoiseZ;
uniform float unStartFrequency;
uniform float unFlow;
uniform float unLacunarity;
uniform float unFlowRate;
uniform float unGain;
uniform int unOctaves;
uniform float uWaveDistort;
uniform float uWaveDistortDens;
uniform vec2 uResolution;

in vec2 vTextureCoordinates;
out vec4 fragColor;

float hash(vec3 p) {
    return fract(sin(dot(p, vec3(127.1, 311.7, 74.7))) * 43758.5453);
}

// Value noise in 3D; z selects the slice.
float noise(vec3 p) {
    vec3 i = floor(p);
    vec3 f = fract(p);
    vec3 u = f * f * (3.0 - 2.0 * f);
    float a = mix(mix(hash(i), hash(i + vec3(1.0, 0.0, 0.0)), u.x),
            mix(hash(i + vec3(0.0, 1.0, 0.0)), hash(i + vec3(1.0, 1.0, 0.0)), u.x), u.y);
    float b = mix(mix(hash(i + vec3(0.0, 0.0, 1.0)), hash(i + vec3(1.0, 0.0, 1.0)), u.x),
            mix(hash(i + vec3(0.0, 1.0, 1.0)), hash(i + vec3(1.0, 1.0, 1.0)), u.x), u.y);
    return mix(a, b, u.z);
}

void main() {
    // Aspect-correct position in units of the target height.
    vec2 p = vTextureCoordinates * vec2(uResolution.x / max(uResolution.y, 1.0), 1.0);
    p = vec2(p.x * uWaveRotation.y - p.y * uWaveRotation.x, p.x * uWaveRotation.x + p.y * uWaveRotation.y);
    // Waves are long across and short along their direction.
    p = p * vec2(4.0, 12.0) + uWaveNoiseOffset;
    // Off the lattice lines, where value noise shows seams.
    p += uLineArtifactFixer;
    p += uWaveDistort * vec2(noise(vec3(p * uWaveDistortDens, uWaveNoiseZ)),
            noise(vec3(p * uWaveDistortDens + 7.3, uWaveNoiseZ))) * 2.0;

    float frequency = unStartFrequency;
    float amplitude = 1.0;
    float height = 0.0;
    float norm = 0.0;
    vec2 flow = vec2(unFlow / max(unFlowRate, 0.001)) * 0.01;
    for (int i = 0; i < 8; i++) {
        if (i >= unOctaves) {
            break;
        }
        height += amplitude * noise(vec3(p * frequency + flow * float(i), uWaveNoiseZ + float(i) * 0.37));
        norm += amplitude;
        frequency *= 1.0 + unLacunarity;
        amplitude /= max(unGain, 0.001);
    }
    fragColor = vec4(norm > 0.0 ? height / norm : 0.5, 0.0, 0.0, 1.0);
}
