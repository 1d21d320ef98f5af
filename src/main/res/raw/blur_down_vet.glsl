// Video blur (effect 3), downsampling pass, drawn as many times as the player's render count, each
// at one over its scale size. uResolution is the pixel size of the texture read. The corner taps
// sit half a texel from the centre at the resting radius 8 and spread with uBlurRadius.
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
