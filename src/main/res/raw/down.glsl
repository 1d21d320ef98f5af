#version 300 es
// Downsampling step of the dual-filter blur: the centre four times and four diagonal neighbours,
// one source texel (times uScale) away; the target is half the size of the source.
precision mediump float;

uniform sampler2D uTexture;
// Multiplier of the sampling offset.
uniform float uScale;
// Target size in pixels.
uniform vec2 uResolution;

in vec2 vTextureCoordinates;
out vec4 fragColor;

void main() {
    vec2 uv = vTextureCoordinates;
    vec2 o = uScale * 0.5 / uResolution;
    vec4 sum = texture(uTexture, uv) * 4.0;
    sum += texture(uTexture, uv - o);
    sum += texture(uTexture, uv + o);
    sum += texture(uTexture, uv + vec2(o.x, -o.y));
    sum += texture(uTexture, uv - vec2(o.x, -o.y));
    fragColor = sum / 8.0;
}
