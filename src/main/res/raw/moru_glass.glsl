#version 300 es
// Moru glass: the wallpaper behind a sheet of ribbed glass. The normal map (normalTex) tiles
// across the image and slides by uNormalOffsetXY; its normals bend the wallpaper by the
// displacement, the glass thickness and distance and the IOR, and its light/shadow mask
// (normalMaskTex) lights and shades the ribs. uProgress 0 is plain wallpaper, 1 the full glass;
// uSaturnProgress 1 applies the saturation, contrast and brightness of uSaturnContrast (2 doubles
// them).
precision highp float;

uniform sampler2D uTexture;
uniform sampler2D normalTex;
uniform sampler2D normalMaskTex;
uniform float uDisplacement;
uniform float uLight;
uniform vec2 uNormalOffsetXY;
// (normal tiles across x, tiles across y, thickness, distance)
uniform vec4 uNormalScaleXYThickDis;
// (width / height of the image, IOR, lightness, shadowness)
uniform vec4 uAspIORLightShadow;
uniform float uDarkness;
// Width / height of the surface.
uniform float uSurfaceRatio;
// (saturation, contrast, brightness, unused)
uniform vec4 uSaturnContrast;
uniform float uProgress;
uniform float uSaturnProgress;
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

void main() {
    vec2 uv = vTextureCoordinates;
    float progress = clamp(uProgress, 0.0, 1.0);
    vec2 normalUV = uv * uNormalScaleXYThickDis.xy + uNormalOffsetXY;
    vec3 normal = texture(normalTex, normalUV).rgb * 2.0 - 1.0;
    float mask = texture(normalMaskTex, normalUV).r;

    float ior = mix(1.0, uAspIORLightShadow.y, progress);
    vec2 bend = normal.xy * uDisplacement * (ior - 1.0)
            * (1.0 + uNormalScaleXYThickDis.z + uNormalScaleXYThickDis.w) * 4.0;
    // The same bend in pixels on both axes.
    bend.y *= uAspIORLightShadow.x;
    vec3 color = texture(uTexture, clamp(uv + bend, 0.0, 1.0)).rgb;

    // Light falls from the upper left of the surface.
    float facing = dot(normal.xy, normalize(vec2(-1.0, uSurfaceRatio)));
    color += uLight * uAspIORLightShadow.z * mask * max(facing, 0.0) * progress;
    color *= 1.0 - uAspIORLightShadow.w * (1.0 - mask) * 0.5 * progress;
    color *= 1.0 - uDarkness * progress;

    vec3 grey = vec3(dot(color, vec3(0.299, 0.587, 0.114)));
    vec3 saturn = (mix(grey, color, uSaturnContrast.x) - 0.5) * uSaturnContrast.y + 0.5 + uSaturnContrast.z;
    color = mix(color, saturn, clamp(uSaturnProgress, 0.0, 2.0));
    color = clamp(color, 0.0, 1.0);
    if (uDarken == 1) {
        color = transformColor(color);
    }
    if (uDarkMode == 1) {
        color = darkModeTransformColor(color, 1.0);
    }
    fragColor = vec4(color * (1.0 - clamp(uReveal, 0.0, 1.0)), 1.0);
}
