// Rectangle glass video (effect 4): the frame seen through a grid of glass panes uRectSize.x wide
// and uRectSize.y high (in texture units). Each pane magnifies its own part of the video by
// uScaleOffset.x about the pane centre (1.03 easing to 1 as the effect settles), and its edges
// darken like the rim of a pane.
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES uTexture;
uniform vec4 uScaleOffset;
uniform vec4 uRectSize;
varying vec2 vTexCoord;

void main() {
    vec2 size = max(uRectSize.xy, vec2(0.001));
    vec2 pane = (floor(vTexCoord / size) + 0.5) * size;
    vec2 local = (vTexCoord - pane) / size;
    vec2 coord = pane + (vTexCoord - pane) / uScaleOffset.xy;
    vec3 color = texture2D(uTexture, clamp(coord, 0.0, 1.0)).rgb;
    vec2 rim = smoothstep(0.42, 0.5, abs(local));
    color *= 1.0 - 0.25 * max(rim.x, rim.y);
    gl_FragColor = vec4(color, 1.0);
}
