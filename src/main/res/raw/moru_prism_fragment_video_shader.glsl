// Prism glass video (effect 1, prism): refracts as the glass pass, but red, green and blue each
// take their own index of refraction (IOR -2 %, IOR, IOR +2 %), so the prism edges split the
// colours. Light and shadow (depthLightShadowTex g, b) and uDarkness follow, faded in by
// uProgress. uAspIORLightShadow = (aspect, IOR, lightness, shadowness).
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

vec2 refractShift(vec3 normal, float ior) {
    vec3 ray = refract(vec3(0.0, 0.0, -1.0), normal, 1.0 / ior);
    vec2 shift = ray.xy * (uNormalScaleXYThickDis.z + uNormalScaleXYThickDis.w) * uDisplacement;
    shift.y *= uAspIORLightShadow.x;
    return shift * uProgress;
}

void main() {
    vec2 prismCoord = fract(vNormalCoord);
    vec3 normal = normalize(texture2D(normalTex, prismCoord).rgb * 2.0 - 1.0);
    float ior = uAspIORLightShadow.y;
    vec3 color;
    color.r = texture2D(uTexture, vTexCoord + refractShift(normal, ior * 0.98)).r;
    color.g = texture2D(uTexture, vTexCoord + refractShift(normal, ior)).g;
    color.b = texture2D(uTexture, vTexCoord + refractShift(normal, ior * 1.02)).b;
    vec3 lightShadow = texture2D(depthLightShadowTex, prismCoord).rgb;
    color += lightShadow.g * uAspIORLightShadow.z * uProgress;
    color *= 1.0 - lightShadow.b * uAspIORLightShadow.w * uProgress;
    color *= 1.0 - uDarkness * uProgress;
    gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
