package camera.tiltshift;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;

import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraView extends GLSurfaceView implements GLSurfaceView.Renderer {
	public interface OnPhotoListener {
		void onPhoto(Bitmap b);
	}
	OnPhotoListener photoListener;
	
	/** Blur shader parameters, passed as uniforms "y" and "z". */
	public float y;
	public float s;
	/** Blur radius. */
	public float r;
	/** Color saturation factor. */
	public float c;

	/** Output image width. */
	int width;
	/** Output image height. */
	int height;

	public static long maxsize = 1280;

	Quad quad = new Quad();

	int viewportX;
	int viewportY;
	int viewportWidth;
	int viewportHeight;

	public boolean concurrencyMode = false;

	double lt = System.currentTimeMillis() * 0.001;

	Shader shconv;
	Shader shblur;
	Shader shfina;
	Shader shflip;
	Shader shcopy;
	Shader shline;
	Shader shprefilter;

	Camera camera;
	SurfaceTexture cameraSurface;
	MediaPlayer mediaPlayer;
	Surface mediaSurface;

	float sline = -1;

	Framebuffer framebufferA;
	Framebuffer framebufferB;

	boolean created = false;
	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		requestRender();
	}

	//==========================================================================
	// Camera
	//==========================================================================


	public void takePhoto(OnPhotoListener l) {
		photoListener = l;
		requestRender();
	}

	/** Reads the bound framebuffer into a bitmap. */
	static Bitmap takeScreenshot(int x, int y, int w, int h) {
		// Rows 0 to y+h are read from the bottom of the bound framebuffer, but only the first h
		// rows are converted.
		int[]b=new int[(y+h) * w];
		int[]bt=new int[w*h];
		IntBuffer ib=IntBuffer.wrap(b);
		ib.position(0);
		glReadPixels(x, 0, w, y + h, GL_RGBA, GL_UNSIGNED_BYTE, ib);
		 
		// Each int read back holds the bytes as 0xAABBGGRR. Swapping bits 0-7 and 16-23 gives
		// Android's 0xAARRGGBB. Rows are written bottom-up because the GL origin is the
		// bottom-left corner.
		for(int i=0, k=0;i<h;i++, k++){//remember, that OpenGL bitmap is incompatible with Android bitmap
			for(int j=0;j<w;j++){
				int pix=b [i*w+j];
				int pb=(pix>>16)&0xff;
				int pr=(pix<<16)&0x00ff0000;
				int pix1=(pix&0xff00ff00) | pr | pb;
				bt[(h-k-1)*w+j]=pix1;
			}
		}
		Bitmap sb = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
		return sb;
	}

	void blurPass(Framebuffer src, Framebuffer dst, float dx, float dy) {
		// Waits for the previous pass to finish before the next one samples its output.
		if(concurrencyMode){
			glFlush();
			glFinish();
		}
		dst.bind(width, height);
		shblur.tex("s", src.tex());
		shblur.set("o", dx, dy);
		quad.draw();
	}

	void blur() {
		shblur.use();
		shblur.set("y", y);
		shblur.set("z", s);

		// Scaling by height/width makes the horizontal step cover the same pixel distance as the
		// vertical one. For a 1280x720 image, dx*1280 and dy*720 both equal r/8*720. Each axis
		// gets a fine step (/8), then a full step, and the sequence runs twice. The result always
		// ends in framebufferA.
		float radius = r / 8 / width * height;
		float b2 = r / 8;
		blurPass(framebufferA, framebufferB, radius/8, 0);
		blurPass(framebufferB, framebufferA, radius/1, 0);
		blurPass(framebufferA, framebufferB, 0, b2/8);
		blurPass(framebufferB, framebufferA, 0, b2/1);

		blurPass(framebufferA, framebufferB, radius/8, 0);
		blurPass(framebufferB, framebufferA, radius/1, 0);
		blurPass(framebufferA, framebufferB, 0, b2/8);
		blurPass(framebufferB, framebufferA, 0, b2/1);
	}

	@Override
	public void onDrawFrame(GL10 _gl) {
		double t = System.currentTimeMillis() * 0.001;
		double d = t - lt;
		lt = t;

		glClear(GL_COLOR_BUFFER_BIT);
		glDisable(GL_DEPTH_TEST);
		glDisable(GL_CULL_FACE);
		glDisable(GL_BLEND);

		glEnableVertexAttribArray(0);

		// The field is read once, so the whole frame uses one bitmap even if setBitmap replaces it
		// meanwhile.
		Bitmap b = bitmap;
		if(b != null) {
			width = b.getWidth();
			height = b.getHeight();
			if(doloadbitmap) {
				loadbitmap();
				doloadbitmap = false;
			}
			framebufferA.bind(width, height);
			shflip.use();
			shflip.tex("s", bitmaptexture);
			quad.draw();

		}else{
			// stepVideo returns false when no video is playing, so the camera preview is drawn
			// instead.
			if(stepVideo()){
				framebufferA.bind(width, height);
				shconv.use();
				shconv.tex("s", cameraTexture, 0, GL_TEXTURE_EXTERNAL_OES);
				quad.draw();
		}else{
			if (camera == null || cameraSurface == null) {
				return;
			}
			Camera.Size cameraSize = null;
			try {
				camera.setPreviewTexture(cameraSurface);
				// Latches the newest preview frame into cameraTexture. On any exception cameraSize
				// stays null and the frame is skipped.
				cameraSurface.updateTexImage();
				cameraSize = camera.getParameters().getPreviewSize();
			} catch (Exception werror) {
			}
			if (camera == null || cameraSize == null || cameraSurface == null) {
				return;
			}
			width = cameraSize.width;
			height = cameraSize.height;
			framebufferA.bind(width, height);
			shconv.use();
			shconv.tex("s", cameraTexture, 0, GL_TEXTURE_EXTERNAL_OES);
			quad.draw();
			}
		}

		blur();

		framebufferB.bind(framebufferA.width, framebufferA.height);
		shfina.use();
		shfina.tex("s", framebufferA.tex());
		// With c = 0.8, s is 1 and colors pass unchanged. With s = 0, every channel becomes the
		// same weighted luminance, since the weights sum to 1.
		float s = c * 1.25f;
		// saturation matrix built from luminance weights
		shfina.set("cx", (1f - s) * 0.3086f + s, (1f - s) * 0.3086f, (1f - s) * 0.3086f);
		shfina.set("cy", (1f - s) * 0.6094f, (1f - s) * 0.6094f + s, (1f - s) * 0.6094f);
		shfina.set("cz", (1f - s) * 0.082f, (1f - s) * 0.082f, (1f - s) * 0.082f + s);
		quad.draw();

		// Cleared before the callback, so one takePhoto call yields one photo. framebufferB is
		// still bound here, so the capture is at image size, not view size.
		OnPhotoListener l = photoListener;
		photoListener = null;
		if (l != null) {
			Bitmap bmp = takeScreenshot(0, 0, width, height);
			l.onPhoto(bmp);
			// Recycled right after the callback, so a listener that keeps the image must copy it.
			bmp.recycle();
			requestRender();
		}

		Framebuffer.reset(getWidth(), getHeight());
		glClear(GL_COLOR_BUFFER_BIT);

		double daspect = (1.0 * width) / height;
		double vaspect = (1.0 * getWidth()) / getHeight();
		// The image is letterboxed with its aspect kept. A 1280x720 image in a 1080x1920 view gets
		// h = 607 and viewportY = 656.
		if (daspect > vaspect) {
			int h = getWidth() * height / width;
			viewportX = 0;
			viewportY = (getHeight() - h) / 2;
			viewportWidth = getWidth();
			viewportHeight = h;
		} else {
			int w = getHeight() * width / height;
			viewportX = (getWidth() - w) / 2;
			viewportY = 0;
			viewportWidth = w;
			viewportHeight = getHeight();
		}
		glViewport(viewportX, viewportY, viewportWidth, viewportHeight);

		shcopy.use();
		shcopy.tex("s", framebufferB.tex());
		quad.draw();
	}

	void lineInit() {
		// 2dp is converted to pixels once. A negative value means not yet computed.
		if (sline < 0) {
			sline = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		}
		shline.use();
		// The line width is passed as a fraction of the view height.
		shline.set("s", sline / getHeight());
	}

	void line(float y) {
		shline.set("y", y);
		quad.draw();
	}

	@Override
	public void onSurfaceChanged(GL10 _gl, int width, int height) {
	}
	
	int genTexture(){
		int[]tt = new int[1];
		glGenTextures(1, tt, 0);
		int t = tt[0];
		return t;
	}

	@Override
	public void onSurfaceCreated(GL10 _gl, EGLConfig config) {
		// These are created here because GL handles need a current context. Setting doloadbitmap
		// re-uploads any bitmap into the new texture.
		framebufferA = new Framebuffer();
		framebufferB = new Framebuffer();

		shconv = new Shader(getContext(), R.raw.flip, R.raw.conv);
		shblur = new Shader(getContext(), R.raw.btex, R.raw.blur);
		shfina = new Shader(getContext(), R.raw.quad, R.raw.fina);
		shflip = new Shader(getContext(), R.raw.flip, R.raw.copy);
		shcopy = new Shader(getContext(), R.raw.quad, R.raw.copy);
		shline = new Shader(getContext(), R.raw.line_vert, R.raw.line_frag);
		shprefilter = new Shader(getContext(), R.raw.prefilter_vert, R.raw.prefilter_frag);

		cameraTexture = genTexture();
		cameraSurface = new SurfaceTexture(cameraTexture);

		bitmaptexture = genTexture();
		created = true;
		doloadbitmap = true;

		quad.init();
	}

	public void createCamera() {
		// Does nothing while a video is playing.
		if(mediaPlayer!=null) return;
		stopVideo();
		Log.i("CameraView","createCamera");
		requestRender();
		if (camera == null) {
			try {
				camera = Camera.open();
			} catch (final Throwable werror) {
				werror.printStackTrace();
				Activity a = (Activity)getContext();
				a.runOnUiThread(new Runnable(){
					public void run(){
						AlertDialog.Builder d = new AlertDialog.Builder(getContext());
						d.setTitle("Error");
						d.setMessage("Failed to connect to camera.\n" + werror.getClass().getName());
						d.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface arg0, int arg1) {
								createCamera();
							}
						});
						d.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface arg0, int arg1) {
								// Rethrown on the UI thread, so Cancel ends the app.
								throw new RuntimeException(werror);
							}
						});
						d.create().show();
					}
				});
				return;
			}
			Camera.Parameters params = camera.getParameters();
			params.setRecordingHint(true);
			if(params.getSupportedFocusModes().contains("continuous-picture")) {
				params.setFocusMode("continuous-picture");
			}

			Camera.Size best = null;
			// Picks the preview size with the largest area.
			for(Camera.Size s : params.getSupportedPreviewSizes()){
				if(best == null || (s.width * s.height > best.width * best.height)){
					best = s;
				}
			}
			if(best != null){
				Log.i("Size", best.width +" "+best.height);
				params.setPreviewSize(best.width, best.height);
			}
			params.setAutoWhiteBalanceLock(false);
			if(params.getSupportedWhiteBalance().contains("auto")) {
				params.setWhiteBalance("auto");
			}

			camera.setParameters(params);
			camera.startPreview();
			// Draws every frame while the preview runs.
			setRenderMode(RENDERMODE_CONTINUOUSLY);
		}
	}
	void destroyCamera(){
		Log.i("CameraView","destroyCamera");
		if (camera != null) {
			camera.stopPreview();
			camera.release();
		}
		camera = null;
		// Returns to on-demand drawing and renders once to show the current state.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		requestRender();
	}

	boolean doloadbitmap = false;
	public Bitmap bitmap = null;
	public Bitmap bitmap0 = null;
	int bitmaptexture = -1;
	int cameraTexture;
	boolean bresize = true;

	public void setBitmap(Bitmap b) {
		stopVideo();
		// Keeps the unscaled original. The displayed copy has its longest side reduced to maxsize:
		// 4000x3000 becomes 1280x960. The long arithmetic keeps the product from overflowing int.
		// A null bitmap hands drawing back to the camera or video path.
		bitmap0 = b;
		if(b!=null && bresize && (b.getWidth() > maxsize || b.getHeight() > maxsize)){
			long mx = Math.max(b.getWidth(), b.getHeight());
			b = createScaledBitmap2(
				b,
				(int)(b.getWidth() * maxsize / mx),
				(int)(b.getHeight() * maxsize / mx),
				true
			);
		}
		bitmap = b;
		doloadbitmap = true;
		requestRender();
	}
	static Bitmap createScaledBitmap2(Bitmap src, int dstWidth, int dstHeight, boolean filter){
		Log.i("createScaledBitmap2",dstWidth+" "+dstHeight);
		Matrix m = new Matrix();

		m.setScale(
			(float)dstWidth / (float)src.getWidth(),
			(float)dstHeight / (float)src.getHeight());

		Bitmap result = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		Paint paint = new Paint();
		paint.setFilterBitmap(filter);
		canvas.drawBitmap(src, m, paint);

		return result;
	}

	void loadbitmap(){
		final Bitmap b = bitmap;
		if (b == null) return;
		// The upload is skipped until the GL objects exist.
		if (!created) return;
		glBindTexture(GL_TEXTURE_2D, bitmaptexture);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL_TEXTURE_2D, 0, b, 0);
		doloadbitmap = false;
	}

	public synchronized void startVideo(Uri uri) throws IOException {
		destroyCamera();
		stopVideo();
		setBitmap(null);
		mediaPlayer = MediaPlayer.create(getContext(), uri);

		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}
	public synchronized void stopVideo(){
		if(mediaPlayer!=null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(mediaSurface!=null){
			mediaSurface.release();
			mediaSurface = null;
		}
	}
	private synchronized boolean stepVideo(){
		if(mediaPlayer==null) return false;
		if(mediaSurface == null) {
			// The surface is attached on the GL thread on the first frame, because cameraSurface
			// only exists after onSurfaceCreated.
			mediaSurface = new Surface(cameraSurface);
			mediaPlayer.setSurface(mediaSurface);
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
		}
		cameraSurface.updateTexImage();

		// Video always renders at a fixed 640x360.
		width = 640;
		height = 360;
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		return true;
	}
	final String TAG = "CameraView";
}
