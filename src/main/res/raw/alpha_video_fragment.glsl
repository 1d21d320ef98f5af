// Video with depth (effect 10): an alpha-packed frame, colour in the left half and the
// foreground matte (grey) in the right half, becomes one premultiplied picture with alpha.
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES uTexture;
varying vec2 vTexCoord;

void main() {
    vec3 color = texture2D(uTexture, vec2(vTexCoord.x * 0.5, vTexCoord.y)).rgb;
    float alpha = texture2D(uTexture, vec2(0.5 + vTexCoord.x * 0.5, vTexCoord.y)).r;
    gl_FragColor = vec4(color * alpha, alpha);
}
