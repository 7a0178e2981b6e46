/*
 * Stands in for Camera.takePicture when registered as a shadow, as Launch does: it fires the
 * shutter callback, then gives the JPEG callback a real JPEG of one flat colour at the picture
 * size of the real camera's parameters, encoded at quality 90; the raw callback is never called.
 */
package camera.tiltshift;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import java.io.ByteArrayOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera, whose takePicture delivers a real JPEG at the picture size. */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {
    @RealObject Camera real;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        Camera.Size size = real.getParameters().getPictureSize();
        Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 120, 200));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        if (jpeg != null) jpeg.onPictureTaken(bytes.toByteArray(), real);
    }
}
