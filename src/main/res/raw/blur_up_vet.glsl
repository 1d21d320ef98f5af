// Video blur (effect 3), upsampling and final colour passes, each back at the player's scale size
// times the size read. uResolution is the pixel size of the texture read; the taps spread with
// uBlurRadius as in the downsampling pass.
attribute vec4 aPosition;
attribute vec2 aTexCoord;
uniform mat4 uMVPMatrix;
uniform vec2 uResolution;
uniform float uBlurRadius;
varying vec2 vTexCoord;
varying vec2 vHalfTexel;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTexCoord = aTexCoord;
    vHalfTexel = (uBlurRadius / 8.0) * 0.5 / uResolution;
}
