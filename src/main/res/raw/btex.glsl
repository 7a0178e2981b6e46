// Full-screen quad; p is the picture position: origin at the centre, y down, one unit = the
// picture height (k = width / height).
attribute vec2 pos;
uniform float k;
varying vec2 t;
varying vec2 p;
void main() {
	t = pos * 0.5 + 0.5;
	p = vec2(pos.x * 0.5 * k, -pos.y * 0.5);
	gl_Position = vec4(pos, 0.0, 1.0);
}
