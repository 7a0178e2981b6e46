/*
 * One test checks that GalleryDatabase rows keep their ids through a delete and re-insert. A photo
 * row and a video row are seeded through GalleryTest.seed. queryAll returns them in seeding order,
 * with the id in column 0 and the unfiltered file name in column 4, which is empty for the video.
 * The video thumbnail is 256 pixels wide and blue. The photo is then deleted, and inserting its
 * saved JSON with its old id restores the same entry, a red thumbnail and its first place in the
 * query.
 */
package camera.tiltshift;

import static camera.tiltshift.GalleryTest.seed;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryDatabaseTest {
    @Test
    public void photoAndVideoRowsAreReadDeletedAndPutBackUnderTheirId() throws Exception {
        GalleryDatabase db = GalleryDatabase.getInstance(RuntimeEnvironment.getApplication());
        long photo = seed(false, Color.RED).getLong("id"), video = seed(true, Color.BLUE).getLong("id");
        Cursor rows = db.queryAll();
        assertTrue(rows.moveToFirst());
        assertEquals(photo, rows.getLong(0));
        assertTrue(rows.getString(4).endsWith("-u.jpg"));
        assertTrue(rows.moveToNext());
        assertEquals(video, rows.getLong(0));
        assertEquals("", rows.getString(4));
        rows.close();
        Bitmap thumb = db.getThumbnail(video);
        assertEquals(256, thumb.getWidth());
        assertTrue(Color.blue(thumb.getPixel(128, 96)) > 200);

        JSONObject saved = db.getEntry(photo);
        db.delete(photo);
        // After delete, getEntry returns an empty JSON object rather than null, and getThumbnail
        // returns null.
        assertEquals(0, db.getEntry(photo).length());
        assertNull(db.getThumbnail(photo));
        assertEquals(1, db.queryAll().getCount());

        // The entry goes back in under its old id, so it sorts ahead of the video again.
        db.insert(saved, photo);
        assertEquals(saved.toString(), db.getEntry(photo).toString());
        assertTrue(Color.red(db.getThumbnail(photo).getPixel(10, 10)) > 200);
        rows = db.queryAll();
        assertTrue(rows.moveToFirst());
        assertEquals(photo, rows.getLong(0));
        assertEquals(2, rows.getCount());
    }
}
