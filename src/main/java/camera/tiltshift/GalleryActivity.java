/*
 * A swipeable gallery screen over the rows of GalleryDatabase.queryAll: page 0 leads back to the
 * camera, and pages 1 to N show the N stored photos and videos. Page p maps to cursor row
 * itemCount - 1 - p, so page 1 shows the last row. Every action (share, edit, delete, info, open
 * with) first positions the shared cursor on the pager's current page and then reads columns or
 * the JSON metadata from it. onResume opens the cursor and builds the adapter, and onPause
 * detaches the adapter and closes the cursor, so the cursor is only read between those two calls.
 * A single inline video player lives inside the current page and is torn down by stopVideo before
 * any navigation.
 */
package camera.tiltshift;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends AppCompatActivity {
	static final String TAG = AppUtils.makeTag ("Gallery");
	private ViewPager pager;
	/**
	 * Pager page restored in onResume and recorded in onPause; static, so it survives the activity
	 * being recreated. Value 1 is the first item page.
	 */
	public static int savedPosition = 1;
	
	private GalleryDatabase database;
	private Cursor cursor;
	/**
	 * Page count for the adapter: the cursor's row count plus the camera page, but never below 2,
	 * so an empty gallery still has a page 1 that shows "Empty".
	 */
	private int itemCount;
	
	public static void resetSavedPosition () {
		savedPosition = 1;
	}

	// Page 0 leads back to the camera, so gallery items start at page 1.
	boolean isValidPosition (int position) {
		// Valid item pages are 1 through cursor.getCount(). For example, with 3 rows pages 1 to 3
		// are valid and page 0 is not; with 0 rows page 1 is the placeholder and also invalid.
		if (position == 0)
			return false;
		if (position == 1 && cursor.getCount () == 0) 
			return false;
		return position < cursor.getCount () + 1;
	}
	
	void moveCursorTo (int position) {
		// An invalid page leaves the cursor where it was, so callers must check isValidPosition
		// themselves before reading columns.
		if (! isValidPosition (position))
			return;
		// Reverse mapping: with 3 rows itemCount is 4, so page 1 reads row 2 and page 3 reads row
		// 0.
		cursor.moveToPosition (itemCount - 1 - position);
	}
	
	@Override
	public boolean dispatchTouchEvent (MotionEvent event) {
		// While TouchLock is held, every touch is consumed here before any view sees it.
		if (TouchLock.isLocked ())
			return true;
		return super.dispatchTouchEvent (event);
	}
	
	void goToPage (int position) {
		moveCursorTo (position);
		pager.setCurrentItem (position);
		updateControls (position);
	}
	
	void updateControls (int position) {
		
		// Reaching page 0, by swiping or by goToPage, launches the camera activity, so that page
		// never acts as a viewer.
		if (position == 0) {
			startActivity (new Intent (this, MainActivity2.class));
			playCloseAnimation ();
		}
		
		// Button visibility follows the pager's current item, and only the edit button
		// additionally depends on the media type of the given page.
		int visible = isValidPosition (pager.getCurrentItem ()) ? View.VISIBLE : View.INVISIBLE;
		findViewById (R.id.shareButton).setVisibility (visible);
		findViewById (R.id.editButton).setVisibility (visible);
		findViewById (R.id.deleteButton).setVisibility (visible);
		if (isValidPosition (position)) {
			moveCursorTo (position);
			// Videos have no edit path, so the edit button stays hidden for them.
			if (isVideo ()) {
				findViewById (R.id.editButton).setVisibility (View.INVISIBLE);
			}
		}
	}
	
	void backToCamera () {
		stopVideo ();
		startActivity (new Intent (this, MainActivity2.class));
		playCloseAnimation ();
	}
	
	void shareItem () {
		stopVideo ();
		moveCursorToCurrent ();
		if (! isValidPosition (pager.getCurrentItem ()))
			return;
		findViewById (R.id.bigshield).setVisibility (View.GONE);		
		// Requests portrait before the share sheet opens; onWindowFocusChanged uses that request
		// to show bigshield while focus is away and to switch back to landscape afterwards.
		if (! AppUtils.keepsOrientation (this))
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		AppUtils.share (this, cursor.getLong (cursor.getColumnIndex ("id")));
	}
	
	void editItem () {
		stopVideo ();
		if (! isValidPosition (pager.getCurrentItem ()))
			return;
		moveCursorToCurrent ();
		Intent intent = new Intent (this, MainActivity2.class);
		// The edit flow passes the stored JSON metadata string to the camera activity instead of
		// an id.
		intent.putExtra (Intent.EXTRA_TEXT, cursor.getString (cursor.getColumnIndex ("metadata")));
		intent.putExtra ("TiltShiftCameraEditTiltShiftPhoto", true);
		startActivity (intent);
		playCloseAnimation ();
	}
	
	void deleteItem () {
		stopVideo ();
		if (! isValidPosition (pager.getCurrentItem ()))
			return;
		moveCursorToCurrent ();
		// The page and row values are captured now because the dialog callbacks run later, after
		// the cursor may have moved or been replaced.
		final int position = pager.getCurrentItem ();
		final long id = cursor.getLong (cursor.getColumnIndex ("id"));
		final String metadata = cursor.getString (cursor.getColumnIndex ("metadata"));
		JSONObject metaObject = new JSONObject ();
		try {
			// If the metadata does not parse, metaJson stays empty, every optString returns "",
			// and the item is handled by the photo branch.
			metaObject = new JSONObject (metadata);
		} catch (JSONException e) {
			e.printStackTrace ();
		}
		final JSONObject metaJson = metaObject;
			
		if ("video".equals (metaJson.optString ("type"))) {
			new AlertDialog.Builder(this)
			.setMessage ("Permanently delete this video?")
			.setNegativeButton ("Cancel", null)
			.setPositiveButton ("Delete", new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					// Video deletion cannot be undone: the row goes first, then the private files
					// named in the metadata and the video file at its absolute path.
					database.delete (id);
					getFileStreamPath (metaJson.optString ("metafile")).delete ();
					new File (metaJson.optString ("videofile")).delete ();	
					getFileStreamPath (metaJson.optString ("filteredfile")).delete ();
					getFileStreamPath (metaJson.optString ("unfilteredfile")).delete ();
					
					reloadCursor ();
					pager.getAdapter ().notifyDataSetChanged ();
					// The same page index now shows the item that followed the deleted one;
					// POSITION_NONE in the adapter forces every page to be rebuilt from the new
					// cursor.
					goToPage (position);
					
					Snackbar.make (pager, "Video deleted", Snackbar.LENGTH_SHORT).show ();
				}
			}).show (); 
		} else {
			new AlertDialog.Builder (this)
			.setTitle ("Delete Photo")
			.setMessage ("Do you really want to delete this photo?")
			.setNegativeButton ("Cancel", null)
			.setPositiveButton ("Delete", new DialogInterface.OnClickListener () {
				@Override
				public void onClick (DialogInterface dialog, int which) {
									
					database.delete (id);
							
					reloadCursor ();
					pager.getAdapter ().notifyDataSetChanged ();
					goToPage (position);
				
					// The private files are resolved with getFileStreamPath from their names, but
					// imagefile is used as a full path.
					final File metaFile = getFileStreamPath (metaJson.optString ("metafile"));
					final File imageFile = new File (metaJson.optString ("imagefile"));
					final File filteredFile = getFileStreamPath (metaJson.optString ("filteredfile"));
					final File unfilteredFile = getFileStreamPath (metaJson.optString ("unfilteredfile"));								
				
					// Keep the files aside so the deletion can be undone
					final File metaFileBackup = getFileStreamPath ("metafile0");
					// The backup names are fixed, so they hold the files of one deleted photo at a
					// time.
					final File filteredFileBackup = getFileStreamPath ("filteredfile0");
					final File unfilteredFileBackup = getFileStreamPath ("unfilteredfile0");
					
					metaFile.renameTo (metaFileBackup);
					// The visible image file is deleted outright, not backed up; undo recreates it
					// from the filtered file.
					imageFile.delete ();
					filteredFile.renameTo (filteredFileBackup);
					unfilteredFile.renameTo (unfilteredFileBackup);						
					
					// Refreshes the media store so other apps stop listing the removed image.
					AppUtils.updateMediaStore (GalleryActivity.this, imageFile);
					
					Snackbar snackbar = Snackbar.make (pager, "Image deleted", Snackbar.LENGTH_LONG);
					
					snackbar.setAction ("Undo", new View.OnClickListener () {
						@Override
						public void onClick (View v) {
							// Undo moves the backups back to their original names before copying
							// from filteredFile, because the copy reads that restored file.
							metaFileBackup.renameTo (metaFile);
							filteredFileBackup.renameTo (filteredFile);
							unfilteredFileBackup.renameTo (unfilteredFile);
							String message = "Image restored";
							// Recreates the image file as a byte-for-byte copy of the filtered
							// file, in 1 KB chunks.
							try (InputStream in  = new FileInputStream (filteredFile);
									OutputStream out = new FileOutputStream (imageFile)) {
								byte[] buf = new byte[1024];
								int len;
								while ((len = in.read(buf)) > 0) {
									out.write(buf, 0, len);
								}
							} catch (IOException e) {
								message = "Image could not be restored";
							}
							
							try {
								// Reinserts the original metadata under the same id, so the row
								// gets back its previous identity.
								database.insert (new JSONObject (metadata), id);
							} catch (JSONException e) {
								message = "Image could not be restored";
							}
							
							reloadCursor ();
							pager.getAdapter ().notifyDataSetChanged ();
							// Returns to the page the item was deleted from, which now holds the
							// restored item again.
							goToPage (position);
							AppUtils.updateMediaStore (GalleryActivity.this, imageFile);
							Snackbar.make (v, message, Snackbar.LENGTH_SHORT).show ();
							
						}
					});
					
					snackbar.show ();
				}
			}).show (); 
		}
	}
	
	void openGrid () {
		stopVideo ();
		startActivity (new Intent (this, GalleryGridActivity.class));
		// Zero animations make the switch to the grid view immediate.
		this.overridePendingTransition(0, 0);
	}
	
	
	
	@Override
	public void onBackPressed () {
		// Back always returns to the camera, with the same close animation as the back button.
		backToCamera ();
	}
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		
		setContentView (R.layout.activity_gallery);
		
		findViewById (R.id.backButton).setOnClickListener (new View.OnClickListener () {
		    @Override
		    public void onClick (View v) {
		    	backToCamera ();
		    }
		});
	
		pager = (ViewPager) findViewById (R.id.pager);
	
		findViewById (R.id.shareButton).setOnClickListener (new View.OnClickListener () {
		    @Override
		    public void onClick (View v) {
		    	shareItem ();
		    }
		});
		
		findViewById (R.id.editButton).setOnClickListener (new View.OnClickListener () {
		    @Override
		    public void onClick (View v) {
		    	editItem ();
		    }
		});
		
		findViewById (R.id.gridButton).setOnClickListener (new View.OnClickListener () {
		    @Override
		    public void onClick (View v) {
		    	openGrid ();
		    }
		});
	
		findViewById (R.id.deleteButton).setOnClickListener (new View.OnClickListener () {
		    @Override
		    public void onClick (View v) {
		    	deleteItem ();
		    }
		});
		
		findViewById (R.id.menuButton).setOnClickListener (new View.OnClickListener () {
		    @Override
		    public void onClick (View v) {
		        PopupMenu popupMenu = new PopupMenu (GalleryActivity.this, v);
		        popupMenu.getMenuInflater ().inflate (R.menu.gallery_menu, popupMenu.getMenu());
		        popupMenu.setOnMenuItemClickListener (new PopupMenu.OnMenuItemClickListener () {
		            @Override
		            public boolean onMenuItemClick (MenuItem item) {
		            	switch (item.getItemId ()) {
			            	case R.id.action_rate:
			            		rateApp ();
			            		return true;
		            		case R.id.action_info:
		            			showInfo ();
		            			return true;
		            		case R.id.action_open_with:
		            			openWith ();
		            			return true;
		            	}
		            	return false;
		            }
		        });
		        // Info and Open with need a real item, so they are disabled on the camera page and
		        // on the empty placeholder.
		        boolean validPosition = isValidPosition (pager.getCurrentItem ());
		 		popupMenu.getMenu ().findItem (R.id.action_info).setEnabled (validPosition);
		 		popupMenu.getMenu ().findItem (R.id.action_open_with).setEnabled (validPosition);
		 		
		 		popupMenu.show ();
		    }
		});
		
		AppUtils.requestPermissions (this, new String [] {Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE});
		
	}
	
	@Override
	protected void onPause () {
		stopVideo ();
		// The adapter is detached before the cursor is closed, because instantiateItem reads the
		// cursor and must not run against a closed one.
		savedPosition = pager.getCurrentItem ();
		pager.setAdapter (null);
		if (cursor != null) {
			cursor.close ();
			cursor = null;
		}
		super.onPause ();
	}
	
	@Override
	protected void onResume () {
		super.onResume ();
		
		database = GalleryDatabase.getInstance (getApplicationContext ());
		// Reopens the cursor and recomputes itemCount before the adapter asks for getCount.
		reloadCursor ();
		
		// Page 0 would immediately launch the camera, so a saved value of 0 or less becomes the
		// first item page.
		if (savedPosition <= 0)
			savedPosition = 1;
		
		pager.setAdapter (new PagerAdapter () {
			@Override
			public int getCount () {
				return itemCount;
			}
	        @Override
			public int getItemPosition (final Object object) {
	        	// Reporting every page as changed makes notifyDataSetChanged destroy and rebuild
	        	// all pages after a delete or undo, instead of keeping views bound to old rows.
	        	return POSITION_NONE;
	        }
	        @Override
			public Object instantiateItem (final ViewGroup container, final int position) {
	    		View view;
	    		// Empty gallery: page 1 is a centered "Empty" label instead of an item page.
	    		if (position == 1 && cursor.getCount () == 0) {
	    			view = new TextView (GalleryActivity.this);
	    			((TextView) view).setText ("Empty");
	    			((TextView) view).setGravity (Gravity.CENTER);
	    			container.addView (view);
	    		} else if (position == 0) {
	    			view = new FrameLayout (GalleryActivity.this);
			    	getLayoutInflater ().inflate (R.layout.view_back_to_camera, (ViewGroup) view);
			    	container.addView (view);
	    		} else {
					// Adjacent pages are instantiated in any order, so the cursor is positioned
					// for this page and everything the delayed tasks need is read from it right
					// away.
					moveCursorTo (position);
	    			view = new FrameLayout (GalleryActivity.this);
	    			final View pageView = view;
	    			getLayoutInflater ().inflate (R.layout.gallery_page, (ViewGroup) view);
	    			// The stored thumbnail is shown at once, and the full-size decode below
	    			// replaces it.
	    			Bitmap bitmap = database.getThumbnail (cursor.getLong (cursor.getColumnIndex ("id")));
			    	
	    			final ImageView imageView = (ImageView) view.findViewById (R.id.imageView);
			    	imageView.setImageBitmap (bitmap);
		
			    	final File file = getFileStreamPath (cursor.getString (cursor.getColumnIndex ("filteredfile")));
			    	final int width = cursor.getInt (cursor.getColumnIndex ("width"));
			    	final int height = cursor.getInt (cursor.getColumnIndex ("height"));
			    	final ProgressBar progressBar = (ProgressBar) view.findViewById (R.id.progressBar);
			    	progressBar.setVisibility (View.INVISIBLE);
			    	imageView.postDelayed (new Runnable () {
						@Override
						public void run () {
							// The spinner appears only if the full image has not loaded within 500
							// ms; a finished load sets it to GONE, which this INVISIBLE check
							// skips.
							if (progressBar.getVisibility () == View.INVISIBLE) {
								if (Build.VERSION.SDK_INT >= 21)
					                progressBar.setIndeterminateTintList (ColorStateList.valueOf (0x88FFFFFF));
								progressBar.setVisibility (View.VISIBLE);
							}
						}
			    	}, 500);
			    	
			    	imageView.postDelayed (new Runnable () {
						@Override
						public void run () {
					    	int maxWidth = pager.getWidth ();
					    	int maxHeight = pager.getHeight ();
					    	// Integer division gives the downsampling factor, taking the smaller
					    	// of the two ratios and at least 1. For example, a 4000 x 3000 photo
					    	// in a 1000 x 700 pager gives min(4, 4) = 4; in a 1080 x 1920 pager it
					    	// gives min(3, 1) = 1.
					    	final int sampleSize = Math.max (1, Math.min (width / maxWidth, height / maxHeight));
					    	Log.i (TAG, "sampleSize " + sampleSize);
					    	
					    	Thread thread = new Thread () {
					    		public void run () {
					    			BitmapFactory.Options options = new BitmapFactory.Options ();
					    			options.inSampleSize = sampleSize;
						    		
					    			final Bitmap bitmap = BitmapFactory.decodeFile (file.toString (), options);
						    		
						    		// If decoding fails, the thumbnail and spinner stay as they
						    		// are.
						    		if (bitmap != null) {
					    				runOnUiThread (new Runnable () {
											@Override
											public void run () {
												AppUtils.log ("image loaded " + file.toString ());
												imageView.setImageBitmap (bitmap);
												progressBar.setVisibility (View.GONE);
											}
					    				});
					    			} 
					    		}
					    	};
							thread.start ();
							// In debug or testing mode the decode is awaited on the UI thread and
							// starts without delay, so the full image is set before this task
							// returns.
							if (AppUtils.debug || AppUtils.testing) {
								try {
									thread.join ();
								} catch (InterruptedException e) {
									e.printStackTrace ();
								}
							}
						}
			    	}, (! AppUtils.debug && ! AppUtils.testing) ? 50 : 0);
		
			    	boolean isVideo = isVideo ();
			    	
			    	view.findViewById (R.id.playButton).setVisibility (isVideo ? View.VISIBLE : View.GONE);
			    	
			    	if (isVideo) {
			    		view.findViewById (R.id.playButton).setOnClickListener (new View.OnClickListener () {
							@Override
							public void onClick (View v) {
								final VideoView videoView;
								// The click can come long after the page was built, so the cursor
								// is moved back to this page before its metadata is read.
								moveCursorTo (position);
								String metadata = cursor.getString (cursor.getColumnIndex ("metadata"));
								JSONObject json = new JSONObject ();
								try {
									json = new JSONObject (metadata);
								} catch (JSONException e) {
									e.printStackTrace ();
									Toast.makeText (GalleryActivity.this, "ERROR: Can't play video.", Toast.LENGTH_SHORT).show ();
								}
								final ViewGroup container = (ViewGroup) pageView.findViewById (R.id.itemVideoFrame);
								// Records which page holds the active player; stopVideo empties
								// that container.
								videoContainer = container;
								getLayoutInflater ().inflate (R.layout.video_player, container);
								videoView = (VideoView) container.findViewById (R.id.videoView);
								AppUtils.log (json.optString ("videofile"));
								videoView.setVideoPath (json.optString ("videofile"));
								videoView.setOnPreparedListener (new MediaPlayer.OnPreparedListener () {
									@Override
									public void onPrepared (MediaPlayer mp) {
										mp.start ();
									}
								});
								videoView.setOnCompletionListener (new MediaPlayer.OnCompletionListener () {
									@Override
									public void onCompletion (MediaPlayer mp) {
										videoView.postDelayed (new Runnable () {
											@Override
											public void run () {
												// Stops only if this player is still the active one,
												// so a video started within the 300 ms delay is not
												// closed by the old one finishing.
												if (videoContainer == container)
													stopVideo ();
											}
										}, 300);
									}
								});
								
								findViewById (R.id.videoViewBackground).setOnTouchListener (new View.OnTouchListener () {
									@Override
									public boolean onTouch (View v, MotionEvent event) {
										// A touch on the player background stops playback;
										// returning false lets the same touch continue to other
										// views.
										if (event.getActionMasked () == MotionEvent.ACTION_DOWN) {
											stopVideo ();
										}
										return false;
									}
								});
							}
			    			
			    		});
			    	}
			    	
			    	container.addView (view);
	    		}
	        	return view;
	        }
	
	        @Override
			public void destroyItem (final ViewGroup container, final int position, final Object object) {
	            container.removeView ((View) object);
	        }
	
	        @Override
			public boolean isViewFromObject (final View view, final Object object) {
	            return object == view;
	        }
		});
		
		// An out-of-range saved position, for example after items were deleted elsewhere, goes to
		// the last item instead.
		goToPage (Math.min (savedPosition, itemCount - 1));
		pager.getAdapter ().notifyDataSetChanged ();
		
		pager.setOnPageChangeListener (new ViewPager.OnPageChangeListener () {
			@Override
			public void onPageScrolled (int position, float offset, int offsetPixels) {
			}
			@Override
			public void onPageSelected (int position) {
				updateControls (position);
			}
			@Override
			public void onPageScrollStateChanged (int state) {
			}
		});
		
		updateControls (pager.getCurrentItem ());

		Migrations.run (this);
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged (hasFocus);
		if (hasFocus) {
			// Regaining focus after share or open-with, which requested portrait, switches the
			// request to landscape and removes the shield.
			if (getRequestedOrientation () == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			findViewById (R.id.bigshield).setVisibility (View.GONE);
		} else {
			// While another window has focus after a portrait request, bigshield covers the
			// gallery.
			if (getRequestedOrientation () == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				findViewById (R.id.bigshield).setVisibility (View.VISIBLE);
			} else {
				findViewById (R.id.bigshield).setVisibility (View.GONE);
			}
		}
	}

	void showInfo () {
		stopVideo ();
		moveCursorToCurrent ();
		if (! isValidPosition (pager.getCurrentItem ()))
			return;
		
		JSONObject metaObject = new JSONObject ();
		try {
			metaObject = new JSONObject (cursor.getString (cursor.getColumnIndex ("metadata")));
		} catch (JSONException e) {
			e.printStackTrace ();
		}
		// Media type here comes from a non-empty videofile entry in the metadata, not from the
		// unfilteredfile column that isVideo() checks.
		boolean isVideo = metaObject.has ("videofile") && ! "".equals (metaObject.optString ("videofile"));
		
		String path = isVideo ? metaObject.optString ("videofile") : cursor.getString (cursor.getColumnIndex ("imagefile"));
		
		int width = cursor.getInt (cursor.getColumnIndex ("width"));
		int height = cursor.getInt (cursor.getColumnIndex ("height"));
		
		LinkedList<Pair <String, String>> strings = 
				new LinkedList<Pair <String, String>> ();		
		
		strings.add (new Pair ("Path", path));
		strings.add (new Pair ("Type", isVideo ? "Video" : "Photo"));
		
		strings.add (new Pair ("Resolution", "" + width + " x " + height));
		// File.length reports 0 for a missing file, so the dialog then shows a size of zero.
		strings.add (new Pair ("Size", Formatter.formatFileSize (this, new File (path).length ())));
		
		long duration = -1;
		
		if (isVideo) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
				// extractMetadata can return null, and Long.parseLong then throws
				// NumberFormatException, an IllegalArgumentException that is caught below and
				// leaves duration at -1.
				duration = Long.parseLong (retriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_DURATION));
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace ();
			}
			try {
				retriever.release ();
			} catch (IOException ex) {
				ex.printStackTrace ();
			}
			
			if (duration > 0) {
				// Milliseconds are rounded to the nearest second: 61499 ms becomes (61499 + 500) /
				// 1000 = 61 s, shown as 01:01.
				strings.add (new Pair ("Duration", DateUtils.formatElapsedTime ((duration + 500) / 1000)));
			}
		}
		
		LinearLayout layout = new LinearLayout (this);
		layout.setOrientation (LinearLayout.VERTICAL);
		for (Pair <String, String> string : strings) {
			View view = getLayoutInflater ().inflate (R.layout.info_item, null);
			((TextView) view.findViewById (R.id.key)).setText (string.first);
			((TextView) view.findViewById (R.id.value)).setText (string.second);
			layout.addView (view);
		}
		
		new AlertDialog.Builder(this)
		.setTitle (new File (path).getName ())
		.setView (layout)
		.show ();
	}
	
	void openWith () {
		stopVideo ();
		moveCursorToCurrent ();
		if (! isValidPosition (pager.getCurrentItem ()))
			return;
		JSONObject metaObject = new JSONObject ();
		try {
			metaObject = new JSONObject (cursor.getString (cursor.getColumnIndex ("metadata")));
		} catch (JSONException e) {
			e.printStackTrace ();
		}
		boolean isVideo = metaObject.has ("videofile") && ! "".equals (metaObject.optString ("videofile"));
		
		String path = isVideo ? metaObject.optString ("videofile") : cursor.getString (cursor.getColumnIndex ("imagefile"));
		
		AppUtils.log (path);
		if (! AppUtils.keepsOrientation (this))
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (isVideo) {
			startActivity (new Intent (Intent.ACTION_VIEW)
		    	.setDataAndType(Uri.fromFile(new File (path)), "video/*"));
		} else {
			// Photos are passed through prepareForViewing by id before the viewer intent is sent;
			// videos go straight to the file URI.
			AppUtils.prepareForViewing (this, cursor.getLong (cursor.getColumnIndex ("id")));
			startActivity (new Intent (Intent.ACTION_VIEW)
	    		.setDataAndType(Uri.fromFile(new File (path)), "image/*"));
		}
	}
	
	void rateApp () {
		AppUtils.rateApp (this);
	}
	
	void playCloseAnimation () {
		this.overridePendingTransition(0, R.anim.gallery_close);
	}

	void moveCursorToCurrent () {
		moveCursorTo (pager.getCurrentItem ());
	}
	
	void reloadCursor () {
		// The previous cursor is closed before the query so that only one is open at a time.
		if (cursor != null) {
			cursor.close ();
			cursor = null;
		}
		cursor = database.queryAll ();
		
		itemCount = cursor.getCount () + 1;
		if (itemCount < 2)
			itemCount = 2;
	}
	
	boolean isVideo () {
		// An empty unfilteredfile column marks the current cursor row as a video; callers must
		// position the cursor first.
		return "".equals (cursor.getString (cursor.getColumnIndex ("unfilteredfile")));
	}

	/**
	 * Container of the running inline player, or null when no video is playing.
	 */
	ViewGroup videoContainer;
	
	void stopVideo () {
		// Safe to call repeatedly: without an active player it does nothing.
		if (videoContainer != null) {
			videoContainer.removeAllViews ();
			videoContainer = null;
		}
	}
}
