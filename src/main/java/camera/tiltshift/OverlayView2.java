package camera.tiltshift;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows and sets the sharp region over the CameraView. Coordinates are in picture units: origin at
 * the picture's centre, y down, one unit is the picture's height, angle in radians (positive turns
 * clockwise). Mode 0 is an ellipse with half-axes sizeU, sizeV; mode 1 a band of half-width sizeV.
 */

public class OverlayView2 extends View {
    public double centerX = 0;
    public double centerY = 0;
    public double angle = 0;
    public double sizeU = 0.4;
    public double sizeV = 0.25;
    public int mode = 1;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The picture's rectangle on screen, updated by updatePicture. */
    float left, top, width, height;

    float lastX0, lastY0, lastX1, lastY1;
    int lastCount;

    public OverlayView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AppUtils.dpToPx(context, 1.5f));
        paint.setColor(0xCCFFFFFF);
    }

    CameraView findCameraView() {
        View view = getRootView().findViewById(R.id.cameraView);
        return view instanceof CameraView ? (CameraView) view : null;
    }

    /** The CameraView's letterboxed viewport, or the whole view before its first frame. */
    void updatePicture() {
        CameraView cameraView = findCameraView();
        left = 0;
        top = 0;
        width = cameraView != null ? cameraView.getWidth() : getWidth();
        height = cameraView != null ? cameraView.getHeight() : getHeight();
        if (cameraView != null && cameraView.viewportWidth > 0) {
            // The GL viewport counts y from the bottom edge.
            left = cameraView.viewportX;
            top = cameraView.getHeight() - cameraView.viewportY - cameraView.viewportHeight;
            width = cameraView.viewportWidth;
            height = cameraView.viewportHeight;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updatePicture();
        float h = height;
        canvas.save();
        canvas.clipRect(left, top, left + width, top + height);
        canvas.translate(left + width * 0.5f + (float) centerX * h, top + height * 0.5f + (float) centerY * h);
        canvas.rotate((float) Math.toDegrees(angle));
        float u = (float) sizeU * h;
        float v = (float) sizeV * h;
        if (mode == 0) {
            canvas.drawOval(new RectF(-u, -v, u, v), paint);
        } else {
            // Long enough to cross the picture at any angle and centre.
            float l = (width + height) * 4;
            canvas.drawLine(-l, -v, l, -v, paint);
            canvas.drawLine(-l, v, l, v, paint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        updatePicture();
        int action = event.getActionMasked();
        int count = Math.min(2, event.getPointerCount());
        float x0 = event.getX(0), y0 = event.getY(0);
        float x1 = count > 1 ? event.getX(1) : x0, y1 = count > 1 ? event.getY(1) : y0;
        // A change in the number of fingers starts a new gesture, so the region does not jump.
        if (action == MotionEvent.ACTION_MOVE && count == lastCount && height > 0) {
            if (count == 1) {
                centerX += (x0 - lastX0) / height;
                centerY += (y0 - lastY0) / height;
            } else {
                double oldSpan = Math.hypot(lastX1 - lastX0, lastY1 - lastY0);
                double newSpan = Math.hypot(x1 - x0, y1 - y0);
                double oldAngle = Math.atan2(lastY1 - lastY0, lastX1 - lastX0);
                double newAngle = Math.atan2(y1 - y0, x1 - x0);
                double turn = Math.IEEEremainder(newAngle - oldAngle, 2 * Math.PI);
                angle = Math.IEEEremainder(angle + turn, 2 * Math.PI);
                if (oldSpan > 0 && newSpan > 0) {
                    double scale = newSpan / oldSpan;
                    if (mode == 0) {
                        // The pinch stretches the ellipse along the fingers' direction.
                        double along = Math.cos(newAngle - angle);
                        sizeU = clamp(sizeU * Math.pow(scale, along * along));
                        sizeV = clamp(sizeV * Math.pow(scale, 1 - along * along));
                    } else {
                        sizeV = clamp(sizeV * scale);
                    }
                }
            }
            invalidate();
            CameraView cameraView = findCameraView();
            if (cameraView != null) {
                cameraView.requestRender();
            }
        }
        boolean ends = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL;
        lastCount = ends ? 0 : count;
        lastX0 = x0;
        lastY0 = y0;
        lastX1 = x1;
        lastY1 = y1;
        return true;
    }

    static double clamp(double size) {
        return Math.max(0.02, Math.min(4, size));
    }
}
