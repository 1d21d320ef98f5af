// Prism glass video (effect 1, prism): as the glass vertex pass, the frame placed with the
// player's matrix, the video scaled about uScaleCenter and the prism normal map repeated
// uNormalScaleXYThickDis.xy times across it, shifted by uNormalOffsetXY.
attribute vec4 aPosition;
attribute vec2 aTexCoord;
uniform mat4 uMVPMatrix;
uniform vec4 uScaleOffset;
uniform vec2 uScaleCenter;
uniform vec4 uNormalScaleXYThickDis;
uniform vec2 uNormalOffsetXY;
varying vec2 vTexCoord;
varying vec2 vNormalCoord;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTexCoord = (aTexCoord - uScaleCenter) * uScaleOffset.xy + uScaleCenter + uScaleOffset.zw;
    vNormalCoord = aTexCoord * uNormalScaleXYThickDis.xy + uNormalOffsetXY;
}
