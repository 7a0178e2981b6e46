// Averages four taps half a step o around each pixel (a box prefilter before downscaling).
precision mediump float;
uniform sampler2D s;
uniform vec2 o;
varying vec2 t;
void main() {
	vec2 h = o * 0.5;
	gl_FragColor = 0.25 * (texture2D(s, t - h) + texture2D(s, t + h)
		+ texture2D(s, t + vec2(h.x, -h.y)) + texture2D(s, t + vec2(-h.x, h.y)));
}
