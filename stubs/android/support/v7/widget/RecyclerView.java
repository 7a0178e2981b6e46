// Stand-in for the support library's android.support.v7.widget.RecyclerView with a grid layout:
// cells come only from its Adapter and sit in rows of square cells, as many per row as its
// GridLayoutManager says. Only the cells in view are made and bound: a vertical drag scrolls, and
// ViewHolders leaving the view are reused for the cells coming in. The adapter's
// notifyDataSetChanged rebinds every cell in view, notifyItemChanged one, and both lay the grid
// out again.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Lays out the adapter's cells as square tiles, column count from the GridLayoutManager, and binds
 * only the rows in view; holders scrolled out are reused for cells scrolling in. Unlike the
 * support library, this stub does its own scrolling and layout instead of handing them to the
 * layout manager.
 */
public class RecyclerView extends ViewGroup {
	public static abstract class Adapter {
		RecyclerView view;

		public abstract int getItemCount ();

		public abstract void onBindViewHolder (ViewHolder holder, int position);

		public abstract ViewHolder onCreateViewHolder (ViewGroup parent, int viewType);

		public void notifyDataSetChanged () {
			if (view != null)
				view.changed (-1);
		}

		public void notifyItemChanged (int position) {
			if (view != null)
				view.changed (position);
		}
	}

	public static abstract class ViewHolder {
		public final View itemView;

		/**
		 * The support library throws IllegalArgumentException on a null itemView; this stub does
		 * not check.
		 */
		public ViewHolder (View itemView) {
			this.itemView = itemView;
		}
	}

	Adapter adapter;
	GridLayoutManager manager;
	final SparseArray<ViewHolder> cells = new SparseArray<ViewHolder> ();
	final ArrayList<ViewHolder> free = new ArrayList<ViewHolder> ();
	float downY, lastY;
	boolean dragging;

	public RecyclerView (Context context, AttributeSet attrs) {
		super (context, attrs);
	}

	public void setLayoutManager (GridLayoutManager manager) {
		this.manager = manager;
		manager.view = this;
		requestLayout ();
	}

	public void setAdapter (Adapter adapter) {
		removeAllViews ();
		cells.clear ();
		free.clear ();
		this.adapter = adapter;
		// A null adapter throws here, unlike the support library, which accepts null to clear the
		// view.
		adapter.view = this;
		requestLayout ();
	}

	public Adapter getAdapter () {
		return adapter;
	}

	void changed (int position) {
		int count = adapter.getItemCount ();
		for (int i = 0; i < cells.size (); i++)
			if ((position < 0 || cells.keyAt (i) == position) && cells.keyAt (i) < count)
				adapter.onBindViewHolder (cells.valueAt (i), cells.keyAt (i));
		requestLayout ();
	}

	@Override
	protected void onMeasure (int widthSpec, int heightSpec) {
		setMeasuredDimension (getDefaultSize (0, widthSpec), getDefaultSize (0, heightSpec));
	}

	/** Keeps a holder for each cell in view, reusing those of the cells gone out of view. */
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		int columns = manager == null ? 1 : manager.columns;
		int size = (right - left) / columns;
		int count = adapter == null || size == 0 ? 0 : adapter.getItemCount ();
		int max = Math.max (0, (count + columns - 1) / columns * size - (bottom - top));
		if (getScrollY () > max)
			scrollTo (0, max);
		int first = size == 0 ? 0 : getScrollY () / size * columns;
		int last = size == 0 ? 0 : Math.min (count, (getScrollY () + bottom - top + size - 1) / size * columns);
		for (int i = cells.size () - 1; i >= 0; i--) {
			if (cells.keyAt (i) < first || cells.keyAt (i) >= last) {
				removeViewInLayout (cells.valueAt (i).itemView);
				free.add (cells.valueAt (i));
				cells.removeAt (i);
			}
		}
		for (int position = first; position < last; position++) {
			ViewHolder holder = cells.get (position);
			if (holder == null) {
				// The view type is always 0 here; the support library asks the adapter's
				// getItemViewType.
				holder = free.isEmpty () ? adapter.onCreateViewHolder (this, 0) : free.remove (free.size () - 1);
				addViewInLayout (holder.itemView, -1, holder.itemView.getLayoutParams () != null
						? holder.itemView.getLayoutParams () : generateDefaultLayoutParams (), true);
				adapter.onBindViewHolder (holder, position);
				cells.put (position, holder);
			}
			int x = position % columns * size, y = position / columns * size;
			holder.itemView.measure (MeasureSpec.makeMeasureSpec (size, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec (size, MeasureSpec.EXACTLY));
			holder.itemView.layout (x, y, x + size, y + size);
		}
		invalidate ();
	}

	@Override
	public boolean onInterceptTouchEvent (MotionEvent event) {
		return track (event);
	}

	@Override
	public boolean onTouchEvent (MotionEvent event) {
		track (event);
		return true;
	}

	boolean track (MotionEvent event) {
		float y = event.getY ();
		switch (event.getActionMasked ()) {
			case MotionEvent.ACTION_DOWN:
				downY = lastY = y;
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (! dragging && Math.abs (y - downY) > ViewConfiguration.get (getContext ()).getScaledTouchSlop ()) {
					dragging = true;
					lastY = y;
					if (getParent () != null)
						getParent ().requestDisallowInterceptTouchEvent (true);
				}
				if (dragging) {
					scrollTo (0, Math.max (0, getScrollY () + (int) (lastY - y)));
					lastY = y;
					requestLayout ();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}
}
