package camera.tiltshift;

import static android.opengl.GLES20.*;

public class Framebuffer {
	/** OpenGl Texture handle.  */
	int[]tex=new int[1];
	/** OpenGl FrameBufferObject handle.  */
	int[]fbo=new int[1];
	/** texture width in pixels. */
	int width=0;
	/** texture height in pixels. */
	int height=0;
	/**
	 * Must run with a current GL context.
	 */
	public Framebuffer() {
		glGenTextures(1, tex, 0);
		glGenFramebuffers(1, fbo, 0);
	}
	/** query texture object. */
	public int tex(){ return tex[0]; }
	/** bind FBO and texture(sized w*h), set glViewport(w*h). */
	public void bind(int w, int h) {
		glBindFramebuffer(GL_FRAMEBUFFER, fbo[0]);
		// Storage is reallocated and reattached only when the size changes. Contents are cleared
		// on every bind.
		if(w != width || h != height){
			glActiveTexture(GL_TEXTURE0);
			glBindTexture(GL_TEXTURE_2D, tex[0]);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
			glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
			glBindTexture(GL_TEXTURE_2D, 0);
			glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, tex[0], 0);
			width=w;
			height=h;
		}
		glViewport(0, 0, w, h);
		glClear(GL_COLOR_BUFFER_BIT);
	}
	/** unbind FBO, set glViewport(w*h). */
	public static void reset(int w, int h) {
		// Framebuffer 0 is the window surface.
		glBindFramebuffer(GL_FRAMEBUFFER, 0);
		glViewport(0, 0, w, h);
		glClear(GL_COLOR_BUFFER_BIT);
	}
}
