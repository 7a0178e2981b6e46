package camera.tiltshift;

import static android.opengl.GLES20.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** The full-screen quad (-1..1) on vertex attribute 0, 'pos', that every pass draws. */
public class Quad {
	FloatBuffer vertices;

	public void init() {
		vertices = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertices.put(new float[] {-1, -1, 1, -1, -1, 1, 1, 1}).position(0);
	}

	/** Draws the quad with the shader in use; attribute 0 must be enabled. */
	public void draw() {
		glVertexAttribPointer(0, 2, GL_FLOAT, false, 0, vertices);
		glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
	}
}
