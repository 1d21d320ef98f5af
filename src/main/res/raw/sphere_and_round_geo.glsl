#version 300 es
// Geometry glass: a glass sphere (a lens that magnifies and rims the wallpaper behind it) and a
// glass ring (a rounded band that bends the wallpaper across it) over the input image. Positions
// are pixels from the top left of the target. uGeoIOR 1 hides the glass, 0 shows it.
precision highp float;

uniform sampler2D uTexture;
// (centre x, centre y, radius)
uniform vec3 uSphere;
// (centre x, centre y, radius, band width)
uniform vec4 uRound;
uniform float uGeoIOR;
uniform vec2 uResolution;
// Into an FBO the rows are stored top first.
uniform highp int uIsNeedReverse;
uniform float uReveal;

in vec2 vTextureCoordinates;
out vec4 fragColor;

void main() {
    vec2 uv = vTextureCoordinates;
    vec2 p = vec2(gl_FragCoord.x, uIsNeedReverse == 1 ? gl_FragCoord.y : uResolution.y - gl_FragCoord.y);
    float strength = 1.0 - clamp(uGeoIOR, 0.0, 1.0);
    // Pixels to texture coordinates: v grows downwards in both row orders.
    vec2 toUV = 1.0 / uResolution;
    vec2 bend = vec2(0.0);
    float light = 0.0;

    vec2 ds = p - uSphere.xy;
    float d = length(ds) / uSphere.z;
    if (d < 1.0) {
        float h = sqrt(1.0 - d * d);
        bend -= ds * (1.0 - h) * 0.5;
        light += pow(1.0 - h, 4.0) * 0.35 + smoothstep(0.2, 0.0, distance(p, uSphere.xy - uSphere.z * 0.4) / uSphere.z) * 0.25;
    }

    vec2 dr = p - uRound.xy;
    float across = (length(dr) - uRound.z) / (uRound.w * 0.5);
    if (abs(across) < 1.0) {
        float h = sqrt(1.0 - across * across);
        bend += normalize(dr + 0.0001) * across * (1.0 - h) * uRound.w * 0.6;
        light += pow(1.0 - h, 3.0) * 0.3;
    }

    vec3 color = texture(uTexture, clamp(uv + bend * toUV * strength, 0.0, 1.0)).rgb;
    color += light * strength;
    fragColor = vec4(clamp(color, 0.0, 1.0) * (1.0 - clamp(uReveal, 0.0, 1.0)), 1.0);
}
