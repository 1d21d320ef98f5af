// Video blur (effect 3), upsampling pass: eight taps on a diamond around the centre, the diagonal
// ones weighing twice the others (a dual-filter upsample).
precision mediump float;
uniform sampler2D uTexture;
varying vec2 vTexCoord;
varying vec2 vHalfTexel;

void main() {
    vec2 h = vHalfTexel;
    vec4 sum = texture2D(uTexture, vTexCoord + vec2(-h.x * 2.0, 0.0));
    sum += texture2D(uTexture, vTexCoord + vec2(h.x * 2.0, 0.0));
    sum += texture2D(uTexture, vTexCoord + vec2(0.0, h.y * 2.0));
    sum += texture2D(uTexture, vTexCoord + vec2(0.0, -h.y * 2.0));
    sum += texture2D(uTexture, vTexCoord + vec2(-h.x, h.y)) * 2.0;
    sum += texture2D(uTexture, vTexCoord + vec2(h.x, h.y)) * 2.0;
    sum += texture2D(uTexture, vTexCoord + vec2(h.x, -h.y)) * 2.0;
    sum += texture2D(uTexture, vTexCoord + vec2(-h.x, -h.y)) * 2.0;
    gl_FragColor = sum / 12.0;
}
