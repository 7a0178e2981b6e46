package camera.tiltshift;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** The app's one gallery database: a row per saved photo or video. */

public class GalleryDatabase extends SQLiteOpenHelper {
    static GalleryDatabase instance;
    Context context;

    GalleryDatabase(Context context) {
        super(context, "gallery.db", null, 1);
        this.context = context;
    }

    /** One instance per application context. */
    public static synchronized GalleryDatabase getInstance(Context context) {
        context = context.getApplicationContext();
        if (instance == null || instance.context != context) {
            if (instance != null) {
                instance.close();
            }
            instance = new GalleryDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE gallery (id INTEGER PRIMARY KEY, metadata TEXT, imagefile TEXT, filteredfile TEXT, "
                + "unfilteredfile TEXT, width INTEGER, height INTEGER, thumbnail BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds a photo; its thumbnail is made from the bitmap. Returns the new id. */
    public long addPhoto(JSONObject metadata, Bitmap bitmap) {
        return put(metadata, bitmap, -1);
    }

    /** Adds a video; its thumbnail is made from its private filtered file. Returns the new id. */
    public long addVideo(JSONObject metadata) {
        return put(metadata, null, -1);
    }

    /** Puts a row back under its old id (Undo). */
    public void insert(JSONObject metadata, long id) {
        put(metadata, null, id);
    }

    long put(JSONObject metadata, Bitmap bitmap, long id) {
        if (bitmap == null) {
            // Decoded at a reduced size, since only a small thumbnail is kept.
            String path = context.getFileStreamPath(metadata.optString("filteredfile")).toString();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 512);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        ContentValues values = new ContentValues();
        if (id >= 0) {
            values.put("id", id);
        }
        values.put("metadata", metadata.toString());
        values.put("imagefile", metadata.optString("imagefile"));
        values.put("filteredfile", metadata.optString("filteredfile"));
        values.put("unfilteredfile", metadata.optString("unfilteredfile"));
        values.put("width", metadata.optInt("width"));
        values.put("height", metadata.optInt("height"));
        if (bitmap != null) {
            // About 256 px on the longer side, aspect kept.
            float scale = 256f / Math.max(bitmap.getWidth(), bitmap.getHeight());
            Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
            values.put("thumbnail", out.toByteArray());
        }
        return getWritableDatabase().insert("gallery", null, values);
    }

    public void delete(long id) {
        getWritableDatabase().delete("gallery", "id = ?", new String[] {Long.toString(id)});
    }

    /** All rows, oldest first, without the thumbnail (see getThumbnail). */
    public Cursor queryAll() {
        return getReadableDatabase().query("gallery", new String[] {"id", "metadata", "imagefile", "filteredfile",
                "unfilteredfile", "width", "height"}, null, null, null, null, "id");
    }

    /** The row's metadata, or an empty object when there is no such row. */
    public JSONObject getEntry(long id) {
        Cursor cursor = getReadableDatabase().query("gallery", new String[] {"metadata"}, "id = ?",
                new String[] {Long.toString(id)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new JSONObject(cursor.getString(0));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } finally {
            cursor.close();
        }
        return new JSONObject();
    }

    /** The row's thumbnail, or null. */
    public Bitmap getThumbnail(long id) {
        Cursor cursor = getReadableDatabase().query("gallery", new String[] {"thumbnail"}, "id = ?",
                new String[] {Long.toString(id)}, null, null, null);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                byte[] bytes = cursor.getBlob(0);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } finally {
            cursor.close();
        }
        return null;
    }
}
