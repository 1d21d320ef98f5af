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

in vec2 vTextureCoordinates;
out vec4 fragColor;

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
    fragColor = vec4(clamp(color, 0.0, 1.0) * (1.0 - clamp(uReveal, 0.0, 1.0)), 1.0);
}
