// A horizontal line across the view: y its centre and s its width, as fractions of the view
// height from the bottom.
attribute vec2 pos;
uniform float y;
uniform float s;
void main() {
	gl_Position = vec4(pos.x, (y + pos.y * s * 0.5) * 2.0 - 1.0, 0.0, 1.0);
}
