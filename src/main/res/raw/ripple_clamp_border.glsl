#version 300 es
// Water ripples for hosts whose textures do not clamp at the border (see ripple): three sets of rings spread from their centres (pixels from the top left, with
// their radius), bend the wallpaper like water with the given IOR and shade it. uDepthTex is the
// water depth (deeper water damps the rings), uNormalTex a height map for fine surface detail,
// uFbmTex noise that breaks the rings up and uSmoothstepTex the fall-off profile across a ring's
// radius. Progress 0 shows the ripples, 1 hides them; the rings move outward as time falls.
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

in vec2 vTextureCoordinates;
out vec4 fragColor;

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
    fragColor = vec4(clamp(color, 0.0, 1.0) * (1.0 - clamp(uReveal, 0.0, 1.0)), 1.0);
}
