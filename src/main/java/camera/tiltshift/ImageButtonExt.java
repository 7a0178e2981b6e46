/*
 * A button that acts as one choice among its sibling ImageButtonExt views: a click marks it
 * selected, clears the others in the same parent, tells a hosting MainActivity2 through updateUi,
 * and only then runs the ordinary click listeners.
 */
package camera.tiltshift;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/** A selectable button: a click selects it, deselects its siblings and hands it to MainActivity2. */

public class ImageButtonExt extends Button {
    public ImageButtonExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        setSelected(true);
        if (getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            for (int z = 0; z < parent.getChildCount(); z++) {
                View child = parent.getChildAt(z);
                if (child != this && child instanceof ImageButtonExt) {
                    child.setSelected(false);
                }
            }
        }
        if (getContext() instanceof MainActivity2) {
            ((MainActivity2) getContext()).updateUi(this);
        }
        super.performClick();
        // Reports the click as handled even when super found no listener.
        return true;
    }
}
