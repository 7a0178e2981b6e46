// Stand-in for the support library's android.support.v7.widget.PopupMenu: the framework PopupMenu,
// whose menu, inflater, OnMenuItemClickListener and show() it inherits.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.widget.PopupMenu {
	public PopupMenu (Context context, View anchor) {
		super (context, anchor);
	}
}
