/*
 * Shows the saved gallery entries from GalleryDatabase as a grid, newest first, and lets the user
 * open one in GalleryActivity or select several and delete them. onResume opens the database
 * cursor and onPause closes it and sets it to null, so the adapter binds and counts rows only
 * while the activity is resumed. A long press, the menu or the delete-multiple button turns on
 * selection mode. The shared selectedIds set and the selectionMode flag then decide how each cell
 * is drawn and what a tap on it does. The column count is recomputed from the window width
 * whenever the window gains focus.
 */
package camera.tiltshift;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;

import org.json.JSONObject;

public class GalleryGridActivity extends android.support.v7.app.AppCompatActivity {
    void log(String msg) {
        AppUtils.log(msg);
    }

    GalleryDatabase database;
    Cursor cursor;

    RecyclerView recyclerView;
    GridLayoutManager gridLayoutManager;

    /**
     * Holds database ids, not grid positions, so a selection stays tied to the same entries when
     * positions move. Every change of mode clears it.
     */
    HashSet<Long> selectedIds = new HashSet<>();
    boolean selectionMode = false;


    /**
     * Clears the selection on every call, even when the mode does not change, then rebinds all
     * cells so their check marks, scale and click handlers match the new mode.
     */
    void setSelectionMode(boolean value) {
        selectionMode = value;
        selectedIds.clear();
        updateSelectionViews();

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While TouchLock reports locked, the event is consumed here and no view in the activity
        // receives it.
        if (TouchLock.isLocked()) return true;

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Passing 0 and 0 to overridePendingTransition turns off the switch animation, so the grid and
     * the full view swap in place.
     */
    void openGallery() {
        startActivity(new Intent(this, GalleryActivity.class));
        overridePendingTransition(0, 0);
    }

    void updateSelectionViews() {
        // The delete button appears only when at least one item is selected. INVISIBLE rather than
        // GONE keeps the toolbar layout from shifting as buttons toggle.
        findViewById(R.id.deleteButton).setVisibility(selectionMode && !selectedIds.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.deleteMultipleButton).setVisibility(selectionMode ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.deleteMultipleCancelButton).setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.textView).setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);
        ((TextView) findViewById(R.id.textView)).setText(selectedIds.size() + " selected");
    }

    /**
     * Back goes to GalleryActivity instead of finishing this activity.
     */
    @Override
    public void onBackPressed() {
        openGallery();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_grid);

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });
        findViewById(R.id.gridButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GalleryGridActivity.this, GalleryActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Starts with three columns, and onWindowFocusChanged replaces this once the window width
        // is known.
        gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);

        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {

            // Rows are read in reverse order, so with 10 rows position 0 reads cursor row 9, the
            // last row the query returned. Holders are recycled, so every listener and visibility
            // is set again on each bind.
            public void bindHolder(final GridItemHolder viewHolder, final int position) {
                if (cursor == null || database == null) return;

                // newest entries are shown first
                cursor.moveToPosition(cursor.getCount() - 1 - position);
                cursor.getString(cursor.getColumnIndex("filteredfile"));
                final long id = cursor.getLong(cursor.getColumnIndex("id"));

                final boolean selected = selectionMode && selectedIds.contains(id);

                // The thumbnail is fetched from the database on the main thread each time a cell
                // is bound.
                viewHolder.imageView.setImageBitmap(database.getThumbnail(id));

                viewHolder.buttonOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GalleryActivity.savedPosition = position + 1;
                        Intent intent = new Intent(GalleryGridActivity.this, GalleryActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                });
                // setSelectionMode(true) clears any earlier selection and rebinds the whole grid.
                // Then only the pressed entry is added and its cell is rebound to show it as
                // selected.
                viewHolder.buttonOverlay.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        setSelectionMode(true);
                        if (!selectionMode) return true;
                        selectedIds.clear();
                        selectedIds.add(id);
                        updateSelectionViews();

                        notifyItemChanged(position);

                        return true;
                    }
                });
                // Removes any touch listener left on a recycled holder's overlay.
                viewHolder.buttonOverlay.setOnTouchListener(null);

                // The video marker is shown only when the unfilteredfile column holds exactly the
                // empty string.
                viewHolder.videoMarker.setVisibility(
                        "".equals(cursor.getString(cursor.getColumnIndex("unfilteredfile")))
                        ? View.VISIBLE : View.GONE);

                // Selected cells are drawn at 90% size to set them apart from unselected ones.
                float scale = selected ? 0.9f : 1.0f;
                viewHolder.imageGroup.setScaleX(scale);
                viewHolder.imageGroup.setScaleY(scale);


                viewHolder.unselectedCheck.setVisibility(selectionMode && !selected ? View.VISIBLE : View.GONE);
                viewHolder.selectedCheck.setVisibility(selectionMode && selected ? View.VISIBLE : View.GONE);

                // In selection mode a tap toggles selection instead of opening the entry. The
                // long-press listener set above is removed so a long press cannot restart the
                // selection.
                if (selectionMode) {
                    viewHolder.buttonOverlay.setOnLongClickListener(null);
                    viewHolder.buttonOverlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The toggle updates this cell's checks and scale directly and plays
                            // an animation instead of rebinding it. The scale is reset to 1.0
                            // first so the animation starts from full size.
                            viewHolder.imageGroup.setScaleX(1.0f);
                            viewHolder.imageGroup.setScaleY(1.0f);
                            if (selectedIds.contains(id)) {
                                viewHolder.unselectedCheck.setVisibility(View.VISIBLE);
                                viewHolder.selectedCheck.setVisibility(View.GONE);
                                selectedIds.remove(id);
                                viewHolder.imageGroup.startAnimation(AnimationUtils.loadAnimation(GalleryGridActivity.this, R.anim.grid_unselect));

                                // Deselecting the last item leaves selection mode, which clears
                                // the set and rebinds every cell back to normal taps.
                                if (selectedIds.isEmpty()) {
                                    setSelectionMode(false);
                                }
                            } else {
                                viewHolder.unselectedCheck.setVisibility(View.GONE);
                                viewHolder.selectedCheck.setVisibility(View.VISIBLE);
                                selectedIds.add(id);
                                viewHolder.imageGroup.startAnimation(AnimationUtils.loadAnimation(GalleryGridActivity.this, R.anim.grid_select));
                            }
                            updateSelectionViews();
                        }
                    });
                }

            }

            @Override
            public int getItemCount() {
                // The cursor is null from onPause until onResume, so the grid reports no items
                // rather than reading a closed cursor.
                if (cursor == null || database == null) return 0;

                return cursor.getCount();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindHolder((GridItemHolder) holder, position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                return createHolder(viewGroup, viewType);
            }

            public GridItemHolder createHolder(ViewGroup viewGroup, int viewType) {
                // The parent is passed for layout parameters, but the view is not attached,
                // because RecyclerView attaches it itself.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gallery_grid_item, viewGroup, false);
                return new GridItemHolder(view);
            }

        };

        recyclerView.setAdapter(adapter);


        findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu menu = new PopupMenu(GalleryGridActivity.this, v);
                MenuInflater inflater = menu.getMenuInflater();
                inflater.inflate(R.menu.gallery_grid_menu, menu.getMenu());

                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_delete_multiple:
                                setSelectionMode(true);
                                break;
                            case R.id.action_delete_cancel:
                                setSelectionMode(false);
                                break;
                            case R.id.action_rate:
                                AppUtils.rateApp(GalleryGridActivity.this);
                                break;
                            default:
                                return false;
                        }
                        return true;
                    }
                });

                // Only the menu entry that fits the current mode is shown, either start selecting
                // or cancel.
                menu.getMenu().findItem(R.id.action_delete_multiple).setVisible(!selectionMode);
                menu.getMenu().findItem(R.id.action_delete_cancel).setVisible(selectionMode);

                menu.show();
            }
        });

        findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count in the title and message is taken when the dialog opens.
                new android.app.AlertDialog.Builder(GalleryGridActivity.this)
                        .setTitle("Delete " + selectedIds.size() + " selected files?")
                        .setMessage("Do you really want to permanently delete all " + selectedIds.size() + " selected files?")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each entry's filteredfile and unfilteredfile are removed with
                                // Context.deleteFile, which takes a file name in the app's private
                                // storage. imagefile and videofile are removed as File paths. The
                                // database row is deleted after its files.
                                for (Long id : selectedIds) {
                                    JSONObject entry = database.getEntry(id.longValue());
                                    if (entry.has("filteredfile"))
                                        deleteFile(entry.optString("filteredfile"));
                                    if (entry.has("unfilteredfile"))
                                        deleteFile(entry.optString("unfilteredfile"));

                                    if (entry.has("imagefile"))
                                        new File(entry.optString("imagefile")).delete();
                                    if (entry.has("videofile"))
                                        new File(entry.optString("videofile")).delete();
                                    database.delete(id);
                                }
                                // The mode is reset directly rather than through setSelectionMode,
                                // so the grid is rebound only once, after the cursor is reopened
                                // on the remaining rows.
                                selectedIds.clear();
                                selectionMode = false;
                                cursor.close();
                                cursor = database.queryAll();

                                recyclerView.getAdapter().notifyDataSetChanged();
                                // When no rows remain, the empty view replaces the grid.
                                findViewById(R.id.emptyView).setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
                                recyclerView.setVisibility(cursor.getCount() == 0 ? View.GONE : View.VISIBLE);
                                updateSelectionViews();
                            }
                        })
                        .show();
            }
        });

        findViewById(R.id.deleteMultipleButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectionMode(true);
            }
        });
        findViewById(R.id.deleteMultipleCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectionMode(false);
            }
        });



        // Asks for storage read and write permission on every creation of the activity.
        AppUtils.requestPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        });

    }

    @Override
    protected void onDestroy() {
        log("onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        log("onPause");
        // Closing the cursor and setting it to null makes getItemCount return 0. The notify that
        // follows stops the RecyclerView from binding against the closed cursor.
        cursor.close();
        cursor = null;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        adapter.notifyDataSetChanged();

        super.onPause();
    }

    @Override
    protected void onResume() {
        log("onResume");
        super.onResume();

        // A new cursor is opened on every resume, and selection mode is dropped, so a selection
        // never survives leaving the screen.
        database = GalleryDatabase.getInstance(getApplicationContext());
        cursor = database.queryAll();

        recyclerView.getAdapter().notifyDataSetChanged();
        findViewById(R.id.emptyView).setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(cursor.getCount() == 0 ? View.GONE : View.VISIBLE);


        selectionMode = false;
        selectedIds.clear();
        updateSelectionViews();


        // Migrations run after the grid is filled from the current database contents.
        Migrations.run(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // s is 150dp in pixels, and the column count is round((w/s + 3) / 2), at least 1. For
            // example, w = 1080 and s = 450 give (2.4 + 3) × 0.5 = 2.7, so 3 columns. w = 2400
            // gives (5.33 + 3) × 0.5 ≈ 4.17, so 4 columns.
            int w = getWindow().getDecorView().getWidth();
            int s = (int)AppUtils.dpToPx(this, 150.0f);

            log("w " + w);
            log("s " + s);

            // column count grows with the window width
            gridLayoutManager.setSpanCount(Math.max(1, (int)Math.round((1.0f * w / s + 3.0) * 0.50)));
        }
    }

    /**
     * Looks up a grid cell's child views once so bindHolder can reuse them. check0 is the
     * unselected mark and check1 the selected mark.
     */
    class GridItemHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        View buttonOverlay;
        View videoMarker;
        View unselectedCheck;
        View selectedCheck;
        View imageGroup;

        public GridItemHolder(View view) {
            super(view);

            imageView = (ImageView) view.findViewById(R.id.imageView);
            buttonOverlay = view.findViewById(R.id.buttonOverlay);
            videoMarker = view.findViewById(R.id.videoMarker);

            unselectedCheck = view.findViewById(R.id.check0);
            selectedCheck = view.findViewById(R.id.check1);

            imageGroup = view.findViewById(R.id.imageGroup);
        }
    }
}
