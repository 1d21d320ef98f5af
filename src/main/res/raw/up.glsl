#version 300 es
// Upsampling step of the dual-filter blur (eight taps around half a source texel), then the
// frosted-glass look: a saturation boost and a shade that grow with the blur (uShadowRatio 1 is
// no blur, 0 full blur), and a little noise against banding.
precision mediump float;

uniform sampler2D uTexture;
uniform float uNoiseCoeff;
uniform int isNeedAddSaturn;
uniform float uShadowRatio;

in vec2 vTextureCoordinates;
out vec4 fragColor;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

void main() {
    vec2 uv = vTextureCoordinates;
    vec2 h = 0.5 / vec2(textureSize(uTexture, 0));
    vec4 sum = texture(uTexture, uv + vec2(-2.0 * h.x, 0.0));
    sum += texture(uTexture, uv + vec2(-h.x, h.y)) * 2.0;
    sum += texture(uTexture, uv + vec2(0.0, 2.0 * h.y));
    sum += texture(uTexture, uv + vec2(h.x, h.y)) * 2.0;
    sum += texture(uTexture, uv + vec2(2.0 * h.x, 0.0));
    sum += texture(uTexture, uv + vec2(h.x, -h.y)) * 2.0;
    sum += texture(uTexture, uv + vec2(0.0, -2.0 * h.y));
    sum += texture(uTexture, uv + vec2(-h.x, -h.y)) * 2.0;
    vec3 color = sum.rgb / 12.0;

    float amount = 1.0 - clamp(uShadowRatio, 0.0, 1.0);
    if (isNeedAddSaturn == 1) {
        float grey = dot(color, vec3(0.299, 0.587, 0.114));
        color = mix(vec3(grey), color, 1.0 + 0.2 * amount);
    }
    color *= 1.0 - 0.12 * amount;
    color += (hash(gl_FragCoord.xy) - 0.5) * uNoiseCoeff;
    fragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
