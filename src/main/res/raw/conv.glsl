// Samples the camera or video frame; r = (cos, sin) turns it clockwise by the display orientation.
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES s;
uniform vec2 r;
varying vec2 t;
void main() {
	vec2 c = t - 0.5;
	gl_FragColor = texture2D(s, vec2(dot(c, r), dot(c, vec2(-r.y, r.x))) + 0.5);
}
