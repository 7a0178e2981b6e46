// Full-screen quad with t flipped vertically, so an image stored top row first is drawn upright.
attribute vec2 pos;
varying vec2 t;
void main() {
	t = vec2(pos.x, -pos.y) * 0.5 + 0.5;
	gl_Position = vec4(pos, 0.0, 1.0);
}
