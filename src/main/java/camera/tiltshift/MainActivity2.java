/*
 * Runs a landscape camera and editing screen in which a tilt-shift overlay and color sliders drive
 * a CameraView that previews live, shows a loaded bitmap, takes photos or records video. onCreate
 * wires every control and then loadPrefs restores saved settings; updateUi is the single refresh
 * point, turning slider progress into CameraView parameters either fully (null) or for one source
 * view. Settings travel as one JSON object from buildSettingsJson to applySettings, serving
 * preferences, per-capture metadata, incoming intents and the reset buttons. Worker threads and
 * camera callbacks share a busy counter and an auto-hide deadline, and reach the UI through
 * runOnUiThread.
 */
package camera.tiltshift;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity2 extends android.support.v7.app.AppCompatActivity {
    static final String TAG = AppUtils.makeTag("MainActivity");

    /**
     * Lets showResolutionMenu hand the chosen size back to its caller; the photo and video
     * resolution spinners pass callbacks that set the matching CameraView size, after which the
     * menu runs a full updateUi.
     */
    interface SizeCallback {
        void onSizeSelected(Camera.Size size);
    }

    /**
     * Assigned in onCreate right after setContentView; the methods below dereference it without
     * null checks, so they rely on onCreate having run.
     */
    CameraView cameraView;

    /**
     * Public DCIM folder, resolved when the activity object is constructed; it is the default save
     * folder and the second place saveImageFile tries when writing to saveDir fails.
     */
    File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    /**
     * Current save folder. The close button and each picked image first reset it to dcimDir;
     * onActivityResult then points it at the picked image's own folder when that folder exists and
     * is writable, so edited copies land beside their source.
     */
    File saveDir = dcimDir;
    /**
     * Set by saveToFile to the file just written, or null when a write fails; the share handler
     * reads it straight after saveBitmap to know which file to share.
     */
    File lastSavedFile;
    /**
     * Base name of the picked source image without its extension, or null for camera shots;
     * saveImageFile puts it in front of "-Tilt-Shift-".
     */
    String filePrefix;

    /**
     * Fetched in onResume rather than onCreate, so capture callbacks that add photos or videos
     * depend on onResume having run first.
     */
    GalleryDatabase historyStore;

    /**
     * Preferences key for the flag recording that the camera instruction hint was dismissed.
     */
    final String instructionsKey = "instructionsgotten2";

    /**
     * Set true only on the UI thread once CameraView reports that recording started, and cleared
     * by finishRecording, the error callback, or updateUi when the camera is not recording;
     * updateUi uses it to choose the stop icon and the stronger red button background.
     */
    boolean recording;

    /**
     * canCapture reports true while this is set; onResume clears it.
     */
    boolean paused;

    /**
     * Loaded from preferences in onCreate and set on the first press on the camera overlay; while
     * false and not editing, updateUi shows the camera instruction.
     */
    boolean instructionsShown = false;

    Context context = this;

    /**
     * Epoch millisecond deadline for the auto-hide window, or -1 for none; canCapture reports true
     * while the clock is before it. Capture callbacks extend it on shutter and render start and
     * cancel it once a result arrives.
     */
    long autoHideAt = -1;
    /**
     * Set 200 ms into the future by each tryCapture call; canCapture reports true until then, so
     * calls closer than 200 ms apart get true without checking the camera.
     */
    long nextTryTime;

    /**
     * One shared runnable for requestUiUpdate, so posting a full refresh from any thread does not
     * allocate a new object each time.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateUi(null);
        }
    };
    
    /**
     * Moves the deadline 5000 ms past now; called at t=20000 it becomes 25000, replacing any
     * earlier deadline rather than adding to it.
     */
    void extendAutoHide() {
        autoHideAt = System.currentTimeMillis() + 5000;
    }

    void cancelAutoHide() {
        autoHideAt = -1;
    }

    /**
     * runOnUiThread runs the refresh at once when called on the UI thread and posts it otherwise,
     * which is how worker threads and camera callbacks here reach updateUi.
     */
    void requestUiUpdate() {
        runOnUiThread(updateRunnable);
    }

    /**
     * Stores the current settings JSON in this activity's private preferences under "cfg"; commit
     * writes synchronously, so the value is on disk before onPause or onDestroy returns.
     */
    void savePrefs() {
        JSONObject jsonObject = buildSettingsJson();
        String jsonString = jsonObject.toString();
        logDebug(jsonString);
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        prefs.edit().putString("cfg", jsonString).commit();
    }

    /**
     * On a first run "cfg" is absent, the empty string fails to parse, the exception is printed
     * and nothing is applied, so views keep their layout defaults. Stored values otherwise go
     * through applySettings, which leaves any missing key at its current value.
     */
    void loadPrefs() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        String jsonString = prefs.getString("cfg", "");
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        if (jsonObject != null) {
            applySettings(jsonObject);
        }
    }

    /**
     * Millisecond stamp used by the last saved image name; shared by saveImageFile calls to keep
     * names apart.
     */
    long lastTimestamp = 0;

    /**
     * Builds "[prefix-]Tilt-Shift-<ms>.jpg": if the clock still reads the previous stamp, say 5000
     * twice, the second save uses 5001. It writes into saveDir first, falls back to dcimDir under
     * the same name, and returns null when both writes fail.
     */
    File saveImageFile(Bitmap bitmap) {
        long timestamp = System.currentTimeMillis();
        while (timestamp == lastTimestamp) {
            timestamp++;
        }
        lastTimestamp = timestamp;

        String filename;
        if (filePrefix != null) {
            filename = filePrefix + "-Tilt-Shift-" +
                    timestamp + ".jpg";
        } else {
            filename = "Tilt-Shift-" +
                    timestamp + ".jpg";
        }
        File file = new File(saveDir, filename);
        // When saveDir is dcimDir the fallback tries the same path a second time.
        if (saveToFile(file, bitmap)) {
            return file;
        }
        // A failed first attempt left lastSavedFile null; a successful retry here sets it again
        // through saveToFile.
        file = new File(dcimDir, filename);
        if (saveToFile(file, bitmap)) {
            return file;
        }
        return null;
    }

    /**
     * Delegates to AppUtils.checkPermission with the dialog title and text to show; callers that
     * write files return early when this is false.
     */
    public boolean hasStoragePermission() {
        return AppUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "Permission Required", "Permission is required to save photos or videos.");
    }

    /**
     * Used by the share action: on success the written file is also left in lastSavedFile.
     */
    boolean saveBitmap(Bitmap bitmap) {
        File file = saveImageFile(bitmap);
        return file != null;
    }

    /**
     * The settings snapshot is taken before the capture starts, so the metadata records the
     * sliders and overlay as they were when the button was pressed, not when rendering finished.
     */
    void takePhoto() {
        if (!hasStoragePermission()) {
            return;
        }
        final JSONObject settings = buildSettingsJson();
        // takePicture reports whether the capture was accepted; the screen flash and auto-hide
        // extension happen only then.
        boolean ret = cameraView.takePicture(new CameraView.CaptureCallback() {
            @Override
            public void onRenderBegin() {
                logDebug("begin render");
                showProgress();
                extendAutoHide();
            }

            @Override
            public void onCaptured(final Bitmap fullBitmap, Bitmap thumbnail) {
                logDebug("photo a");
                beginBusy();
                try {
                    requestUiUpdate();
                    try {
                        cancelAutoHide();

                        // Taken from the full bitmap before saving so the snap animation shows the
                        // captured shot; showSnapAnimation thumbnails it again.
                        Bitmap snapBitmap = makeSnapThumb(fullBitmap);

                        logDebug("photo b");
                        // The one id names all three private files, and the metadata records each
                        // name so they can be found from it.
                        final String uuid = UUID.randomUUID().toString();
                        final String filteredName = uuid + "-f.jpg";
                        final String unfilteredName = uuid + "-u.jpg";
                        final String metaName = uuid + "-m.dat";
                        GalleryActivity.resetSavedPosition();

                        // Stays null unless the helper thread finishes writing; it is a
                        // one-element array because the anonymous thread can only capture
                        // effectively final locals.
                        final Boolean[] savedUnfiltered = new Boolean[1];
                        // Encodes the thumbnail at JPEG quality 98 while this thread goes on to
                        // save the full image below.
                        final Thread saveThread = new Thread() {
                            public void run() {
                                try {
                                    OutputStream outs = openFileOutput(unfilteredName, MODE_PRIVATE);
                                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 98, outs);
                                    outs.close();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                    return;
                                }
                                savedUnfiltered[0] = true;
                            };
                        };
                        saveThread.start();

                        // Public copy of the full image, named and placed by saveImageFile; null
                        // here means neither saveDir nor DCIM accepted it.
                        File fullFile = saveImageFile(fullBitmap);
                        if (fullFile == null) {
                            showSaveError();
                            return;
                        }
                        logDebug("photo c");

                        // Copies the saved file's bytes instead of compressing the bitmap again,
                        // so the private filtered image matches the public one exactly.
                        try {
                            try (OutputStream filteredOut = openFileOutput(filteredName, MODE_PRIVATE);
                                    InputStream in = new FileInputStream(fullFile)) {
                                AppUtils.copyStream(in, filteredOut);
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            showSaveError();
                            return;
                        }

                        // Waiting here ensures the thumbnail write has ended and, through join's
                        // memory ordering, makes the thread's write of savedUnfiltered visible to
                        // this thread. An interrupt is reported as a failed save.
                        try {
                            saveThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            showSaveError();
                            return;
                        }

                        // Null means the thumbnail write threw; the helper thread printed the
                        // exception and returned before setting the flag.
                        if (savedUnfiltered[0] == null) {
                            showSaveError();
                            return;
                        }
                        logDebug("photo e");

                        // imagefile holds the absolute public path, while the filtered, unfiltered
                        // and meta entries are private file names as used with openFileOutput;
                        // width and height are the full bitmap's pixel size.
                        try {
                            settings.put("uuid", uuid);
                            settings.put("metafile", metaName);
                            settings.put("imagefile", fullFile.toString());
                            settings.put("filteredfile", filteredName);
                            settings.put("unfilteredfile", unfilteredName);
                            settings.put("width", fullBitmap.getWidth());
                            settings.put("height", fullBitmap.getHeight());
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }

                        String metaStr = null;
                        try {
                            // Indented by four spaces; a failure here is reported like any other
                            // save error rather than thrown.
                            metaStr = settings.toString(4);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showSaveError();
                            return;
                        }
                        // The writer is closed before the stream; closing the writer flushes its
                        // buffered characters into metaOut.
                        try {
                            OutputStream metaOut = openFileOutput(metaName, MODE_PRIVATE);
                            OutputStreamWriter writer = new OutputStreamWriter(metaOut);
                            writer.write(metaStr);
                            writer.close();
                            metaOut.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            showSaveError();
                            return;
                        }
                        logDebug("photo f");

                        // Runs only after every file above was written, since each earlier failure
                        // returns before reaching it.
                        historyStore.addPhoto(settings, fullBitmap);

                        logDebug("photo g");
                        showSnapAnimation(snapBitmap);
                        logDebug("photo h");
                    } finally {
                        hideProgress();
                    }
                } finally {
                    endBusy();
                }
                // Skipped on the early-return paths; there the hideProgress in the inner finally
                // has already queued a full refresh.
                requestUiUpdate();
            }

            @Override
            public void onShutter() {
                logDebug("camera shutter");
                showProgress();
                extendAutoHide();
            }
        });
        if (ret) {
            extendAutoHide();
            flashScreen();
        }
    }

    /**
     * Acts only when the boolean edit extra is set and EXTRA_TEXT starts with '{'; that text is
     * parsed as a settings object, applied, and the tilt-shift tab selected. Malformed JSON is
     * printed and ignored, leaving the screen as it was.
     */
    void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("TiltShiftCameraEditTiltShiftPhoto", false)) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            logDebug("x Intent " + text);
            if (text != null) {
                if (text.length() > 0 && text.charAt(0) == '{') {
                    JSONObject settings = null;

                    try {
                        settings = new JSONObject(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (settings != null) {
                        applySettings(settings);
                        switchToTiltShiftTab();
                    }
                }
            }
        }
    }

    /**
     * ThumbnailUtils.extractThumbnail scales and center-crops to a 64 by 64 square, so non-square
     * shots lose their edges in the preview.
     */
    Bitmap makeSnapThumb(Bitmap bitmap) {
        logDebug("extractCircleSnap");

        return ThumbnailUtils.extractThumbnail(bitmap, 64, 64);
    }

    /**
     * Walks the view tree depth first and gives each SeekBar the same pair of listeners, all
     * sharing the single bubble view that shows the value being dragged; onCreate runs it once on
     * the root.
     */
    void setupSeekBars(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int z = 0; z < group.getChildCount(); z++) {
                View child = group.getChildAt(z);
                setupSeekBars(child);
            }
        }
        if (view instanceof SeekBar) {
            final TextView bubble = (TextView)findViewById(R.id.bubble);
            final SeekBar seekBar = (SeekBar) view;
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Fires for programmatic setProgress too, so applySettings and the reset
                    // buttons trigger a partial updateUi for each slider whose value changes; only
                    // user drags move the bubble.
                    updateUi(seekBar);
                    if (fromUser) {
                        positionBubble(seekBar, bubble);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The bubble appears on press and disappears on release or cancel; returning false
            // leaves the touch to the SeekBar itself so dragging still works.
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int act = event.getActionMasked();
                    switch (act) {
                        case MotionEvent.ACTION_DOWN:
                            bubble.setVisibility(View.VISIBLE);
                            positionBubble(seekBar,bubble);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            bubble.setVisibility(View.GONE);
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Lists the sizes under a disabled title row; each row is checked when its "W x H" text equals
     * the spinner's current label, which updateUi writes in that same format. The check is made
     * before the aspect suffix is appended to the title, otherwise no row would match.
     */
    void showResolutionMenu(View view, List<Camera.Size> sizes, String title, final SizeCallback callback) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenu().add(title).setEnabled(false);

        for (final Camera.Size size : sizes) {
            MenuItem item = popup.getMenu().add(size.width + " x " + size.height);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    callback.onSizeSelected(size);
                    updateUi(null);
                    return true;
                }
            });
            item.setCheckable(true);
            item.setChecked(((TextView)view).getText().equals(item.getTitle()));
            {
                int origHeight = size.height;
                int origWidth = size.width;

                String aspectStr = null;

                // Known ratios are tested by cross-multiplying: 1920x1080 gives 1080*16 = 17280 =
                // 1920*9, so "16:9". The four ratios are distinct, so at most one test matches.
                if (origHeight * 1 == origWidth * 1) {
                    aspectStr = "1:1";
                }
                if (origHeight * 16 == origWidth * 9) {
                    aspectStr = "16:9";
                }
                if (origHeight * 16 == origWidth * 10) {
                    aspectStr = "16:10";
                }
                if (origHeight * 4 == origWidth * 3) {
                    aspectStr = "4:3";
                }
                // Other sizes are reduced by trial division, retrying a divisor after each success
                // so repeated factors come out fully: 720x480 halves four times to 45x30, 3
                // divides once to 15x10, then 5 gives 3x2, shown as "3:2".
                if (aspectStr == null) {
                    int scaledWidth = origWidth;
                    int scaledHeight = origHeight;
                    int minSz = Math.min(size.width, size.height);
                    // divide out common factors repeatedly to reduce the ratio
                    int divisor = 2;
                    while (divisor < minSz) {
                        if ((scaledWidth / divisor) * divisor == scaledWidth &&
                                (scaledHeight / divisor) * divisor == scaledHeight) {
                            scaledWidth /= divisor;
                            scaledHeight /= divisor;
                            continue;
                        }
                        divisor++;
                    }
                    aspectStr = scaledWidth + ":" + scaledHeight;
                }

                if (aspectStr != null) {
                    item.setTitle(item.getTitle() + "   (" + aspectStr + ")  ");
                }
            }
        }
        popup.show();
    }

    /**
     * Reused by positionBubble for the SeekBar's window position so drag events do not allocate an
     * array each time.
     */
    int[] locationBuf = new int[2];

    /**
     * Places the bubble centered over the thumb's track position and above its top edge, in window
     * coordinates. Example: a 500 px bar with 25 px padding on each side at progress 50 of 100
     * gives 25 + 450 * 0.5 = 250; a 40 px wide bubble is shifted left 20 px to 230, plus the bar's
     * window x.
     */
    void positionBubble(SeekBar seekBar, TextView bubble) {
        Rect thumbRect = seekBar.getThumb().getBounds();
        seekBar.getLocationInWindow(locationBuf);

        float x = seekBar.getPaddingLeft() +
                (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 1.0f *
                        seekBar.getProgress() / seekBar.getMax() -
                bubble.getWidth() * 0.5f +
                locationBuf[0];
        float y = thumbRect.top - bubble.getHeight() + locationBuf[1];

        Log.i(TAG, x + " " + y);
        bubble.setX(x);
        bubble.setY(y);
        bubble.setText(""+seekBar.getProgress());
    }

    /**
     * Fades flashView from full to zero opacity over 500 ms with a decelerating curve and hides it
     * at the end; clearing any running animation first means a second call restarts the fade. It
     * is posted through runOnUiThread, so callers need not be on the UI thread.
     */
    void flashScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View flash = findViewById(R.id.flashView);
                flash.setVisibility(View.VISIBLE);
                flash.clearAnimation();
                AlphaAnimation flashAnim = new AlphaAnimation(1, 0);
                flashAnim.setInterpolator(new DecelerateInterpolator());
                flashAnim.setDuration(500);

                flashAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        flash.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                flash.startAnimation(flashAnim);
            }
        });
    }


    /**
     * Same fade as flashScreen but on the overlay above the photo button, and skipped entirely
     * while editing a still image.
     */
    void flashPhotoButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cameraView.isEditing()) {
                    return;
                }
                final View flash = findViewById(R.id.photoButtonFlash);
                flash.setVisibility(View.VISIBLE);
                flash.clearAnimation();
                AlphaAnimation flashAnim = new AlphaAnimation(1, 0);
                flashAnim.setInterpolator(new DecelerateInterpolator());
                flashAnim.setDuration(500);

                flashAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        flash.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                flash.startAnimation(flashAnim);
            }
        });
    }

    /**
     * Replaces rather than reuses the message view: any showing one is stopped, the container
     * emptied and message_view inflated fresh, so the lookup below finds the new TextView. It
     * fades in over 200 ms, holds, and fades out from 500 ms to 1200 ms before being hidden.
     */
    void showMessage(String message) {
        logDebug("show message "+message);

        TextView container = (TextView) findViewById(R.id.messageTextView);
        if (container != null) {
            container.clearAnimation();
            container.setVisibility(View.GONE);
        }

        ViewGroup vg = (ViewGroup)findViewById(R.id.message_container);
        vg.removeAllViews();
        View.inflate(this, R.layout.message_view, vg);
        final TextView messageView = (TextView) findViewById(R.id.messageTextView);
        messageView.setText(message);

        // false keeps each child animation's own interpolator rather than one shared by the set.
        AnimationSet anim = new AnimationSet(false);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(200);
        anim.addAnimation(fadeIn);
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(700);
        fadeOut.setStartOffset(500);
        anim.addAnimation(fadeOut);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                messageView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        messageView.startAnimation(anim);
    }

    /**
     * Stops and hides the current message at once; onCreate calls it so no message shows at start.
     */
    void hideMessage() {
        logDebug("hide message");

        TextView container = (TextView) findViewById(R.id.messageTextView);
        if (container != null) {
            container.clearAnimation();
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Launches the gallery activity with a custom enter animation and no exit animation for this
     * screen.
     */
    void openGallery() {
        Intent intent = new Intent(this, GalleryActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.gallery_open, 0);
    }

    /**
     * Each key present in the JSON overrides the current value and an absent key keeps it, except
     * contrast, which falls back to 50. The mode index selects the matching child of the mode
     * group. An "unfilteredfile" entry, as written by takePhoto, reloads that private image into
     * the camera view so a gallery shot can be edited again.
     */
    void applySettings(JSONObject jsonObject) {
        OverlayView2 view = (OverlayView2) findViewById(R.id.overlayView);

        view.centerX = (jsonObject.optDouble("centerX", view.centerX));
        view.centerY = (jsonObject.optDouble("centerY", view.centerY));
        view.angle = (jsonObject.optDouble("angle", view.angle));
        view.sizeU = (jsonObject.optDouble("sizeU", view.sizeU));
        view.sizeV = (jsonObject.optDouble("sizeV", view.sizeV));

        // A mode outside the group's child range leaves every child deselected; the next full
        // updateUi then reads mode 0, because its scan starts from 0 when nothing is selected.
        int mode = jsonObject.optInt("mode", view.mode);
        ViewGroup group = (ViewGroup) findViewById(R.id.modegroup);
        for (int z = 0; z < group.getChildCount(); z++) {
            group.getChildAt(z).setSelected(z == mode);
        }
        view.mode = mode;

        ((SeekBar) findViewById(R.id.colorizeHueSlider)).setProgress(jsonObject.optInt("colorizeHue",
                ((SeekBar) findViewById(R.id.colorizeHueSlider)).getProgress()));
        ((SeekBar) findViewById(R.id.colorizeStrengthSlider)).setProgress(jsonObject.optInt("colorizeStrength",
                ((SeekBar) findViewById(R.id.colorizeStrengthSlider)).getProgress()));
        ((SeekBar) findViewById(R.id.brightnessSlider)).setProgress(jsonObject.optInt("brightness",
                ((SeekBar) findViewById(R.id.brightnessSlider)).getProgress()));
        ((SeekBar) findViewById(R.id.saturationSlider)).setProgress(jsonObject.optInt("saturation",
                ((SeekBar) findViewById(R.id.saturationSlider)).getProgress()));
        ((SeekBar) findViewById(R.id.filterRangeSlider)).setProgress(jsonObject.optInt("filterRange",
                ((SeekBar) findViewById(R.id.filterRangeSlider)).getProgress()));
        ((SeekBar) findViewById(R.id.filterRadiusSlider)).setProgress(jsonObject.optInt("filterRadius",
                ((SeekBar) findViewById(R.id.filterRadiusSlider)).getProgress()));
        ((SeekBar) findViewById(R.id.contrastSlider)).setProgress(jsonObject.optInt("contrast", 50));


        // An empty value, as in stored preferences and the reset presets, leaves the camera view's
        // content alone.
        String imageFilename = jsonObject.optString("unfilteredfile", "");
        if (!"".equals(imageFilename)) {
            Bitmap bitmap = null;
            try {
                try (InputStream in = openFileInput(imageFilename)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Only a successful decode replaces the camera view's bitmap.
            if (bitmap != null) {
                cameraView.setBitmap(bitmap);
            }
        }

        // A full refresh pushes the new overlay mode and slider values into the camera view before
        // rendering is requested.
        updateUi(null);

        view.invalidate();
        cameraView.requestRender();
        // Beyond the immediate request, three more renders are scheduled at 100, 200 and 500 ms
        // through the camera view's message queue.
        cameraView.postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraView.requestRender();
            }
        }, 100);
        cameraView.postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraView.requestRender();
            }
        }, 200);
        cameraView.postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraView.requestRender();
            }
        }, 500);
    }

    /**
     * Keeps lastSavedFile in step with the latest attempt: the file on success, null on failure.
     */
    boolean saveToFile(File file, Bitmap bitmap) {
        boolean ret = AppUtils.saveBitmapToFile(this, file, bitmap);
        lastSavedFile = ret ? file : null;
        return ret;
    }

    /**
     * Scratch buffer for updateUi's color matrix: it is filled there and then swapped with the
     * camera view's array, so the two arrays trade roles on each slider-driven update. volatile
     * covers the array reference, not its elements.
     */
    volatile float[] colorMatrix = new float[16];

    /**
     * Builds the thumbnail on the calling thread, then on the UI thread shows it as a circle that
     * bobs in via snap_anim while snap_circle plays; the views hide when the bob ends unless the
     * user has pressed them, and a click opens the gallery.
     */
    void showSnapAnimation(Bitmap bitmap) {
        final Bitmap thumb = makeSnapThumb(bitmap);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final RoundedBitmapDrawable roundBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(getResources(), thumb);
                // A radius far larger than the 64 px thumbnail makes the drawable a full circle.
                roundBitmapDrawable.setCornerRadius(9999.0f);

                // Set on the first press; once true, the end of the bob animation no longer hides
                // the views, leaving release or cancel to hide them.
                final boolean[] touched = new boolean[1];

                final View snapButton = findViewById(R.id.snapButton);
                final ImageView snapView = ((ImageView) findViewById(R.id.snapView));
                snapView.clearAnimation();
                snapButton.setVisibility(View.VISIBLE);
                snapButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        int actionMasked = event.getActionMasked();
                        if (actionMasked == MotionEvent.ACTION_DOWN) {
                            touched[0] = true;
                            snapButton.clearAnimation();
                            snapView.clearAnimation();
                            snapButton.setVisibility(View.VISIBLE);
                            snapView.setVisibility(View.VISIBLE);
                        }
                        if (actionMasked == MotionEvent.ACTION_UP || actionMasked ==
                                MotionEvent.ACTION_CANCEL || actionMasked == MotionEvent.ACTION_OUTSIDE) {
                            snapButton.setVisibility(View.GONE);
                            snapView.setVisibility(View.GONE);
                        }
                        // Returning false lets the view go on to deliver the click that opens the
                        // gallery.
                        return false;
                    }
                });
                snapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logDebug("snap button");
                        GalleryActivity.resetSavedPosition();
                        openGallery();
                    }
                });
                snapButton.setClickable(true);

                snapView.clearAnimation();
                snapView.setImageDrawable(roundBitmapDrawable);
                snapView.setVisibility(View.VISIBLE);
                snapButton.setVisibility(View.VISIBLE);

                Animation bobAnimation = AnimationUtils.loadAnimation(MainActivity2.this, R.anim.snap_anim);
                bobAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        snapButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!touched[0]) {
                            snapView.setVisibility(View.GONE);
                            snapButton.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                snapView.startAnimation(bobAnimation);

                final View snapCircleView = findViewById(R.id.snapCircle);
                snapCircleView.clearAnimation();
                snapCircleView.setVisibility(View.VISIBLE);
                Animation circleAnimation = AnimationUtils.loadAnimation(MainActivity2.this, R.anim.snap_circle);
                circleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        snapCircleView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                snapCircleView.startAnimation(circleAnimation);
            }
        });
    }

    /**
     * Stops and hides all three snap views at once; it touches views directly, and its callers
     * here are the capture click and showProgress's UI-thread runnable.
     */
    void hideSnapViews() {
        final View snapButton = findViewById(R.id.snapButton);
        final ImageView snapView = ((ImageView) findViewById(R.id.snapView));
        final View snapCircleView = findViewById(R.id.snapCircle);
        snapButton.clearAnimation();
        snapView.clearAnimation();
        snapCircleView.clearAnimation();
        snapButton.setVisibility(View.GONE);
        snapView.setVisibility(View.GONE);
        snapCircleView.setVisibility(View.GONE);
    }

    /**
     * Generation number for the recording timer: each new timer takes the next value, and an older
     * timer that sees a different value stops reposting itself.
     */
    long updateToken = 1;

    /**
     * With null, most sections run; with a view, only the sections tied to that view's id or type
     * run, and the exposure and flash-button sections run only for their own view. Seek bars pass
     * themselves on each change, while the refresh paths pass null. Each run ends with a render
     * request.
     */
    void updateUi(View view) {
        logDebug("update begin");
        
        int srcId = view != null ? view.getId() : -1;

        if (view == null) {
            // bigshield covers the screen while portrait is requested, which the share action does
            // before sharing; onWindowFocusChanged switches back to landscape.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                findViewById(R.id.bigshield).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.bigshield).setVisibility(View.GONE);
            }
        }

        // Progress times 0.01 is the hue fraction; the resulting color tints the strength slider's
        // background.
        if (view == null || srcId == R.id.colorizeHueSlider) {
            SeekBar seekBar = (SeekBar) findViewById(R.id.colorizeHueSlider);
            int color = ColorHueView.hueToColor(seekBar.getProgress() * 0.01f);
            ColorSaturationView satView = (ColorSaturationView) findViewById(R.id.colorizeStrengthBackground);
            satView.setColor(color);
        }

        if (view == null || view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) findViewById(R.id.vignetteSlider);
            // Maps progress to a signed value around zero: 0 gives -1, 50 gives 0, 75 gives 0.5.
            // It runs on any slider change.
            float vignetteness = seekBar.getProgress() * 0.01f * 2 - 1;
            cameraView.vignette = vignetteness;
        }

        // Builds the 4x4 color matrix in android.opengl.Matrix's column-major layout. Brightness
        // and saturation use progress times 0.02, squared later or just below, so 50 gives 1.0,
        // 100 gives 4.0 and 25 gives 0.25.
        if (view == null || view instanceof SeekBar) {
            float brightness = ((SeekBar) findViewById(R.id.brightnessSlider)).getProgress() * 0.01f * 2;
            float saturation = ((SeekBar) findViewById(R.id.saturationSlider)).getProgress() * 0.01f * 2;
            saturation *= saturation;

            for (int z = 0; z < 16; z++) {
                colorMatrix[z] = cameraView.colorMatrix[z];
            }
            Matrix.setIdentityM(colorMatrix, 0);
            // The color for hue 1.0 is normalized so its channels sum to 1 and laid into the upper
            // 3x3 as a circulant, each column holding the same three weights rotated one place.
            int color = ColorHueView.hueToColor(1.0f);
            float r = Color.red(color) / 255.0f;
            float g = Color.green(color) / 255.0f;
            float b = Color.blue(color) / 255.0f;
            float len = 1.0f / (r+g+b);
            r *= len;
            g *= len;
            b *= len;
            colorMatrix[0] = r;
            colorMatrix[1] = g;
            colorMatrix[2] = b;
            colorMatrix[4] = b;
            colorMatrix[5] = r;
            colorMatrix[6] = g;
            colorMatrix[8] = g;
            colorMatrix[9] = b;
            colorMatrix[10] = r;

            // Each upper 3x3 entry is combined with 0.3333 by saturation through AppUtils.mix; a
            // block of all 0.3333 would make each output channel the mean of the input channels.
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 3; x++) {
                    int n = y * 4 + x;
                    colorMatrix[n] = AppUtils.mix(0.3333f, colorMatrix[n], saturation);
                }
            }

            // The compensating contrast is 1 - (saturation - 1) / 18, so saturation 1 keeps 1.0
            // and saturation 4 gives 1 - 3/18, about 0.833. Translating by 0.5, scaling and
            // translating back post-multiplies the matrix, so the scale pivots around mid-gray 0.5
            // on the input color.
            float contrastScale = 1.0f - (saturation-1.0f)/3/6;
            Matrix.translateM(colorMatrix, 0, 0.5f, 0.5f, 0.5f);
            Matrix.scaleM(colorMatrix, 0, contrastScale, contrastScale, contrastScale);
            Matrix.translateM(colorMatrix, 0, -0.5f, -0.5f, -0.5f);

            // The colorize hue is normalized to unit length, and the entries of each of the three
            // columns are combined with (r, g, b) by strength, which is progress times 0.01,
            // through AppUtils.mix.
            int hue = ColorHueView.hueToColor(((SeekBar) findViewById(R.id.colorizeHueSlider)).getProgress() * 0.01f);
            float colorizeStrength = ((SeekBar) findViewById(R.id.colorizeStrengthSlider)).getProgress() * 0.01f;

            r = Color.red(hue) / 255.0f;
            g = Color.green(hue) / 255.0f;
            b = Color.blue(hue) / 255.0f;
            len = 1f / AppUtils.sqrt(r*r + g*g + b*b);
            r *= len;
            g *= len;
            b *= len;

            colorMatrix[0] = AppUtils.mix(colorMatrix[0], r, colorizeStrength);
            colorMatrix[1] = AppUtils.mix(colorMatrix[1], g, colorizeStrength);
            colorMatrix[2] = AppUtils.mix(colorMatrix[2], b, colorizeStrength);
            colorMatrix[4] = AppUtils.mix(colorMatrix[4], r, colorizeStrength);
            colorMatrix[5] = AppUtils.mix(colorMatrix[5], g, colorizeStrength);
            colorMatrix[6] = AppUtils.mix(colorMatrix[6], b, colorizeStrength);
            colorMatrix[8] = AppUtils.mix(colorMatrix[8], r, colorizeStrength);
            colorMatrix[9] = AppUtils.mix(colorMatrix[9], g, colorizeStrength);
            colorMatrix[10] = AppUtils.mix(colorMatrix[10], b, colorizeStrength);

            // Brightness is squared and applied as a uniform scale on the input color: progress 50
            // gives 1.0, 100 gives 4.0, 25 gives 0.25.
            brightness *= brightness;
            Matrix.scaleM(colorMatrix, 0, brightness, brightness, brightness);

            // Contrast is not squared: progress 0 collapses every input to 0.5, 50 keeps 1.0, and
            // 100 doubles each channel's distance from 0.5, all pivoting as above.
            float contrast = ((SeekBar) findViewById(R.id.contrastSlider)).getProgress() * 0.01f * 2;
            Matrix.translateM(colorMatrix, 0, 0.5f, 0.5f, 0.5f);
            Matrix.scaleM(colorMatrix, 0, contrast, contrast, contrast);
            Matrix.translateM(colorMatrix, 0, -0.5f, -0.5f, -0.5f);

            // Swaps references instead of copying, so the camera view receives the finished matrix
            // in one assignment and its previous array becomes the next scratch buffer.
            float[] tmp = colorMatrix;
            colorMatrix = cameraView.colorMatrix;
            cameraView.colorMatrix = tmp;
        }

        // Editing a still hides the photo bar and the exposure and settings tabs and shows the
        // edit bar, unless AppUtils.alwaysShowPhotoBar keeps the camera layout.
        if (view == null) {
            boolean editMode = cameraView.isEditing() && !AppUtils.alwaysShowPhotoBar;
            if (editMode) {
                findViewById(R.id.photobar).setVisibility(View.GONE);
                findViewById(R.id.editbar).setVisibility(View.VISIBLE);
                findViewById(R.id.exposuretab).setVisibility(View.GONE);
                findViewById(R.id.settingstab).setVisibility(View.GONE);
            } else {
                findViewById(R.id.photobar).setVisibility(View.VISIBLE);
                findViewById(R.id.editbar).setVisibility(View.GONE);
                findViewById(R.id.exposuretab).setVisibility(View.VISIBLE);
                findViewById(R.id.settingstab).setVisibility(View.VISIBLE);
            }
        }

        // The active tab is the tag of the last selected, visible toolbar child; with none, the
        // "default" tab is selected. Every other child is then deselected so only one tab stays
        // selected.
        if (view == null || view instanceof ImageButtonExt) {
            ViewGroup toolbar = (ViewGroup) findViewById(R.id.toolbar);

            Object tag = null;
            for (int z = 0; z < toolbar.getChildCount(); z++) {
                if (toolbar.getChildAt(z).isSelected() && toolbar.getChildAt(z).getVisibility() == View.VISIBLE) {
                    tag = toolbar.getChildAt(z).getTag();
                }
            }
            if (tag == null) {
                tag = "default";
                toolbar.findViewWithTag(tag).setSelected(true);
            }

            for (int z = 0; z < toolbar.getChildCount(); z++) {
                if (!tag.equals(toolbar.getChildAt(z).getTag())) {
                    toolbar.getChildAt(z).setSelected(false);
                }
            }

            // A panel's tag is a space-separated list of tab tags, and the panel shows when the
            // list contains the active tab, so a panel tagged "tiltshift colorize" appears under
            // both. Untagged panels stay hidden.
            ViewGroup panels = (ViewGroup) findViewById(R.id.panelstack);
            for (int z = 0; z < panels.getChildCount(); z++) {
                boolean show = false;
                Object pTag = panels.getChildAt(z).getTag();
                if (tag != null && pTag != null) {
                    String[] items = (pTag + "").split(" ");
                    for (String str : items) {
                        if (tag.equals(str)) {
                            show = true;
                        }
                    }
                }
                panels.getChildAt(z).setVisibility(show ? View.VISIBLE : View.GONE);
            }

            // The bottom bar and its padding are hidden only on the "camera" tab, and changed only
            // when the wanted state differs from the padding's current visibility.
            boolean showBar = !"camera".equals(tag);
            if (showBar != (findViewById(R.id.bottomPadding).getVisibility() == View.VISIBLE)) {
                findViewById(R.id.bottomPadding).setVisibility(showBar ? View.VISIBLE : View.GONE);
                findViewById(R.id.bottomBar).setVisibility(showBar ? View.VISIBLE : View.GONE);
            }

            // The filter mode is the index of the last selected child in the mode group, 0 when
            // none is, and goes to both the overlay and the camera view.
            int mode = 0;
            {
                ViewGroup group = (ViewGroup) findViewById(R.id.modegroup);
                for (int z = 0; z < group.getChildCount(); z++) {
                    if (group.getChildAt(z).isSelected()) {
                        mode = z;
                    }
                }
            }
            OverlayView2 overlay = (OverlayView2) findViewById(R.id.overlayView);
            overlay.mode = mode;
            findViewById(R.id.overlayView).invalidate();
            cameraView.setFilterMode(mode);
        }

        // Progress times 0.005: 50 gives 0.25, 100 gives 0.5.
        if (view == null || srcId == R.id.filterRadiusSlider) {
            cameraView.filterRadius = ((SeekBar) findViewById(R.id.filterRadiusSlider)).getProgress() * 0.01f * 0.5f;
        }

        // Progress times 0.0075 plus 0.25: 0 gives 0.25, 50 gives 0.625, 100 gives 1.0, so the
        // range does not drop below a quarter.
        if (view == null || srcId == R.id.filterRangeSlider) {
            cameraView.filterRange = ((SeekBar) findViewById(R.id.filterRangeSlider)).getProgress() * 0.01f * 0.75f + 0.25f;
        }

        // Exposure and flash changes reach the camera only when their own control is the source,
        // not on a full refresh, which instead reads the camera's state back into those controls
        // below.
        if (srcId == R.id.exposureSlider) {
            SeekBar seekBar = (SeekBar) findViewById(R.id.exposureSlider);
            cameraView.setExposureCompensation(seekBar.getProgress() * 0.01f);
        }
        if (srcId == R.id.flashOn) {
            cameraView.setLightOn(true);
        }
        if (srcId == R.id.flashOff) {
            cameraView.setLightOn(false);
        }

        if (view == null) {
            // Only non-negative compensation is written to the slider; a value that changes its
            // progress fires the listener, which passes it straight back to the camera through the
            // exposure section above.
            float comp = cameraView.getCurrentExposureCompensation();
            if (comp >= 0) {
                ((SeekBar) findViewById(R.id.exposureSlider)).setProgress(Math.round(comp * 100));
            }

            if (!cameraView.isLightOn()) {
                findViewById(R.id.flashOn).setSelected(false);
                findViewById(R.id.flashOff).setSelected(true);
            } else {
                findViewById(R.id.flashOn).setSelected(true);
                findViewById(R.id.flashOff).setSelected(false);
            }

            // The flash buttons are disabled when the camera reports no light.
            if (cameraView.hasLight()) {
                findViewById(R.id.flashOn).setEnabled(true);
                findViewById(R.id.flashOff).setEnabled(true);
            } else {
                findViewById(R.id.flashOn).setEnabled(false);
                findViewById(R.id.flashOff).setEnabled(false);
            }

            ImageView toggleCamera = (ImageView) findViewById(R.id.switchCamera);
            if (cameraView.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                toggleCamera.setImageResource(R.drawable.ic_camera_front_white_24dp);
            } else {
                toggleCamera.setImageResource(R.drawable.ic_camera_rear_white_24dp);
            }
        }

        if (view == null) {
            // A timer starts only as the HUD goes from hidden to shown while recording, so
            // repeated full refreshes do not start extra timers; it reposts itself every 100 ms on
            // the camera view's queue.
            if (findViewById(R.id.recordHud).getVisibility() == View.GONE && cameraView.isRecording()) {
                updateToken++;
                final long token = updateToken;

                final Runnable[] hudUpdate = new Runnable[1];

                final TextView label = (TextView) findViewById(R.id.recordHudLabel);
                final long startTime = System.currentTimeMillis();
                hudUpdate[0] = new Runnable() {
                    @Override
                    public void run() {
                        if (token != updateToken) {
                            return;
                        }

                        // For example, 75,300 ms gives 75 s, which splits into 1 and 15 and shows
                        // "1:15". Seconds are always printed as two digits.
                        long ms = System.currentTimeMillis() - startTime;
                        int seconds = (int) (0.001 * ms);
                        int minutes = seconds / 60;
                        seconds -= minutes * 60;

                        label.setText(minutes + ":" + (seconds / 10) + (seconds % 10));

                        cameraView.postDelayed(hudUpdate[0], 100);
                    }
                };
                hudUpdate[0].run();
            }
            // Shown exactly while the camera records; once hidden again, the next recording starts
            // a new timer with a new token.
            findViewById(R.id.recordHud).setVisibility(cameraView.isRecording() ? View.VISIBLE : View.GONE);
        }

        // The mode toggle shows the icon of the mode it would switch to: a photo camera in record
        // mode, a video camera otherwise.
        if (view == null) {
            ((ImageView) findViewById(R.id.recordMode)).setImageResource(
                    (cameraView.isRecordMode() ?
                            R.drawable.ic_photo_camera_white_24dp :
                            R.drawable.ic_videocam_white_24dp));
            findViewById(R.id.photo).setAlpha(1.0f);
            // In record mode the shutter shows stop while this activity's recording flag is set;
            // if the camera records without that flag, the record icon is dimmed to half opacity.
            if (cameraView.isRecordMode()) {
                if (recording) {
                    ((ImageView) findViewById(R.id.photo)).setImageResource(R.drawable.ic_stop_white_36dp);
                } else {
                    if (cameraView.isRecording()) {
                        findViewById(R.id.photo).setAlpha(0.5f);
                    }
                    ((ImageView) findViewById(R.id.photo)).setImageResource(R.drawable.ic_fiber_manual_record_white_36dp);
                }
            } else {
                ((ImageView) findViewById(R.id.photo)).setImageResource(R.drawable.ic_camera_white_36dp);
            }
        }

        // The recording flag is cleared first when the camera no longer records, so it cannot
        // outlast the recording. The photo button background keeps the default tint unless in
        // record mode, where it turns stronger red while the flag is set and fainter red when only
        // the camera reports recording.
        if (view == null) {
            int colorPhotoBg = 0x3300ffff;
            if (!cameraView.isRecording()) {
                recording = false;
            }
            if (cameraView.isRecordMode()) {
                if (recording) {
                    colorPhotoBg = 0x66ff0000;
                } else if (cameraView.isRecording()) {
                    colorPhotoBg = 0x33ff0000;
                }
            }
            findViewById(R.id.photoButtonBg).setBackgroundColor(colorPhotoBg);
        }

        if (view == null) {
            ((TextView) findViewById(R.id.timelapseSpinner)).setText(
                    cameraView.getVideoSpeed() + "x");
            {
                // Written as "W x H" so showResolutionMenu can check the matching row; "?" when
                // the camera has no size.
                TextView spinner = (TextView) findViewById(R.id.photoResolutionSpinner);
                Camera.Size size = cameraView.getPictureSize();
                spinner.setText(size != null ? size.width + " x " + size.height : "?");
            }
            {
                TextView spinner = (TextView) findViewById(R.id.videoResolutionSpinner);
                Camera.Size size = cameraView.getVideoSize();
                spinner.setText(size != null ? size.width + " x " + size.height : "?");
            }
        }

        // While recording, the controls that would open other screens or change mode are disabled
        // and dimmed to 0.3 opacity.
        if (view == null) {
            boolean isRecording = cameraView.isRecording();
            findViewById(R.id.hold).setEnabled(!isRecording);
            findViewById(R.id.hold).setAlpha(isRecording ? 0.3f : 1.0f);
            findViewById(R.id.open).setEnabled(!isRecording);
            findViewById(R.id.open).setAlpha(isRecording ? 0.3f : 1.0f);
            findViewById(R.id.galleryButton1).setEnabled(!isRecording);
            findViewById(R.id.galleryButton1).setAlpha(isRecording ? 0.3f : 1.0f);
            findViewById(R.id.recordMode).setEnabled(!isRecording);
            findViewById(R.id.recordMode).setAlpha(isRecording ? 0.3f : 1.0f);
            findViewById(R.id.aspectButton).setEnabled(!isRecording);
            findViewById(R.id.aspectButton).setAlpha(isRecording ? 0.3f : 1.0f);
        }

        // Record mode swaps the open-image button for the aspect button and shows the hold button
        // as a close button, which the hold handler uses to leave record mode.
        if (view == null) {
            boolean recordMode = cameraView.isRecordMode();
            findViewById(R.id.open).setVisibility(recordMode ? View.GONE : View.VISIBLE);
            findViewById(R.id.aspectButton).setVisibility(recordMode ? View.VISIBLE : View.GONE);
            ((ImageView) findViewById(R.id.hold)).setImageResource(
                    recordMode ? R.drawable.ic_close_white_24dp : R.drawable.ic_pause_white_24dp);
        }

        // Runs on each call, partial or full.
        boolean showCamInstruction = !instructionsShown && !cameraView.isEditing();
        findViewById(R.id.cameraInstruction).setVisibility(showCamInstruction ? View.VISIBLE : View.GONE);

        cameraView.requestRender();

        logDebug("update end");
    }

    void logDebug(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Selects exactly the toolbar children whose tag equals the given one, then refreshes so the
     * matching panels show; a tag with no matching child leaves none selected, and updateUi then
     * falls back to "default".
     */
    void selectToolbarTab(String tag) {
        ViewGroup toolbar = (ViewGroup) findViewById(R.id.toolbar);
        for (int z = 0; z < toolbar.getChildCount(); z++) {
            View button = toolbar.getChildAt(z);
            button.setSelected(tag.equals(button.getTag()));
        }
        updateUi(null);
    }

    void switchToTiltShiftTab() {
        selectToolbarTab("tiltshift");
    }

    /**
     * Swallows every touch event while TouchLock is locked; returning true marks it handled so no
     * view receives it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (TouchLock.isLocked()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Checks in order and returns at the first match: true while the auto-hide deadline is
     * pending, a busy count is held, paused is set, or the 200 ms retry window is open; false when
     * AppUtils.videoInput is on; otherwise true only if the camera previews and is not busy.
     */
    boolean canCapture() {
        if (System.currentTimeMillis() < autoHideAt) {
            return true;
        }
        if (busyCounter.get() > 0) {
            return true;
        }
        if (paused) {
            return true;
        }
        if (System.currentTimeMillis() < nextTryTime) {
            return true;
        }
        if (AppUtils.videoInput) {
            return false;
        }
        if (cameraView.isPreviewing() &&
                !cameraView.isBusy()) {
            return true;
        }
        return false;
    }

    /**
     * Opens a new 200 ms window on each call, so a second call within it returns true from that
     * window: a false call at t=1000 followed by one at t=1100 gives true. A false result also
     * asks for a UI refresh.
     */
    boolean tryCapture() {
        boolean capture = canCapture();
        nextTryTime = System.currentTimeMillis() + 200;
        if (capture) {
            return true;
        }
        requestUiUpdate();
        return false;
    }

    /**
     * Fetches the gallery database, returns the view to the live camera unless a still is being
     * edited, and lays out the camera view. The first-start time is stored only when absent, and
     * paused is cleared before the refresh.
     */
    @Override
    protected void onResume() {
        logDebug("onResume");

        super.onResume();

        Tracker.resume();

        ((DrawerLayout) findViewById(R.id.drawerLayout)).closeDrawers();

        cancelAutoHide();

        historyStore = GalleryDatabase.getInstance(getApplicationContext());

        if (!cameraView.isEditing()) {
            cameraView.resetToCamera();
        }

        // Called now and once more 1000 ms later through the camera view's queue.
        cameraView.updateLayout();
        cameraView.postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraView.updateLayout();
            }
        }, 1000);

        if (!getPreferences(MODE_PRIVATE).contains("firststarttime0")) {
            getPreferences(MODE_PRIVATE).edit().putLong("firststarttime0", System.currentTimeMillis()).apply();
        }

        ((DrawerLayout) findViewById(R.id.drawerLayout)).closeDrawers();

        hideProgress();

        paused = false;

        requestUiUpdate();

        logDebug("onResume end");

        findViewById(R.id.bubble).setVisibility(View.GONE);
    }

    /**
     * Request 8 is a video pick while AppUtils.videoInput is on and request 7 an image pick; both
     * come from the open buttons. A failed video open falls through, but the image branch needs
     * code 7 and so does not run. Each result, including a cancel, ends with a full refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        if (AppUtils.videoInput && requestCode == 8 && resultCode == Activity.RESULT_OK) {
            try {
                cameraView.openVideo(data.getData());
                requestUiUpdate();
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            try {
                Log.i(TAG, "onActivityResult: "+data.getDataString());

                // Picking an image leaves record mode and loads the decoded bitmap for editing.
                cameraView.setRecordModeEnabled(false);

                InputStream in = getContentResolver().openInputStream(data.getData());
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                cameraView.setBitmap(bitmap);

                // Defaults are set first, so any failure in resolving the real path leaves saves
                // in DCIM with no prefix.
                saveDir = dcimDir;
                filePrefix = null;
                try {
                    logDebug(data.toString());
                    Uri selectedImage = data.getData();
                    logDebug(selectedImage.toString());

                    File file = new File(AppUtils.getPath(this, selectedImage));
                    logDebug(file.toString());
                    File dir = file.getParentFile();

                    logDebug(dir.toString());
                    // For an existing file in a writable folder, saves go beside it with its base
                    // name as prefix: "IMG_1.jpg" gives "IMG_1-Tilt-Shift-<ms>.jpg". Requiring the
                    // dot past index 0 keeps a name like ".hidden" whole.
                    if (file.exists() && dir.isDirectory() && dir.canWrite()) {
                        saveDir = dir;
                        String filename = file.getName();
                        int dot = filename.lastIndexOf(".");
                        if (dot > 0) {
                            filename = filename.substring(0, dot);
                        }
                        filePrefix = filename;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        updateUi(null);
    }

    /**
     * Hides the progress indicator and shows the failure toast on the UI thread, so capture
     * callbacks can call it from any thread.
     */
    void showSaveError() {
        hideProgress();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toaster.show(MainActivity2.this, "ERROR: Failed to save photo.");
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logDebug("onNewIntent begin");
        handleIntent(intent);
        logDebug("onNewIntent end");
    }

    /**
     * On gaining focus, a portrait request left by sharing is turned back to landscape, immersive
     * mode is reapplied if enabled, and the UI and camera layout are refreshed, the layout again
     * 1000 ms later.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        logDebug("onWindowFocusChanged begin "+hasFocus);

        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            if (AppUtils.immersiveMode) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }
            updateUi(null);
            cameraView.updateLayout();
            cameraView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cameraView.updateLayout();
                }
            }, 1000);
        }

        logDebug("onWindowFocusChanged end");
    }

    /**
     * The camera is paused and released before the superclass pause, and the pause time and
     * current settings are written to preferences.
     */
    @Override
    protected void onPause() {
        logDebug("onPause begin");

        cancelAutoHide();

        hideProgress();

        cameraView.pause();

        cameraView.releaseCamera();

        getPreferences(MODE_PRIVATE).edit().putLong("starttime", System.currentTimeMillis()).apply();

        savePrefs();

        Tracker.pause();
        super.onPause();

        logDebug("onPause end");
    }

    /**
     * Settings are saved again here, after onPause has already saved them.
     */
    @Override
    protected void onDestroy() {
        logDebug("onDestroy begin");
        savePrefs();

        super.onDestroy();
        logDebug("onDestroy end");
    }

    /**
     * Inflates the layout, sets starting renderer values, installs all listeners, and only then
     * lets loadPrefs apply saved settings so their slider changes flow through the listeners into
     * updateUi. Camera and storage permissions are requested last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logDebug("onCreate begin");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_2);

        cameraView = (CameraView) findViewById(R.id.cameraView);
        // Starting renderer values; filterRadius and filterRange are overwritten from the sliders
        // by the first full updateUi.
        cameraView.bias = -0.099999964f;
        cameraView.filterRadius = 0.125f;
        cameraView.filterRange = 0.5f;
        cameraView.intensity = 1.0f;

        // Runs before loadPrefs so restored slider values pass through the listeners into the
        // camera view.
        setupSeekBars(findViewById(R.id.root));

        findViewById(R.id.switchCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraView.switchCamera();
                requestUiUpdate();
            }
        });

        // Shared by the photo and save buttons. The photo button is ignored while the live camera
        // is not ready; otherwise the busy count is held for the whole click while editing saves a
        // photo, record mode starts or stops recording, and photo mode takes a picture.
        View.OnClickListener capListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!cameraView.isEditing() &&
                        view == findViewById(R.id.photo) &&
                        !cameraView.isReady()) {
                    return;
                }
                beginBusy();
                try {
                    requestUiUpdate();
                    flashPhotoButton();
                    // Any snap preview from a previous shot is cleared before the new capture
                    // starts.
                    hideSnapViews();
                    if (cameraView.isEditing()) {
                        takePhoto();
                    } else {
                        if (cameraView.isRecordMode()) {
                            if (cameraView.isRecording()) {
                                finishRecording();
                            } else if (cameraView.isPreviewing()) {
                                startRecording();
                            }
                        } else {
                            takePhoto();
                        }
                    }
                    requestUiUpdate();
                } finally {
                    endBusy();
                }
                requestUiUpdate();
            }
        };
        findViewById(R.id.photo).setOnClickListener(capListener);
        findViewById(R.id.save).setOnClickListener(capListener);
        findViewById(R.id.snapView).setVisibility(View.GONE);
        findViewById(R.id.snapCircle).setVisibility(View.GONE);
        findViewById(R.id.snapButton).setVisibility(View.GONE);

        findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraView.rotate();
            }
        });

        // While recording, these buttons only stop the recording; otherwise the camera is released
        // before the system picker opens, and the pick comes back to onActivityResult as request 7
        // for images or 8 for videos.
        View.OnClickListener galleryOpener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraView.isRecording()) {
                    finishRecording();
                } else {
                    cameraView.releaseCamera();
                    if (AppUtils.videoInput) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("video/*");
                        startActivityForResult(intent, 8);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, 7);
                    }
                }
            }
        };
        findViewById(R.id.open).setOnClickListener(galleryOpener);
        findViewById(R.id.open2).setOnClickListener(galleryOpener);

        // Returns to the live camera and resets the save folder and prefix, so later shots go to
        // DCIM unprefixed.
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDir = dcimDir;
                filePrefix = null;
                cameraView.resetToCamera();
                requestUiUpdate();
            }
        });

        // Renders the current frame, saves it through saveBitmap without the private gallery
        // files, then shares lastSavedFile. The screen is switched to portrait first unless
        // AppUtils.keepsOrientation says otherwise; onWindowFocusChanged restores landscape on
        // return.
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraView.capture(new CameraView.CaptureCallback() {
                    @Override
                    public void onRenderBegin() {
                        extendAutoHide();
                    }

                    @Override
                    public void onCaptured(Bitmap fullBitmap, Bitmap thumbnail) {
                        // Permission is checked only once the frame has been rendered; without it
                        // the result is dropped.
                        if (!hasStoragePermission()) {
                            return;
                        }
                        cancelAutoHide();

                        beginBusy();
                        try {
                            requestUiUpdate();
                            boolean saved = saveBitmap(fullBitmap);
                            requestUiUpdate();
                            if (saved) {
                                if (!AppUtils.keepsOrientation(MainActivity2.this)) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                }
                                AppUtils.shareFile(MainActivity2.this, lastSavedFile);
                            } else {
                                Toaster.show(MainActivity2.this, "Error: Failed to save file");
                            }
                        } finally {
                            endBusy();
                        }
                        requestUiUpdate();
                    }

                    @Override
                    public void onShutter() {
                    }
                });
                requestUiUpdate();
            }
        });

        // While recording it stops; in record mode it leaves record mode; otherwise it calls hold
        // with one callback that extends auto-hide and one that cancels it and refreshes on the UI
        // thread.
        findViewById(R.id.hold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraView.isRecording()) {
                    finishRecording();
                    requestUiUpdate();
                } else if (cameraView.isRecordMode()) {
                    cameraView.setRecordModeEnabled(false);
                    requestUiUpdate();
                } else {
                    cameraView.hold(new Runnable() {
                        @Override
                        public void run() {
                            extendAutoHide();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            cancelAutoHide();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    requestUiUpdate();
                                }
                            });
                        }
                    });
                    requestUiUpdate();
                }
            }
        });

        findViewById(R.id.rotateCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraView.rotate();
                requestUiUpdate();
            }
        });

        View.OnClickListener galleryListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraView.isRecording()) {
                    finishRecording();
                } else {
                    openGallery();
                }
            }
        };
        findViewById(R.id.galleryButton1).setOnClickListener(galleryListener);
        findViewById(R.id.galleryButton2).setOnClickListener(galleryListener);

        {
            // Opening the drawer launches the gallery without a transition; while recording it
            // closes the drawer instead.
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawerLayout);
            drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerStateChanged(int state) {

                }

                @Override
                public void onDrawerOpened(View view) {
                    if (cameraView.isRecording()) {
                        ((DrawerLayout) findViewById(R.id.drawerLayout)).closeDrawers();
                    } else {
                        Intent intent = new Intent(MainActivity2.this, GalleryActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                }

                @Override
                public void onDrawerSlide(View view, float offset) {

                }

                @Override
                public void onDrawerClosed(View view) {

                }
            });
        }

        // Record mode is toggled on a worker thread that holds the busy count for a further 500 ms
        // afterwards, so canCapture keeps reporting true until then.
        findViewById(R.id.recordMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraView.isRecording()) {
                    finishRecording();
                } else {
                    beginBusy();
                    new Thread() {
                        public void run() {
                            try {
                                cameraView.toggleRecordMode();
                                requestUiUpdate();

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } finally {
                                endBusy();
                            }
                        }
                    }.start();
                }
            }
        });

        {
            // The instruction flag is persisted on the first press on the camera overlay;
            // returning false lets the overlay still process the touch.
            instructionsShown = getPreferences(MODE_PRIVATE).getBoolean(instructionsKey, false);

            findViewById(R.id.overlayViewCam).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent evt) {
                    if (evt.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        findViewById(R.id.cameraInstruction).setVisibility(View.GONE);
                        instructionsShown = true;
                        getPreferences(MODE_PRIVATE).edit().putBoolean(instructionsKey, true).apply();
                    }
                    return false;
                }
            });

        }

        // Offers speeds 1x to 32x, checking the row whose title equals the spinner label that
        // updateUi writes as "<speed>x"; the 1x row is renamed only after its check is set, so it
        // can still match "1x".
        findViewById(R.id.timelapseSpinner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(context, view);
                popup.getMenu().add("Video Timelapse").setEnabled(false);
                for (int z = 1; z <= 32; z++) {
                    final int speed = z;
                    MenuItem item = popup.getMenu().add(speed + "x");
                    item.setCheckable(true);
                    item.setChecked(((TextView)view).getText().equals(item.getTitle()));
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            cameraView.setVideoSpeed(speed);
                            updateUi(null);
                            return true;
                        }
                    });
                    if (speed == 1) {
                        item.setTitle("1x   (off)");
                    }
                }
                popup.show();
            }
        });

        // A null size list from the camera view opens no menu.
        findViewById(R.id.photoResolutionSpinner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                List<Camera.Size> supportedSizes = cameraView.getSupportedPictureSizes();
                if (supportedSizes != null) {
                    showResolutionMenu(view, supportedSizes, "Photo Resolution", new SizeCallback() {
                        @Override
                        public void onSizeSelected(Camera.Size size) {
                            cameraView.setPictureSize(size);
                        }
                    });
                }
            }
        });

        findViewById(R.id.videoResolutionSpinner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                List<Camera.Size> supportedSizes = cameraView.getSupportedVideoSizes();
                if (supportedSizes != null) {
                    showResolutionMenu(view, supportedSizes, "Video Resolution", new SizeCallback() {
                        @Override
                        public void onSizeSelected(Camera.Size size) {
                            cameraView.setVideoSize(size);
                        }
                    });
                }
            }
        });

        // Video-only controls are hidden when FeatureFlags reports no video support.
        findViewById(R.id.recordMode).setVisibility(FeatureFlags.isVideoSupported() ?
                View.VISIBLE : View.GONE);
        findViewById(R.id.videoResolutionSpinner).setVisibility(FeatureFlags.isVideoSupported() ?
                View.VISIBLE : View.GONE);
        findViewById(R.id.timelapseSpinner).setVisibility(FeatureFlags.isVideoSupported() ?
                View.VISIBLE : View.GONE);

        // In record mode, cycles through supported video sizes that share the current width: with
        // current 1920x1080 and listed 1920x1080 and 1920x1088, one press picks 1920x1088 and the
        // next wraps back. If the current size is not in that list, nothing changes.
        findViewById(R.id.aspectButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraView.isRecordMode()) {
                    Camera.Size currentVideoSize = cameraView.getVideoSize();
                    if (currentVideoSize != null) {
                        List<Camera.Size> sizes = cameraView.getSupportedVideoSizes();
                        if (sizes != null) {
                            List<Camera.Size> matchedSizes = new ArrayList<>();
                            for (Camera.Size size : sizes) {
                                if (currentVideoSize.width == size.width) {
                                    matchedSizes.add(size);
                                }
                            }
                            if (matchedSizes.size() != 0) {
                                int index = -1;
                                for (int z = 0; z < matchedSizes.size(); z++) {
                                    if (matchedSizes.get(z).width == currentVideoSize.width &&
                                            matchedSizes.get(z).height == currentVideoSize.height) {
                                        index = z;
                                    }
                                }
                                if (index >= 0) {
                                    Camera.Size nextVideoSize = matchedSizes.get((index + 1) % matchedSizes.size());
                                    cameraView.setVideoSize(nextVideoSize);
                                    updateUi(null);
                                }
                            }
                        }
                    }
                }
            }
        });

        // The first-install value is stored only when none is stored yet, and the stored value is
        // then passed to Migrations.migrate.
        if (getPreferences(MODE_PRIVATE).getInt("firstInstallVersion", 0) == 0) {
            getPreferences(MODE_PRIVATE).edit().putInt("firstInstallVersion", 120200001).commit();
        }

        Log.i(TAG, "version first installed " + getPreferences(MODE_PRIVATE).getInt("firstInstallVersion", 0));

        Migrations.migrate(getPreferences(MODE_PRIVATE).getInt("firstInstallVersion", 0));

        findViewById(R.id.reset_expsure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SeekBar) findViewById(R.id.exposureSlider)).setProgress(50);
            }
        });

        {
            // Each reset button has a partial preset. Pressing it when the matching values differ
            // saves them as this button's custom set, applies the preset and shows "Default";
            // pressing again while the preset still holds restores the custom values and shows
            // "Custom". Example: brightness at 70 resets to 50, then a second press returns it to
            // 70.
            try {
                Map<Integer, JSONObject> presets = new HashMap<>();
                presets.put(R.id.reset_tiltshift, new JSONObject().put("centerX", 0.0).put("centerY", 0.0).put(
                        "angle", 0.0).put("sizeU", 0.4).put("sizeV", 0.25).put("mode", 1).put("filterRange",
                        50).put("filterRadius", 50));
                presets.put(R.id.reset_colorize, new JSONObject().put("colorizeHue", 50).put("colorizeStrength", 0));
                presets.put(R.id.reset_satval, new JSONObject().put("brightness", 50).put("saturation", 50).put("contrast", 50));

                for (int id : presets.keySet()) {
                    JSONObject preset = presets.get(id);

                    findViewById(id).setOnClickListener(new View.OnClickListener() {
                        // Per-button memory of the values replaced by the last reset, or null;
                        // cleared once they are restored.
                        JSONObject custom = null;

                        @Override
                        public void onClick(View view) {
                            logDebug("reset");
                            try {
                                JSONObject settings = buildSettingsJson();
                                boolean matchedBase = true;
                                boolean matchedCustom = true;
                                Iterator<String> keys = preset.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    // JSONObject.get with equals needs both value and boxed type
                                    // to match; slider progress and the integer presets are both
                                    // Integers, overlay values and decimal presets both Doubles.
                                    if (!preset.get(key).equals(settings.get(key))) {
                                        matchedBase = false;
                                    }
                                    if (custom == null || preset.get(key).equals(custom.get(key))) {

                                    } else {
                                        matchedCustom = false;
                                    }
                                }
                                // A custom set that itself equals the preset is not restored; that
                                // case falls to the else branch, which just shows "Default".
                                if (custom != null && matchedBase && !matchedCustom) {
                                    JSONObject settings2 = new JSONObject(settings.toString());
                                    keys = preset.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        settings2.put(key, custom.get(key));
                                    }
                                    applySettings(settings2);
                                    custom = null;
                                    showMessage("Custom");
                                } else {
                                    if (!matchedBase) {
                                        // The full current settings are kept as custom, though
                                        // only the preset's keys are restored from it.
                                        custom = new JSONObject(settings.toString());

                                        for (Iterator it = preset.keys(); it.hasNext();) {
                                            String key = (String)it.next();
                                            settings.put(key, preset.get(key));
                                        }
                                        applySettings(settings);
                                    }
                                    showMessage("Default");
                                }
                            } catch (JSONException ex) {
                                throw new RuntimeException(ex);
                            }
                            updateUi(null);
                        }
                    });
                }
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }
        }

        // loadPrefs runs after all listeners exist, followed by a full refresh.
        hideMessage();

        loadPrefs();

        updateUi(null);

        AppUtils.requestPermissions(this, new String[] {Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});

        logDebug("onCreate end");
    }

    /**
     * Each beginBusy must be paired with endBusy; callers wrap the work in try/finally. The count
     * is atomic because worker threads and camera callbacks change it, and any count above zero
     * makes canCapture report true.
     */
    void beginBusy() {
        busyCounter.incrementAndGet();
    }

    void endBusy() {
        busyCounter.decrementAndGet();
    }

    AtomicInteger busyCounter = new AtomicInteger();

    /**
     * Lays out the camera view now and again 1000 ms later, as onResume does.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        cameraView.updateLayout();
        cameraView.postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraView.updateLayout();
            }
        }, 1000);
    }

    /**
     * Overlay values go in as doubles and slider progress as integers, under the same keys
     * applySettings reads and the reset presets use.
     */
    JSONObject buildSettingsJson() {
        JSONObject settings = new JSONObject();

        OverlayView2 overlay = (OverlayView2) findViewById(R.id.overlayView);

        try {
            settings.put("centerX", overlay.centerX);
            settings.put("centerY", overlay.centerY);
            settings.put("angle", overlay.angle);
            settings.put("sizeU", overlay.sizeU);
            settings.put("sizeV", overlay.sizeV);
            settings.put("mode", overlay.mode);

            settings.put("colorizeHue", ((SeekBar) findViewById(R.id.colorizeHueSlider)).getProgress());
            settings.put("colorizeStrength", ((SeekBar) findViewById(R.id.colorizeStrengthSlider)).getProgress());
            settings.put("brightness", ((SeekBar) findViewById(R.id.brightnessSlider)).getProgress());
            settings.put("saturation", ((SeekBar) findViewById(R.id.saturationSlider)).getProgress());
            settings.put("filterRange", ((SeekBar) findViewById(R.id.filterRangeSlider)).getProgress());
            settings.put("filterRadius", ((SeekBar) findViewById(R.id.filterRadiusSlider)).getProgress());
            settings.put("contrast", ((SeekBar) findViewById(R.id.contrastSlider)).getProgress());
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
        return settings;
    }

    /**
     * Clears the recording flag at once. The stop callback takes a second busy count when stopping
     * begins and drops it when stopped, so the count stays raised until the camera finishes even
     * after this method's finally releases its own.
     */
    void finishRecording() {
        if (cameraView.isRecording()) {
            logDebug("finishRecording");
            beginBusy();
            try {
                recording = false;
                cameraView.stopRecording(new CameraView.StopCallback() {
                    @Override
                    public void onStopping() {
                        beginBusy();
                        showProgress();
                    }

                    @Override
                    public void onStopped() {
                        endBusy();
                        hideProgress();
                    }
                });
            } finally {
                endBusy();
            }
        }
    }

    /**
     * Returns without recording when storage permission is missing, a still is being edited, or
     * the camera is not previewing. It first captures one frame as the gallery thumbnail, then
     * starts recording on a worker thread.
     */
    void startRecording() {
        if (!hasStoragePermission()) {
            return;
        }
        if (cameraView.isEditing()) {
            return;
        }
        if (!cameraView.isPreviewing()) {
            return;
        }
        if (!cameraView.isRecording()) {
            extendAutoHide();
            cameraView.capture(new CameraView.CaptureCallback() {
                @Override
                public void onRenderBegin() {
                    extendAutoHide();
                }

                @Override
                public void onCaptured(Bitmap fullBitmap, Bitmap thumbnail) {

                    // Bitmap.copy makes an independent bitmap, so the frame kept for onFinished
                    // does not depend on the captured one afterwards.
                    final Bitmap finalBitmap = fullBitmap.copy(fullBitmap.getConfig(), fullBitmap.isMutable());
                    new Thread() {
                        public void run() {
                            if (cameraView.isEditing()) {
                                return;
                            }
                            if (!cameraView.isPreviewing()) {
                                return;
                            }
                            if (!cameraView.isRecording()) {
                                beginBusy();
                                try {
                                    cancelAutoHide();
                                    logDebug("recording starting");
                                    saveDir.mkdirs();
                                    // Video files are named by the current time only, without
                                    // filePrefix, and go to saveDir.
                                    File file = new File(saveDir, "Tilt-Shift-" + System.currentTimeMillis() + ".mp4");
                                    cameraView.startRecording(file, new CameraView.RecordingCallback() {
                                        @Override
                                        public void onStarted() {
                                            logDebug("recording started");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    recording = true;
                                                    flashScreen();
                                                    requestUiUpdate();
                                                }
                                            });
                                        }

                                        // Saves the kept frame as private "-f.jpg" and the
                                        // settings, marked as video, as "-f.dat", then adds the
                                        // video to the gallery and plays the snap animation.
                                        // Unlike the photo path, a failed file write is only
                                        // printed and the entry is still added.
                                        @Override
                                        public void onFinished(final File videoFile) {
                                            beginBusy();
                                            try {
                                                requestUiUpdate();
                                                logDebug("recording finished");
                                                AppUtils.updateMediaStore(MainActivity2.this, videoFile);

                                                GalleryActivity.resetSavedPosition();
                                                String uuid = UUID.randomUUID().toString();

                                                final String filteredName = uuid + "-f.jpg";
                                                final String metaName = uuid + "-f.dat";

                                                try {
                                                    OutputStream outs = openFileOutput(filteredName, MODE_PRIVATE);
                                                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 98, outs);
                                                    outs.close();
                                                } catch (IOException ex) {
                                                    ex.printStackTrace();
                                                }

                                                final JSONObject settings = buildSettingsJson();
                                                try {
                                                    settings.put("type", "video");
                                                    settings.put("uuid", uuid);
                                                    settings.put("metafile", metaName);
                                                    settings.put("videofile", videoFile.toString());
                                                    settings.put("filteredfile", filteredName);
                                                    settings.put("width", finalBitmap.getWidth());
                                                    settings.put("height", finalBitmap.getHeight());
                                                } catch (JSONException e) {
                                                    throw new RuntimeException(e);
                                                }
                                                String metaStr = null;
                                                try {
                                                    metaStr = settings.toString(4);
                                                } catch (JSONException e) {
                                                    throw new RuntimeException(e);
                                                }
                                                try {
                                                    OutputStream metaOut = openFileOutput(metaName, MODE_PRIVATE);
                                                    OutputStreamWriter writer = new OutputStreamWriter(metaOut);
                                                    writer.write(metaStr);
                                                    writer.close();
                                                    metaOut.close();
                                                } catch (IOException ex) {
                                                    ex.printStackTrace();
                                                }

                                                historyStore.addVideo(settings);

                                                showSnapAnimation(finalBitmap);
                                                requestUiUpdate();
                                            } finally {
                                                endBusy();
                                            }
                                            requestUiUpdate();
                                        }

                                        // Clears the recording flag and shows the message, or
                                        // "Unknown Error" when none is given, on the UI thread.
                                        @Override
                                        public void onError(final String msg) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    recording = false;
                                                    Snackbar.make(findViewById(R.id.root), msg == null ? "Unknown Error" : msg, Snackbar.LENGTH_SHORT).show();
                                                    requestUiUpdate();
                                                }
                                            });
                                        }
                                    });
                                } finally {
                                    endBusy();
                                }
                                requestUiUpdate();
                            }
                        }
                    }.start();
                }

                @Override
                public void onShutter() {
                }
            });
        }
    }

    /**
     * Does nothing when the bar is already visible; otherwise it hides any snap preview and fades
     * the bar in from transparent over 500 ms after a 500 ms delay, then refreshes the UI.
     */
    void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (findViewById(R.id.progressBar).getVisibility() == View.VISIBLE) {
                    return;
                }
                hideSnapViews();
                findViewById(R.id.progressBar).clearAnimation();
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                AlphaAnimation anim = new AlphaAnimation(0, 1);
                anim.setDuration(500);
                anim.setStartOffset(500);
                findViewById(R.id.progressBar).startAnimation(anim);
                updateUi(null);
            }
        });
    }

    /**
     * Clears the fade and hides the bar, then refreshes the whole UI; it is posted so capture
     * callbacks can call it from any thread.
     */
    void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progressBar).clearAnimation();
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                updateUi(null);
            }
        });
    }
}
