// Glass video (effect 1): the frame seen through ribbed glass. The normal map (normalTex) bends
// each ray by the index of refraction; the shift grows with the glass thickness and its distance
// from the video, scaled by uDisplacement and kept round by the video aspect. The light and
// shadow map (depthLightShadowTex, g light, b shadow) then lightens and darkens the ribs.
// uAspIORLightShadow = (aspect, IOR, lightness, shadowness); uProgress fades the whole effect in.
#extension GL_OES_EGL_image_external : require
precision highp float;
uniform samplerExternalOES uTexture;
uniform sampler2D normalTex;
uniform sampler2D depthLightShadowTex;
uniform float uProgress;
uniform float uDisplacement;
uniform float uDarkness;
uniform vec4 uNormalScaleXYThickDis;
uniform vec4 uAspIORLightShadow;
varying vec2 vTexCoord;
varying vec2 vNormalCoord;

void main() {
    vec2 ribCoord = fract(vNormalCoord);
    vec3 normal = normalize(texture2D(normalTex, ribCoord).rgb * 2.0 - 1.0);
    vec3 ray = refract(vec3(0.0, 0.0, -1.0), normal, 1.0 / uAspIORLightShadow.y);
    vec2 shift = ray.xy * (uNormalScaleXYThickDis.z + uNormalScaleXYThickDis.w) * uDisplacement;
    shift.y *= uAspIORLightShadow.x;
    vec3 color = texture2D(uTexture, vTexCoord + shift * uProgress).rgb;
    vec3 lightShadow = texture2D(depthLightShadowTex, ribCoord).rgb;
    color += lightShadow.g * uAspIORLightShadow.z * uProgress;
    color *= 1.0 - lightShadow.b * uAspIORLightShadow.w * uProgress;
    color *= 1.0 - uDarkness * uProgress;
    gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
