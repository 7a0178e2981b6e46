// Stand-in for the support library's android.support.v4.widget.DrawerLayout: a FrameLayout whose
// drawer child (layout_gravity end) stays hidden beyond that edge until a swipe starting at the edge
// pulls it in; released past half way it opens, otherwise it slides back. closeDrawers() closes it.
// Its DrawerListener hears onDrawerOpened, onDrawerClosed, onDrawerSlide while it slides and
// onDrawerStateChanged (0 idle, 1 dragging).
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
	public interface DrawerListener {
		void onDrawerSlide (View drawer, float offset);
		void onDrawerOpened (View drawer);
		void onDrawerClosed (View drawer);
		void onDrawerStateChanged (int state);
	}

	DrawerListener listener;
	float offset, downX;
	boolean armed, dragging, open;

	public DrawerLayout (Context context, AttributeSet attrs) {
		super (context, attrs);
	}

	public void setDrawerListener (DrawerListener listener) {
		this.listener = listener;
	}

	public void closeDrawers () {
		View drawer = drawer ();
		if (drawer != null && offset > 0)
			settle (drawer, false);
	}

	View drawer () {
		for (int i = 0; i < getChildCount (); i++) {
			View child = getChildAt (i);
			int gravity = Gravity.getAbsoluteGravity (((LayoutParams) child.getLayoutParams ()).gravity, getLayoutDirection ());
			// Only a right-edge drawer is found; the library also handles a left one.
			if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT)
				return child;
		}
		return null;
	}

	void slide (View drawer, float offset) {
		this.offset = offset;
		drawer.setTranslationX (drawer.getWidth () * (1 - offset));
		drawer.setVisibility (offset > 0 ? VISIBLE : INVISIBLE);
	}

	void settle (View drawer, boolean open) {
		// Jumps to the end position and reports idle, with no animation or settling state 2 as in
		// the library.
		slide (drawer, open ? 1 : 0);
		if (listener != null) {
			listener.onDrawerSlide (drawer, offset);
			listener.onDrawerStateChanged (0);
		}
		if (open != this.open) {
			this.open = open;
			if (listener != null) {
				if (open)
					listener.onDrawerOpened (drawer);
				else
					listener.onDrawerClosed (drawer);
			}
		}
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout (changed, left, top, right, bottom);
		View drawer = drawer ();
		if (drawer != null)
			slide (drawer, offset);
	}

	@Override
	public boolean onInterceptTouchEvent (MotionEvent event) {
		return track (event);
	}

	@Override
	public boolean onTouchEvent (MotionEvent event) {
		return track (event) || armed;
	}

	boolean track (MotionEvent event) {
		View drawer = drawer ();
		if (drawer == null)
			return false;
		float x = event.getX ();
		switch (event.getActionMasked ()) {
			case MotionEvent.ACTION_DOWN:
				// Only a closed drawer arms, so an open one closes only by closeDrawers; the
				// library also closes it on a drag or an outside tap.
				armed = ! open && x >= getWidth () - 20 * getResources ().getDisplayMetrics ().density;
				dragging = false;
				downX = x;
				break;
			case MotionEvent.ACTION_MOVE:
				if (armed && ! dragging && downX - x > ViewConfiguration.get (getContext ()).getScaledTouchSlop ()) {
					dragging = true;
					if (getParent () != null)
						getParent ().requestDisallowInterceptTouchEvent (true);
					if (listener != null)
						listener.onDrawerStateChanged (1);
				}
				if (dragging) {
					slide (drawer, Math.max (0, Math.min (1, (downX - x) / Math.max (1, drawer.getWidth ()))));
					if (listener != null)
						listener.onDrawerSlide (drawer, offset);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging)
					settle (drawer, event.getActionMasked () == MotionEvent.ACTION_UP && offset > 0.5f);
				armed = dragging = false;
				break;
		}
		return dragging;
	}
}
