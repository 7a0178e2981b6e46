package camera.tiltshift;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class CameraView extends GLSurfaceView implements GLSurfaceView.Renderer {
	public interface OnPhotoListener {
		void onPhoto(Bitmap b);
	}
	OnPhotoListener photoListener;
	public interface CaptureCallback {
		void onRenderBegin();
		void onCaptured(Bitmap full, Bitmap thumbnail);
		void onShutter();
	}
	public interface RecordingCallback {
		void onStarted();
		void onFinished(File file);
		void onError(String message);
	}
	public interface StopCallback {
		void onStopping();
		void onStopped();
	}

	/**
	 * Filter settings, read on every frame. Blur grows from the sharp region's edge to full over
	 * filterRange (in region sizes), scaled by intensity and shifted by bias; filterRadius is the
	 * full blur radius in picture heights. vignette (-1..1) darkens (positive) or lightens the
	 * corners. colorMatrix is a column-major colour transform, swapped in whole.
	 */
	public float bias = -0.1f, filterRadius = 0.125f, filterRange = 0.5f, intensity = 1, vignette;
	public volatile float[] colorMatrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
	/** 0 ellipse, 1 band. */
	volatile int filterMode = 1;
	OverlayView2 overlay;

	// Requests set by the UI thread and picked up by onDrawFrame.
	volatile CaptureCallback pictureCallback;
	volatile CaptureCallback captureCallback;
	volatile Bitmap pictureSource;
	volatile Runnable holdCallback;
	volatile StopCallback stopCallback;

	/** Camera.open(cameraId), or Camera.open() (the first back camera) when negative. */
	int cameraId = -1;
	/** Clockwise turn of camera frames for the display, and the user's turn of saved pictures. */
	volatile int displayOrientation, outputRotation;
	volatile boolean recordMode;
	volatile int videoSpeed = 1;
	Camera.Size videoSize;

	volatile MediaRecorder recorder;
	RecordingCallback recordingCallback;
	File recordFile;
	EGLSurface encoderSurface;
	int recordWidth, recordHeight, recordFrames;
	long recordStart;
	static final int[] EGL_ATTRIBS = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
			EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
	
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
		// A recordable configuration, so the frames can also be drawn into the recorder's surface.
		setEGLConfigChooser(new EGLConfigChooser() {
			public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
				EGLConfig[] config = new EGLConfig[1];
				int[] n = new int[1];
				if (!egl.eglChooseConfig(display, EGL_ATTRIBS, config, 1, n) || n[0] == 0) {
					int[] a = EGL_ATTRIBS.clone();
					a[8] = EGL10.EGL_NONE;
					egl.eglChooseConfig(display, a, config, 1, n);
				}
				return config[0];
			}
		});
		setRenderer(this);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		requestRender();
		c = 0.8f;
	}

	//==========================================================================
	// Camera
	//==========================================================================


	public void takePhoto(OnPhotoListener l) {
		photoListener = l;
		requestRender();
	}

	public void setFilterMode(int mode) {
		filterMode = mode;
		requestRender();
	}

	boolean hasFrame() {
		return camera != null || bitmap != null || mediaPlayer != null;
	}

	public boolean isEditing() {
		return originalBitmap != null;
	}

	public boolean isReady() {
		return camera != null && (pictureCallback == null || pictureSource != null);
	}

	public boolean isPreviewing() {
		return camera != null && originalBitmap == null && mediaPlayer == null;
	}

	public boolean isBusy() {
		return pictureCallback != null || captureCallback != null || holdCallback != null;
	}

	public void resetToCamera() {
		setBitmap(null);
		createCamera();
	}

	public void releaseCamera() {
		destroyCamera();
	}

	/** Finishes a recording and stops video input. */
	public void pause() {
		endRecording();
		stopVideo();
	}

	/**
	 * Turns the camera frames upright (unmirrored, as in the JPEG) for the display's rotation and
	 * redraws at the view's size.
	 */
	public void updateLayout() {
		Camera.CameraInfo info = cameraInfo();
		int degrees = 90 * ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		displayOrientation = info == null ? 0 : (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ?
				info.orientation + degrees : info.orientation - degrees + 360) % 360;
		requestRender();
	}

	/** The info of the camera createCamera opens, or null when none is listed. */
	Camera.CameraInfo cameraInfo() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (i == cameraId || cameraId < 0 && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return info;
		}
		return null;
	}

	public int getCameraFacing() {
		Camera.CameraInfo info = cameraInfo();
		return info != null ? info.facing : Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	/** Switches to the first camera facing the other way, if there is one. */
	public void switchCamera() {
		int facing = getCameraFacing();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing != facing) {
				cameraId = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? -1 : i;
				if (camera != null) {
					destroyCamera();
					createCamera();
				}
				updateLayout();
				return;
			}
		}
	}

	Camera.Parameters parameters() {
		Camera cam = camera;
		return cam != null ? cam.getParameters() : null;
	}

	/** Sets p on the camera, restarting the preview when fitting its size to the output changes it. */
	void applyParameters(Camera.Parameters p) {
		Camera cam = camera;
		if (cam == null || p == null) return;
		try {
			Camera.Size old = p.getPreviewSize();
			fitPreview(p);
			boolean restart = !old.equals(p.getPreviewSize());
			if (restart) cam.stopPreview();
			cam.setParameters(p);
			if (restart) cam.startPreview();
		} catch (RuntimeException e) {
			Log.e(TAG, "setParameters", e);
		}
		requestRender();
	}

	/** Picks the largest preview size with the aspect of the picture (or, in record mode, video) size. */
	void fitPreview(Camera.Parameters p) {
		Camera.Size t = recordMode ? getVideoSize() : p.getPictureSize(), best = null;
		if (t == null) return;
		for (Camera.Size s : p.getSupportedPreviewSizes()) {
			if (Math.abs((float) s.width / s.height - (float) t.width / t.height) < 0.01f &&
					(best == null || s.width * s.height > best.width * best.height)) best = s;
		}
		if (best != null) p.setPreviewSize(best.width, best.height);
	}

	public boolean hasLight() {
		Camera.Parameters p = parameters();
		List<String> modes = p != null ? p.getSupportedFlashModes() : null;
		return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public boolean isLightOn() {
		Camera.Parameters p = parameters();
		return p != null && Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode());
	}

	public void setLightOn(boolean on) {
		Camera.Parameters p = parameters();
		if (p == null || !hasLight()) return;
		p.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		applyParameters(p);
	}

	/** f 0..1 over the camera's exposure compensation range. */
	public void setExposureCompensation(float f) {
		Camera.Parameters p = parameters();
		if (p == null) return;
		int min = p.getMinExposureCompensation(), max = p.getMaxExposureCompensation();
		if (max <= min) return;
		p.setExposureCompensation(Math.round(min + f * (max - min)));
		applyParameters(p);
	}

	/** The exposure compensation as 0..1, or -1 without a camera (or range). */
	public float getCurrentExposureCompensation() {
		Camera.Parameters p = parameters();
		if (p == null) return -1;
		int min = p.getMinExposureCompensation(), max = p.getMaxExposureCompensation();
		return max > min ? (p.getExposureCompensation() - min) / (float) (max - min) : -1;
	}

	public List<Camera.Size> getSupportedPictureSizes() {
		Camera.Parameters p = parameters();
		return p != null ? p.getSupportedPictureSizes() : null;
	}

	public Camera.Size getPictureSize() {
		Camera.Parameters p = parameters();
		return p != null ? p.getPictureSize() : null;
	}

	public void setPictureSize(Camera.Size size) {
		Camera.Parameters p = parameters();
		if (p == null) return;
		p.setPictureSize(size.width, size.height);
		applyParameters(p);
	}

	/** The camera's video sizes, or its preview sizes when it lists no separate ones. */
	public List<Camera.Size> getSupportedVideoSizes() {
		Camera.Parameters p = parameters();
		if (p == null) return null;
		List<Camera.Size> sizes = p.getSupportedVideoSizes();
		return sizes != null ? sizes : p.getSupportedPreviewSizes();
	}

	/** The chosen video size, by default the largest up to 1920x1080. */
	public Camera.Size getVideoSize() {
		List<Camera.Size> sizes = getSupportedVideoSizes();
		if (sizes == null) return null;
		if (sizes.contains(videoSize)) return videoSize;
		Camera.Size best = null;
		for (Camera.Size s : sizes) {
			if (s.width <= 1920 && s.height <= 1080 && (best == null || s.width * s.height > best.width * best.height)) best = s;
		}
		return best;
	}

	public void setVideoSize(Camera.Size size) {
		videoSize = size;
		if (recordMode) applyParameters(parameters());
	}

	public boolean isRecordMode() {
		return recordMode;
	}

	public void setRecordModeEnabled(boolean on) {
		recordMode = on;
		applyParameters(parameters());
	}

	public void toggleRecordMode() {
		setRecordModeEnabled(!recordMode);
	}

	public int getVideoSpeed() {
		return videoSpeed;
	}

	/** Time-lapse factor 1..32: one frame of every n is recorded, played at the normal rate. */
	public void setVideoSpeed(int n) {
		videoSpeed = Math.max(1, Math.min(32, n));
	}

	public boolean isRecording() {
		return recorder != null;
	}

	/**
	 * Takes a filtered picture: the image being edited at its size, or the camera's picture at the
	 * picture size, rendered by onDrawFrame. Returns false when nothing can be captured.
	 */
	public boolean takePicture(final CaptureCallback cb) {
		Camera cam = camera;
		if (isBusy() || originalBitmap == null && cam == null) return false;
		pictureSource = originalBitmap;
		pictureCallback = cb;
		if (originalBitmap != null) {
			requestRender();
			return true;
		}
		try {
			cam.takePicture(new Camera.ShutterCallback() {
				public void onShutter() {
					cb.onShutter();
				}
			}, null, new Camera.PictureCallback() {
				public void onPictureTaken(byte[] data, Camera c) {
					// The preview stops for a picture.
					try {
						c.startPreview();
					} catch (RuntimeException e) {
					}
					Bitmap b = data != null && data.length > 0 ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
					if (b != null && pictureCallback == cb) {
						pictureSource = rotated(b, displayOrientation);
						requestRender();
					} else {
						pictureCallback = null;
					}
				}
			});
		} catch (RuntimeException e) {
			pictureCallback = null;
			return false;
		}
		return true;
	}

	/** The current filtered frame at its own size, as both bitmaps. */
	public void capture(CaptureCallback cb) {
		if (hasFrame()) {
			captureCallback = cb;
			requestRender();
		}
	}

	/** Makes the current frame the image being edited: start runs now, held once it is held. */
	public void hold(Runnable start, Runnable held) {
		if (!hasFrame() || isBusy()) return;
		start.run();
		holdCallback = held;
		requestRender();
	}

	/** Turns the image being edited, or the camera's saved pictures, by 90 degrees clockwise. */
	public void rotate() {
		if (originalBitmap != null) {
			setBitmap(rotated(originalBitmap, 90));
		} else {
			outputRotation = (outputRotation + 90) % 360;
		}
	}

	static Bitmap rotated(Bitmap b, int degrees) {
		if (degrees == 0) return b;
		Matrix m = new Matrix();
		m.setRotate(degrees);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	}

	/** b, or a copy at most maxsize on its longest side. */
	static Bitmap scaled(Bitmap b) {
		long mx = Math.max(b.getWidth(), b.getHeight());
		return mx <= maxsize ? b : createScaledBitmap2(b, (int) (b.getWidth() * maxsize / mx), (int) (b.getHeight() * maxsize / mx), true);
	}

	public void openVideo(Uri uri) throws IOException {
		startVideo(uri);
		if (mediaPlayer == null) throw new IOException("Cannot play " + uri);
	}

	/**
	 * Records the filtered frames at the video size into an MP4 file: onStarted once the recorder
	 * runs, onError when it cannot start. onDrawFrame feeds it.
	 */
	public synchronized void startRecording(File file, RecordingCallback cb) {
		Camera.Size size = getVideoSize();
		if (size == null || recorder != null) {
			cb.onError(size == null ? "No camera" : "Already recording");
			return;
		}
		boolean turned = displayOrientation % 180 != 0;
		recordWidth = turned ? size.height : size.width;
		recordHeight = turned ? size.width : size.height;
		MediaRecorder r = new MediaRecorder();
		try {
			r.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			r.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			r.setVideoSize(recordWidth, recordHeight);
			r.setVideoFrameRate(30);
			r.setVideoEncodingBitRate(size.width * size.height * 6);
			r.setOrientationHint(outputRotation);
			r.setOutputFile(file.getPath());
			r.prepare();
			r.start();
		} catch (Exception e) {
			r.release();
			cb.onError(e.getMessage());
			return;
		}
		recordFile = file;
		recordingCallback = cb;
		recordFrames = 0;
		recordStart = -1;
		recorder = r;
		cb.onStarted();
		requestRender();
	}

	/** onStopping now; the next frame ends the recording (onStopped, then onFinished). */
	public void stopRecording(StopCallback cb) {
		if (recorder == null) return;
		cb.onStopping();
		stopCallback = cb;
		requestRender();
	}

	/** Draws the filtered frame (framebufferB) into the recorder's surface, on the GL thread. */
	synchronized void recordFrame() {
		MediaRecorder r = recorder;
		if (r == null || recordFrames++ % videoSpeed != 0) return;
		android.opengl.EGLDisplay d = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
		android.opengl.EGLContext context = EGL14.eglGetCurrentContext();
		if (encoderSurface == null) {
			android.opengl.EGLConfig[] config = new android.opengl.EGLConfig[1];
			EGL14.eglChooseConfig(d, EGL_ATTRIBS, 0, config, 0, 1, new int[1], 0);
			encoderSurface = EGL14.eglCreateWindowSurface(d, config[0], r.getSurface(), new int[] {EGL14.EGL_NONE}, 0);
		}
		if (!EGL14.eglMakeCurrent(d, encoderSurface, encoderSurface, context)) return;
		Framebuffer.reset(recordWidth, recordHeight);
		shcopy.use();
		shcopy.tex("s", framebufferB.tex());
		quad.draw();
		// Kept frames are spaced as at the normal rate, so a time-lapse plays videoSpeed times faster.
		long t = System.nanoTime();
		if (recordStart < 0) recordStart = t;
		EGLExt.eglPresentationTimeANDROID(d, encoderSurface, recordStart + (t - recordStart) / videoSpeed);
		EGL14.eglSwapBuffers(d, encoderSurface);
		EGL14.eglMakeCurrent(d, draw, read, context);
	}

	/** Ends a recording: the StopCallback's onStopped, then onFinished(file), or onError. */
	void endRecording() {
		MediaRecorder r;
		synchronized (this) {
			r = recorder;
			if (r == null) return;
			recorder = null;
			if (encoderSurface != null) EGL14.eglDestroySurface(EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY), encoderSurface);
			encoderSurface = null;
		}
		String error = null;
		try {
			r.stop();
		} catch (RuntimeException e) {
			// Thrown when no frame was recorded; the file is then unusable.
			error = "Recording failed";
			recordFile.delete();
		}
		r.release();
		StopCallback sc = stopCallback;
		stopCallback = null;
		if (sc != null) sc.onStopped();
		if (error == null) {
			recordingCallback.onFinished(recordFile);
		} else {
			recordingCallback.onError(error);
		}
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
		return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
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
		// The old parameters follow from the filter settings.
		r = filterRadius;
		y = intensity / filterRange;
		s = bias;
		shblur.use();
		shblur.set("y", y);
		shblur.set("z", s);
		// The sharp region: the overlay's, or the preset when there is no overlay.
		if (overlay == null) overlay = (OverlayView2) getRootView().findViewById(R.id.overlayView);
		OverlayView2 o = overlay;
		double a = o != null ? o.angle : 0;
		shblur.set("c", o != null ? o.centerX : 0, o != null ? o.centerY : 0);
		shblur.set("a", Math.cos(a), Math.sin(a));
		shblur.set("u", o != null ? o.sizeU : 0.4, o != null ? o.sizeV : 0.25);
		shblur.set("m", filterMode);
		shblur.set("k", (double) width / height);

		// Scaling by height/width makes the horizontal step cover the same pixel distance as the
		// vertical one. For a 1280x720 image, dx*1280 and dy*720 both equal r/8*720. Each axis
		// gets a fine step (/8), then a full step, and the sequence runs twice. The result always
		// ends in framebufferA.
		float stepX = r / 8 / width * height;
		float stepY = r / 8;
		blurPass(framebufferA, framebufferB, stepX/8, 0);
		blurPass(framebufferB, framebufferA, stepX/1, 0);
		blurPass(framebufferA, framebufferB, 0, stepY/8);
		blurPass(framebufferB, framebufferA, 0, stepY/1);

		blurPass(framebufferA, framebufferB, stepX/8, 0);
		blurPass(framebufferB, framebufferA, stepX/1, 0);
		blurPass(framebufferA, framebufferB, 0, stepY/8);
		blurPass(framebufferB, framebufferA, 0, stepY/1);
	}

	@Override
	public void onDrawFrame(GL10 _gl) {
		if (stopCallback != null) endRecording();

		glClear(GL_COLOR_BUFFER_BIT);
		glDisable(GL_DEPTH_TEST);
		glDisable(GL_CULL_FACE);
		glDisable(GL_BLEND);

		glEnableVertexAttribArray(0);

		// The field is read once, so the whole frame uses one bitmap even if setBitmap replaces it
		// meanwhile.
		Bitmap b = bitmap;
		// A picture being taken is this frame's source.
		CaptureCallback pc = pictureCallback;
		Bitmap p = pc != null ? pictureSource : null;
		if (p != null) {
			b = p;
			pc.onRenderBegin();
		}
		if(b != null) {
			width = b.getWidth();
			height = b.getHeight();
			if(doloadbitmap) {
				// Cleared before the upload reads the bitmap, so a setBitmap meanwhile is uploaded
				// next frame.
				doloadbitmap = false;
				loadbitmap();
			}
			if (b != bitmap) {
				glBindTexture(GL_TEXTURE_2D, bitmaptexture);
				GLUtils.texImage2D(GL_TEXTURE_2D, 0, b, 0);
				// The displayed bitmap is uploaded again on the next frame.
				doloadbitmap = true;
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
				shconv.set("r", 1, 0);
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
			int turn = displayOrientation;
			if (turn % 180 != 0) {
				width = cameraSize.height;
				height = cameraSize.width;
			}
			framebufferA.bind(width, height);
			shconv.use();
			shconv.tex("s", cameraTexture, 0, GL_TEXTURE_EXTERNAL_OES);
			shconv.set("r", Math.cos(Math.toRadians(turn)), Math.sin(Math.toRadians(turn)));
			quad.draw();
			}
		}

		// hold: the unfiltered frame in framebufferA becomes the image being edited.
		Runnable held = holdCallback;
		if (held != null && p == null) {
			holdCallback = null;
			setBitmap(takeScreenshot(0, 0, width, height));
			post(new Runnable() {
				public void run() {
					if (originalBitmap != null) destroyCamera();
				}
			});
			held.run();
		}

		blur();

		framebufferB.bind(framebufferA.width, framebufferA.height);
		shfina.use();
		shfina.tex("s", framebufferA.tex());
		// With c = 0.8, saturation is 1 and colors pass unchanged. With saturation 0, every channel
		// becomes the same weighted luminance, since the weights sum to 1.
		float saturation = c * 1.25f;
		// saturation matrix built from luminance weights
		shfina.set("cx", (1f - saturation) * 0.3086f + saturation, (1f - saturation) * 0.3086f, (1f - saturation) * 0.3086f);
		shfina.set("cy", (1f - saturation) * 0.6094f, (1f - saturation) * 0.6094f + saturation, (1f - saturation) * 0.6094f);
		shfina.set("cz", (1f - saturation) * 0.082f, (1f - saturation) * 0.082f, (1f - saturation) * 0.082f + saturation);
		glUniformMatrix4fv(shfina.find("m"), 1, false, colorMatrix, 0);
		shfina.set("v", vignette);
		shfina.set("k", (double) width / height);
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

		// framebufferB still holds the filtered frame at its size.
		CaptureCallback cc = captureCallback;
		if (p != null) {
			Bitmap full = takeScreenshot(0, 0, width, height);
			Bitmap thumbnail = scaled(p);
			// The user's turn applies to camera pictures; an edited image is turned itself.
			int rotation = p == originalBitmap ? 0 : outputRotation;
			pictureSource = null;
			pictureCallback = null;
			pc.onCaptured(rotated(full, rotation), rotated(thumbnail, rotation));
			requestRender();
		} else if (cc != null) {
			captureCallback = null;
			cc.onRenderBegin();
			Bitmap full = takeScreenshot(0, 0, width, height);
			cc.onCaptured(full, full);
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

		recordFrame();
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
		return tt[0];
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
				if (cameraId < 0)
					camera = Camera.open();
				// switchCamera's choice, or the first camera where Camera.open() finds no back one.
				if (camera == null) camera = Camera.open(Math.max(cameraId, 0));
			} catch (final Throwable werror) {
				werror.printStackTrace();
				Activity a = (Activity)getContext();
				a.runOnUiThread(new Runnable(){
					public void run(){
						AlertDialog.Builder d = new AlertDialog.Builder(getContext());
						d.setTitle("Error");
						d.setMessage("Failed to connect to camera.\n" + werror.getClass().getName());
						d.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								createCamera();
							}
						});
						d.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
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

			fitPreview(params);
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
		// A picture whose JPEG has not come yet never will.
		if (pictureSource == null) pictureCallback = null;
		// Returns to on-demand drawing and renders once to show the current state.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		requestRender();
	}

	volatile boolean doloadbitmap = false;
	public Bitmap bitmap = null;
	public Bitmap originalBitmap = null;
	int bitmaptexture = -1;
	int cameraTexture;
	boolean bresize = true;

	public void setBitmap(Bitmap b) {
		stopVideo();
		// Keeps the unscaled original. The displayed copy has its longest side reduced to maxsize:
		// 4000x3000 becomes 1280x960. The long arithmetic keeps the product from overflowing int.
		// A null bitmap hands drawing back to the camera or video path.
		originalBitmap = b;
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
