// Stand-in for the support library's android.support.v7.widget.GridLayoutManager: holds the column
// count of a RecyclerView grid; setSpanCount changes it and lays the grid out again.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager {
	int columns;
	RecyclerView view;

	public GridLayoutManager (Context context, int columns) {
		this.columns = Math.max (1, columns);
	}

	public void setSpanCount (int columns) {
		this.columns = Math.max (1, columns);
		if (view != null)
			view.requestLayout ();
	}
}
