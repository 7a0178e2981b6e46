// One directional blur pass: 9 taps spaced o apart, scaled by how far p lies outside the sharp
// region (centre c, a = (cos, sin) of its angle, half sizes u; m 0 ellipse, 1 band).
// The amount is d * y + z clamped to 0..1, d being the distance beyond the region in region sizes.
precision mediump float;
uniform sampler2D s;
uniform vec2 o;
uniform float y;
uniform float z;
uniform vec2 c;
uniform vec2 a;
uniform vec2 u;
uniform float m;
varying vec2 t;
varying vec2 p;
void main() {
	vec2 q = p - c;
	vec2 w = vec2(dot(q, a), dot(q, vec2(-a.y, a.x)));
	float d = (m > 0.5 ? abs(w.y) / u.y : length(w / u)) - 1.0;
	vec2 e = o * clamp(d * y + z, 0.0, 1.0);
	vec4 sum = vec4(0.0);
	for (int i = -4; i <= 4; i++) {
		sum += (5.0 - abs(float(i))) * texture2D(s, t + e * float(i));
	}
	gl_FragColor = sum / 25.0;
}
