// Video blur (effect 3), downsampling pass: the centre weighs half, the four diagonal taps an
// eighth each (a dual-filter downsample).
precision mediump float;
uniform sampler2D uTexture;
varying vec2 vTexCoord;
varying vec2 vHalfTexel;

void main() {
    vec4 sum = texture2D(uTexture, vTexCoord) * 4.0;
    sum += texture2D(uTexture, vTexCoord - vHalfTexel);
    sum += texture2D(uTexture, vTexCoord + vHalfTexel);
    sum += texture2D(uTexture, vTexCoord + vec2(vHalfTexel.x, -vHalfTexel.y));
    sum += texture2D(uTexture, vTexCoord - vec2(vHalfTexel.x, -vHalfTexel.y));
    gl_FragColor = sum / 8.0;
}
