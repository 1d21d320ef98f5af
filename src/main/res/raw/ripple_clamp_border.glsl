#version 300 es
// Water ripples for hosts whose textures do not clamp at the border: as ripple, but the wallpaper
// is sampled half a texel inside the image.
precision highp float;

uniform sampler2D uTexture;
uniform sampler2D uDepthTex;
uniform sampler2D uNormalTex;
uniform sampler2D uFbmTex;
uniform sampler2D uSmoothstepTex;
// (mip level threshold, ring frequency, shadow strength, highlight strength)
uniform vec4 uLodThres_Fac_Shadow_Highlight;
// (glass scale x, glass scale y, progress, time)
uniform vec4 uGlassScale_uInnerProgress_uTime;
uniform vec4 uRipplePosRadius1_uIOR;
uniform vec4 uRipplePosRadius2_uNormalScale;
uniform vec3 uRipplePosRadius3;
uniform vec2 uResolution;
// Into an FBO the rows are stored top first.
uniform highp int uIsNeedReverse;
uniform float uReveal;
// 1 when the wallpaper needs to darken.
uniform int uDarken;
// 1 when the dark-mode transform applies.
uniform int uDarkMode;

in vec2 vTextureCoordinates;
out vec4 fragColor;

// The colour transforms of the plain image wallpaper.
const vec4 K0 = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
const vec4 K1 = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);

vec3 rgb2hsv(vec3 rgb) {
    vec4 p = rgb.g < rgb.b ? vec4(rgb.b, rgb.g, K0.w, K0.z) : vec4(rgb.g, rgb.b, K0.x, K0.y);
    vec4 q = rgb.r < p.x ? vec4(p.x, p.y, p.w, rgb.r) : vec4(rgb.r, p.y, p.z, p.x);
    float d = q.x - min(q.w, q.y);
    float e = 1.0e-10;
    return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + e)), d / (q.x + e), q.x);
}

vec3 hsv2rgb(vec3 hsv) {
    vec3 p = abs(fract(hsv.xxx + K1.xyz) * 6.0 - K1.www);
    return hsv.z * mix(K1.xxx, clamp(p - K1.xxx, 0.0, 1.0), hsv.y);
}

vec3 transformColor(vec3 oColor) {
    vec3 color = rgb2hsv(oColor);
    float z = color.z;
    color.z = mix(color.z, color.z * 0.9 + 0.1, z);
    color.y = color.y * 0.98;
    color = hsv2rgb(color);
    return mix(color, vec3(0.0), 0.1 * z);
}

float blendColorBurn(float base, float blend) {
    return (blend == 0.0) ? blend : max(1.0 - (1.0 - base) / blend, 0.0);
}

vec3 blendColorBurn(vec3 base, vec3 blend, float opacity) {
    vec3 burn = vec3(blendColorBurn(base.r, blend.r), blendColorBurn(base.g, blend.g),
            blendColorBurn(base.b, blend.b));
    return burn * opacity + base * (1.0 - opacity);
}

vec3 darkModeTransformColor(vec3 color, float darkModePer) {
    float darkPer = darkModePer * 0.15;
    color = blendColorBurn(color, vec3(0.5), darkPer);
    color = rgb2hsv(color);
    color.y *= 1.0 - darkModePer * 0.05;
    color.z *= 1.0 - darkPer * 1.7;
    return hsv2rgb(color);
}

const float PI2 = 6.2831853;

// Height and outward slope of one ripple at p.
vec2 ripple(vec2 p, vec3 posRadius, float time, float noise) {
    float d = distance(p, posRadius.xy) / posRadius.z;
    if (d >= 1.0) {
        return vec2(0.0);
    }
    float falloff = texture(uSmoothstepTex, vec2(d, 0.5)).r * (1.0 - d);
    float phase = (d * uLodThres_Fac_Shadow_Highlight.y + time) * PI2 + noise * 2.0;
    return vec2(sin(phase), cos(phase)) * falloff;
}

void main() {
    vec2 uv = vTextureCoordinates;
    vec2 p = vec2(gl_FragCoord.x, uIsNeedReverse == 1 ? gl_FragCoord.y : uResolution.y - gl_FragCoord.y);
    float strength = 1.0 - clamp(uGlassScale_uInnerProgress_uTime.z, 0.0, 1.0);
    float time = uGlassScale_uInnerProgress_uTime.w;
    float depth = texture(uDepthTex, uv).r;
    float noise = texture(uFbmTex, uv * 2.0 + time * 0.05).r;

    vec2 slope = vec2(0.0);
    vec3 rings[3];
    rings[0] = uRipplePosRadius1_uIOR.xyz;
    rings[1] = uRipplePosRadius2_uNormalScale.xyz;
    rings[2] = uRipplePosRadius3;
    float height = 0.0;
    for (int i = 0; i < 3; i++) {
        vec2 r = ripple(p, rings[i], time, noise);
        vec2 dir = normalize(p - rings[i].xy + 0.0001);
        slope += dir * r.y;
        height += r.x;
    }
    // Fine detail from the slope of the height map.
    vec2 e = 1.0 / vec2(textureSize(uNormalTex, 0));
    vec2 detail = vec2(texture(uNormalTex, uv + vec2(e.x, 0.0)).r - texture(uNormalTex, uv - vec2(e.x, 0.0)).r,
            texture(uNormalTex, uv + vec2(0.0, e.y)).r - texture(uNormalTex, uv - vec2(0.0, e.y)).r);
    slope += detail * uRipplePosRadius2_uNormalScale.w;
    slope *= strength * (1.0 - 0.5 * depth);

    // Bend by the IOR; pixels to texture coordinates of the scaled quad.
    vec2 offset = slope * (uRipplePosRadius1_uIOR.w - 1.0) * 40.0
            / (uResolution * uGlassScale_uInnerProgress_uTime.xy);
    float lod = max(length(slope) * uLodThres_Fac_Shadow_Highlight.y - uLodThres_Fac_Shadow_Highlight.x, 0.0);
    vec2 halfTexel = 0.5 / vec2(textureSize(uTexture, 0));
    vec3 color = textureLod(uTexture, clamp(uv + offset, halfTexel, 1.0 - halfTexel), lod).rgb;
    float light = dot(slope, vec2(-0.6, 0.8));
    color *= 1.0 - uLodThres_Fac_Shadow_Highlight.z * max(-light, 0.0) * 0.5;
    color += uLodThres_Fac_Shadow_Highlight.w * max(light, 0.0) * 0.15 * strength * (0.5 + 0.5 * height);
    color = clamp(color, 0.0, 1.0);
    if (uDarken == 1) {
        color = transformColor(color);
    }
    if (uDarkMode == 1) {
        color = darkModeTransformColor(color, 1.0);
    }
    fragColor = vec4(color * (1.0 - clamp(uReveal, 0.0, 1.0)), 1.0);
}
