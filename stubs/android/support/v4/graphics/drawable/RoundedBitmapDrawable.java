// Stand-in for the support library's android.support.v4.graphics.drawable.RoundedBitmapDrawable:
// draws a bitmap stretched over its bounds with rounded corners; setCornerRadius sets the radius,
// which drawing limits to half the shorter side, so a huge radius on square bounds gives a circle.
package android.support.v4.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;

public class RoundedBitmapDrawable extends android.graphics.drawable.Drawable {
	final Bitmap bitmap;
	/**
	 * Anti-aliasing is on from the start here; the library's drawable leaves it off until
	 * setAntiAlias(true).
	 */
	final Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	final int width, height;
	float radius;

	RoundedBitmapDrawable (Resources res, Bitmap bitmap) {
		this.bitmap = bitmap;
		paint.setShader (new BitmapShader (bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		width = bitmap.getScaledWidth (res.getDisplayMetrics ());
		height = bitmap.getScaledHeight (res.getDisplayMetrics ());
	}

	public void setCornerRadius (float radius) {
		this.radius = radius;
		invalidateSelf ();
	}

	@Override
	public void draw (Canvas canvas) {
		RectF bounds = new RectF (getBounds ());
		Matrix matrix = new Matrix ();
		matrix.setRectToRect (new RectF (0, 0, bitmap.getWidth (), bitmap.getHeight ()), bounds, Matrix.ScaleToFit.FILL);
		paint.getShader ().setLocalMatrix (matrix);
		float r = Math.min (radius, Math.min (bounds.width (), bounds.height ()) / 2);
		canvas.drawRoundRect (bounds, r, r, paint);
	}

	@Override
	public int getIntrinsicWidth () {
		return width;
	}

	@Override
	public int getIntrinsicHeight () {
		return height;
	}

	@Override
	public void setAlpha (int alpha) {
		paint.setAlpha (alpha);
		invalidateSelf ();
	}

	@Override
	public void setColorFilter (ColorFilter filter) {
		paint.setColorFilter (filter);
		invalidateSelf ();
	}

	@Override
	public int getOpacity () {
		return PixelFormat.TRANSLUCENT;
	}
}
