// Stand-in for the support library's android.support.v4.view.PagerAdapter: supplies the pages of a
// ViewPager, made by instantiateItem and dropped by destroyItem. notifyDataSetChanged rebuilds the
// pages whose getItemPosition is POSITION_NONE.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
	public static final int POSITION_UNCHANGED = -1;
	public static final int POSITION_NONE = -2;

	ViewPager pager;

	public abstract int getCount ();

	public abstract Object instantiateItem (ViewGroup container, int position);

	public abstract void destroyItem (ViewGroup container, int position, Object object);

	public abstract boolean isViewFromObject (View view, Object object);

	public int getItemPosition (Object object) {
		return POSITION_UNCHANGED;
	}

	public void notifyDataSetChanged () {
		if (pager != null)
			pager.dataChanged ();
	}
}
