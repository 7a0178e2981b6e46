// Stand-in for the design library's android.support.design.widget.Snackbar: a dark bar with a text
// (and an optional action button) shown at the bottom of the window content; show() shows it and hides
// it again after its duration. The action runs its listener, then hides the bar.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Snackbar {
	public static final int LENGTH_SHORT = -1;
	public static final int LENGTH_LONG = 0;

	final ViewGroup parent;
	final LinearLayout bar;
	final int duration;

	Snackbar (View view, CharSequence text, int duration) {
		View content = view.getRootView ().findViewById (android.R.id.content);
		parent = (ViewGroup) (content != null ? content : view.getRootView ());
		this.duration = duration == LENGTH_LONG ? 2750 : 1500;
		Context context = view.getContext ();
		int pad = (int) (12 * context.getResources ().getDisplayMetrics ().density);
		bar = new LinearLayout (context);
		bar.setBackgroundColor (0xFF323232);
		bar.setGravity (Gravity.CENTER_VERTICAL);
		bar.setPadding (2 * pad, pad, pad, pad);
		TextView textView = new TextView (context);
		textView.setText (text);
		textView.setTextColor (Color.WHITE);
		bar.addView (textView, new LinearLayout.LayoutParams (0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	public static Snackbar make (View view, CharSequence text, int duration) {
		return new Snackbar (view, text, duration);
	}

	public Snackbar setAction (CharSequence text, final View.OnClickListener listener) {
		Button button = new Button (bar.getContext ());
		button.setText (text);
		button.setTextColor (0xFFFFC107);
		button.setBackgroundColor (Color.TRANSPARENT);
		button.setOnClickListener (v -> {
			listener.onClick (v);
			hide ();
		});
		bar.addView (button);
		return this;
	}

	public void show () {
		parent.addView (bar, new FrameLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		bar.postDelayed (this::hide, duration);
	}

	void hide () {
		if (bar.getParent () != null)
			((ViewGroup) bar.getParent ()).removeView (bar);
	}
}
