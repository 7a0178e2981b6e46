// Final colour pass: saturation columns cx, cy, cz, then the colour matrix m, then the vignette v
// (-1..1: positive darkens the corners, negative lightens them; k = width / height).
precision mediump float;
uniform sampler2D s;
uniform vec3 cx;
uniform vec3 cy;
uniform vec3 cz;
uniform mat4 m;
uniform float v;
uniform float k;
varying vec2 t;
void main() {
	vec3 col = mat3(cx, cy, cz) * texture2D(s, t).rgb;
	col = (m * vec4(col, 1.0)).rgb;
	vec2 q = (t - 0.5) * vec2(k, 1.0);
	float g = v * dot(q, q) * 4.0 / (k * k + 1.0);
	col = g > 0.0 ? col * (1.0 - g) : mix(col, vec3(1.0), -g);
	gl_FragColor = vec4(clamp(col, 0.0, 1.0), 1.0);
}
