// Glass video (effect 1, every glass but the prism): places the frame with the player's matrix,
// scales the video about uScaleCenter by uScaleOffset.xy (the reciprocal glass scale) and repeats
// the normal map uNormalScaleXYThickDis.xy times across it (one over the rib width), shifted by
// uNormalOffsetXY.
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
