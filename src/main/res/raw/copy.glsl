precision mediump float;
uniform sampler2D s;
varying vec2 t;
void main() {
	gl_FragColor = texture2D(s, t);
}
