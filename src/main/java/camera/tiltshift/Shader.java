package camera.tiltshift;

import android.content.Context;
import android.opengl.GLES20;

/** A convenient wrapper around an OpenGL ES 2 shader program. */

public class Shader {

	int program;
	
	/** Use this shader for rendering, until another is used. */
	public void use() {
	    GLES20.glUseProgram(program);
	}
	
	/** Find the numerical ID of a parameter by name. */
	public int find(String name) {
		// Names missing or unused in the program give -1, and uniform calls with -1 are silently
		// ignored.
		return GLES20.glGetUniformLocation(program, name);
	}
	
	/** Bind 'texture' to a texture parameter named 'name'. */
	// type is the OpenGL type: GL_TEXTURE_2D or GL_TEXTURE_CUBE_MAP
	public void tex(String name, int texture, int stage, int type) {
		// Stages 0 through 8 pass this check, and the same number is written to the sampler
		// uniform.
		if (stage > 8)
			throw new Error("Invalid texture stage");
		
		// Set active texture, clamp to edge and enable linear interpolation.
	    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + stage);
	    // The bind applies to the unit selected just above, so these two calls must keep this
	    // order.
	    GLES20.glBindTexture(type, texture);
	    GLES20.glTexParameteri(type, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
	    GLES20.glTexParameteri(type, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	    GLES20.glTexParameteri(type, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	    GLES20.glTexParameteri(type, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

	    // Get the location of the sampler uniform and set it.
	    GLES20.glUniform1i(find(name), stage);
	    
	}

	// bind texture to 2D texturing target
	public void tex(String name, int texture, int stage) {
		tex(name, texture, stage, GLES20.GL_TEXTURE_2D);
	}
	public void tex(String name, int texture) {
		tex(name, texture, 0);
	}
	
	/** Set a parameters's value. */
	public void set(String name, double x) {
		// Uniform calls write to the program currently in use, so call use() on this shader first.
		GLES20.glUniform1f(find(name), (float)x);
	}
	public void set(String name, double x, double y) {
		GLES20.glUniform2f(find(name), (float)x, (float)y);
	}
	public void set(String name, double x, double y, double z) {
		GLES20.glUniform3f(find(name), (float)x, (float)y, (float)z);
	}
	public void set(String name, double x, double y, double z, double w) {
		GLES20.glUniform4f(find(name), (float)x, (float)y, (float)z, (float)w);
	}
	
	/** Create a shader from a pair of resource numbers. */
	@SuppressWarnings("serial")
	public Shader(Context context, int vshaderid, int fshaderid) {

		// One slot reused for each compile and link status check.
		int[] status = new int[1];
		
		// compile vertex shader
	    int vshader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
	    GLES20.glShaderSource(vshader, Res.getRaw(context, vshaderid));
	    GLES20.glCompileShader(vshader);
	    GLES20.glGetShaderiv(vshader, GLES20.GL_COMPILE_STATUS, status, 0);
	    // Zero means failure; the info log carries the driver's messages.
	    if (status[0] == 0)
	    	throw new VertexShaderError(GLES20.glGetShaderInfoLog(vshader));

		// compile fragment shader
	    int fshader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
	    GLES20.glShaderSource(fshader, Res.getRaw(context, fshaderid));
	    GLES20.glCompileShader(fshader);
	    GLES20.glGetShaderiv(fshader, GLES20.GL_COMPILE_STATUS, status, 0);
	    if (status[0] == 0)
	    	throw new FragmentShaderError(GLES20.glGetShaderInfoLog(fshader));
    
		// create and link program
	    program = GLES20.glCreateProgram();
	    GLES20.glAttachShader(program, vshader);
	    GLES20.glAttachShader(program, fshader);
	    // Attribute locations are bound before linking, since bindings take effect only at link
	    // time.
	    GLES20.glBindAttribLocation(program, 0, "pos");
	    GLES20.glLinkProgram(program);
	    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
	    if (status[0] == 0)
	    	throw new LinkShaderError(GLES20.glGetProgramInfoLog(program));
	}
	

/* Exception classes */

	public class VertexShaderError extends Error {
		public VertexShaderError(String info) {
			super("Vertex shader compilation failed\n" + info);
		}
	}

	public class FragmentShaderError extends Error {
		public FragmentShaderError(String info) {
			super("Fragment shader compilation failed\n" + info);
		}
	}

	public class LinkShaderError extends Error {
		public LinkShaderError(String info) {
			super("Failed to link shader program\n" + info);
		}
	}

}
