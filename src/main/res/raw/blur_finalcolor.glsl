// Video blur (effect 3), final pass to the screen: the blurred frame with saturation, contrast
// and brightness from uSaturnContrast (x, y, z; 1, 1, 0 leave it as is).
precision mediump float;
uniform sampler2D uTexture;
uniform vec4 uSaturnContrast;
varying vec2 vTexCoord;

void main() {
    vec3 color = texture2D(uTexture, vTexCoord).rgb;
    float luma = dot(color, vec3(0.2126, 0.7152, 0.0722));
    color = mix(vec3(luma), color, uSaturnContrast.x);
    color = (color - 0.5) * uSaturnContrast.y + 0.5 + uSaturnContrast.z;
    gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
