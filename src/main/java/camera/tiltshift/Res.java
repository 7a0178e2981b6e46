/*
 * Reads a raw resource fully into memory and decodes it as one UTF-8 string.
 */
package camera.tiltshift;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Resource helpers. */

public class Res {
    /** The text of a raw resource. */
    public static String getRaw(Context context, int id) {
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            AppUtils.copyStream(in, out);
            return out.toString("UTF-8");
        } catch (IOException ex) {
            // A failed read becomes an unchecked exception, so callers need no try block.
            throw new RuntimeException(ex);
        }
    }
}
