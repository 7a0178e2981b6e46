package camera.tiltshift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Static helpers and switches shared by the screens. */

public class AppUtils {
    /** In debug or testing builds the gallery decodes its pages synchronously. */
    public static boolean debug = false;
    public static boolean testing = false;
    /** Shows the photo bar even while an image is edited. */
    public static boolean alwaysShowPhotoBar = false;
    /** The open button picks a video instead of an image. */
    public static boolean videoInput = false;
    /** Hides the status and navigation bars on the camera screen. */
    public static boolean immersiveMode = true;

    static final String TAG = makeTag("AppUtils");

    /** A log tag for a class name, kept within the 23 characters older Android versions allow. */
    public static String makeTag(String name) {
        String tag = "TiltShift." + name;
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    /** True when granted; otherwise shows a dialog that asks for it and returns false. */
    public static boolean checkPermission(final Activity activity, final String permission, final String title,
                                          final String message) {
        if (Build.VERSION.SDK_INT < 23 || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // May be called from a capture thread, so the dialog is shown on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.requestPermissions(new String[] {permission}, 0);
                            }
                        }).show();
            }
        });
        return false;
    }

    /** Asks for those of the permissions that are not granted yet. */
    public static void requestPermissions(Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), 0);
        }
    }

    /** True on a large screen (smallest width at least 600dp), where the share sheet may stay landscape. */
    public static boolean keepsOrientation(Activity activity) {
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }

    /** Writes the bitmap as a JPEG and makes it known to the media store; true on success. */
    public static boolean saveBitmapToFile(Context context, File file, Bitmap bitmap) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 98, out)) {
                return false;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        updateMediaStore(context, file);
        return true;
    }

    /** Tells the media store that the file was added, changed or deleted. */
    public static void updateMediaStore(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[] {file.toString()}, null, null);
    }

    /** The file path behind a file:// or media content:// Uri, or null. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /** Opens the share sheet for an image file. */
    public static void shareFile(Activity activity, File file) {
        sendFile(activity, file.toString(), "image/jpeg");
    }

    /** Shares the gallery item with that id: its image, or its video for a video item. */
    public static void share(Context context, long id) {
        JSONObject entry = GalleryDatabase.getInstance(context).getEntry(id);
        if ("video".equals(entry.optString("type"))) {
            sendFile(context, entry.optString("videofile"), "video/mp4");
        } else {
            prepareForViewing(context, id);
            sendFile(context, entry.optString("imagefile"), "image/jpeg");
        }
    }

    static void sendFile(Context context, String path, String type) {
        // A file:// Uri is allowed up to target SDK 23.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(type)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        context.startActivity(Intent.createChooser(intent, "Share"));
    }

    /** Makes sure the item's public image exists (copied back from its private filtered file) and is known to the media store. */
    public static void prepareForViewing(Context context, long id) {
        JSONObject entry = GalleryDatabase.getInstance(context).getEntry(id);
        String path = entry.optString("imagefile");
        if ("".equals(path)) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            try (InputStream in = new FileInputStream(context.getFileStreamPath(entry.optString("filteredfile")));
                 OutputStream out = new FileOutputStream(file)) {
                copyStream(in, out);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        updateMediaStore(context, file);
    }

    /** Opens the app's page in the store. */
    public static void rateApp(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException ex) {
            Toaster.show(context, "No app store found.");
        }
    }

    /** a + (b - a) * t, as GLSL's mix. */
    public static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    public static float sqrt(float x) {
        return (float) Math.sqrt(x);
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
