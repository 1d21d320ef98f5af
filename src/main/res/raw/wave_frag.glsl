#version 300 es
// Wave stage 2: the wallpaper seen through the water. Normals come from the slope of the height
// field (uNoiseTex); they bend the wallpaper by up to uRefractDist pixels and light it from
// uLightRotation, with a faint reflection. uInnerProgress 0 shows the water, 1 hides it.
precision highp float;

uniform sampler2D uTexture;
uniform sampler2D uNoiseTex;
uniform vec2 uResolution;
// 1 is a flat surface.
uniform float uFlatten;
uniform float uInnerProgress;
uniform float uReflectStrength;
uniform float uRefractDist;
// Depth of the water under the lowest wave; the bend grows with the depth.
uniform float uRefractHOffset;
uniform float uLightStrength;
uniform vec3 uLightRotation;

in vec2 vTextureCoordinates;
out vec4 fragColor;

void main() {
    vec2 uv = vTextureCoordinates;
    vec2 texel = 1.0 / uResolution;
    float h = texture(uNoiseTex, uv).r;
    float hx = texture(uNoiseTex, uv + vec2(texel.x, 0.0)).r - texture(uNoiseTex, uv - vec2(texel.x, 0.0)).r;
    float hy = texture(uNoiseTex, uv + vec2(0.0, texel.y)).r - texture(uNoiseTex, uv - vec2(0.0, texel.y)).r;
    float strength = 1.0 - clamp(uInnerProgress, 0.0, 1.0);
    vec3 normal = normalize(vec3(-vec2(hx, hy) * (1.0 - uFlatten) * 200.0, 1.0));

    vec2 refract = normal.xy * uRefractDist * (h + uRefractHOffset) * texel * strength;
    vec3 color = texture(uTexture, clamp(uv + refract, 0.0, 1.0)).rgb;

    float light = max(dot(normal, normalize(uLightRotation)), 0.0);
    float fresnel = pow(1.0 - max(normal.z, 0.0), 3.0);
    color += (vec3(uLightStrength * light) + uReflectStrength * fresnel) * strength;
    fragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
