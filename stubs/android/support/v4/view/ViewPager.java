// Stand-in for the support library's android.support.v4.view.ViewPager: pages come only from its
// PagerAdapter, side by side one pager width apart; the current page and its two neighbours are
// kept. A horizontal swipe drags them and, released past a quarter of the width, moves to the next
// or previous page. Its OnPageChangeListener hears onPageSelected, onPageScrolled while scrolling
// and onPageScrollStateChanged (0 idle, 1 dragging).
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ViewPager extends ViewGroup {
	public interface OnPageChangeListener {
		void onPageScrolled (int position, float offset, int offsetPixels);
		void onPageSelected (int position);
		void onPageScrollStateChanged (int state);
	}

	PagerAdapter adapter;
	OnPageChangeListener listener;
	int current;
	SparseArray<Object> items = new SparseArray<Object> ();
	float downX;
	boolean dragging;

	public ViewPager (Context context, AttributeSet attrs) {
		super (context, attrs);
	}

	public void setAdapter (PagerAdapter adapter) {
		if (this.adapter != null) {
			for (int i = 0; i < items.size (); i++)
				this.adapter.destroyItem (this, items.keyAt (i), items.valueAt (i));
			items.clear ();
			this.adapter.pager = null;
		}
		this.adapter = adapter;
		current = 0;
		scrollTo (0, 0);
		if (adapter != null) {
			adapter.pager = this;
			populate ();
		}
	}

	public PagerAdapter getAdapter () {
		return adapter;
	}

	public void setOnPageChangeListener (OnPageChangeListener listener) {
		this.listener = listener;
	}

	public int getCurrentItem () {
		return current;
	}

	/**
	 * Jumps straight to the page; the library's setCurrentItem(int) scrolls there smoothly once
	 * the pager has been laid out.
	 */
	public void setCurrentItem (int item) {
		int count = adapter == null ? 0 : adapter.getCount ();
		item = Math.max (0, Math.min (item, count - 1));
		boolean changed = item != current;
		current = item;
		populate ();
		scrollTo (current * getWidth (), 0);
		if (changed && listener != null)
			listener.onPageSelected (item);
	}

	void dataChanged () {
		SparseArray<Object> kept = new SparseArray<Object> ();
		for (int i = 0; i < items.size (); i++) {
			int position = adapter.getItemPosition (items.valueAt (i));
			if (position == PagerAdapter.POSITION_NONE)
				adapter.destroyItem (this, items.keyAt (i), items.valueAt (i));
			else
				kept.put (position == PagerAdapter.POSITION_UNCHANGED ? items.keyAt (i) : position, items.valueAt (i));
		}
		items = kept;
		setCurrentItem (current);
	}

	/** Destroys the pages out of reach, then makes the current page and its neighbours. */
	void populate () {
		int count = adapter == null ? 0 : adapter.getCount ();
		for (int i = items.size () - 1; i >= 0; i--) {
			int position = items.keyAt (i);
			if (position < current - 1 || position > current + 1 || position >= count) {
				adapter.destroyItem (this, position, items.valueAt (i));
				items.removeAt (i);
			}
		}
		for (int position : new int [] {current, current - 1, current + 1})
			if (position >= 0 && position < count && items.indexOfKey (position) < 0)
				items.put (position, adapter.instantiateItem (this, position));
		requestLayout ();
	}

	@Override
	protected void onMeasure (int widthSpec, int heightSpec) {
		setMeasuredDimension (getDefaultSize (0, widthSpec), getDefaultSize (0, heightSpec));
		// Every page fills the pager, whatever layout params it was added with.
		for (int i = 0; i < getChildCount (); i++)
			getChildAt (i).measure (MeasureSpec.makeMeasureSpec (getMeasuredWidth (), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec (getMeasuredHeight (), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		for (int i = 0; i < getChildCount (); i++) {
			View child = getChildAt (i);
			int position = current;
			for (int j = 0; j < items.size (); j++)
				if (adapter.isViewFromObject (child, items.valueAt (j)))
					position = items.keyAt (j);
			child.layout (position * width, 0, position * width + width, bottom - top);
		}
		if (! dragging)
			scrollTo (current * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent (MotionEvent event) {
		return track (event);
	}

	@Override
	public boolean onTouchEvent (MotionEvent event) {
		track (event);
		return adapter != null;
	}

	boolean track (MotionEvent event) {
		if (adapter == null)
			return false;
		float x = event.getX ();
		int width = Math.max (1, getWidth ());
		switch (event.getActionMasked ()) {
			case MotionEvent.ACTION_DOWN:
				downX = x;
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (! dragging && Math.abs (x - downX) > ViewConfiguration.get (getContext ()).getScaledTouchSlop ()) {
					dragging = true;
					if (getParent () != null)
						getParent ().requestDisallowInterceptTouchEvent (true);
					if (listener != null)
						listener.onPageScrollStateChanged (1);
				}
				if (dragging) {
					int scroll = (int) (current * width + downX - x);
					scroll = Math.max (0, Math.min (scroll, (adapter.getCount () - 1) * width));
					scrollTo (scroll, 0);
					if (listener != null)
						listener.onPageScrolled (scroll / width, (scroll % width) / (float) width, scroll % width);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					// The target is chosen by drag distance alone, a quarter of the width either
					// way; the library also weighs fling velocity. The state then goes from
					// dragging straight to idle, never through the library's settling state 2.
					float distance = event.getActionMasked () == MotionEvent.ACTION_UP ? downX - x : 0;
					setCurrentItem (current + (distance > width / 4 ? 1 : distance < -width / 4 ? -1 : 0));
					if (listener != null)
						listener.onPageScrollStateChanged (0);
				}
				break;
		}
		return dragging;
	}
}
