// Stand-in for the support library's RoundedBitmapDrawableFactory (shrunk name android.support.v4.c.a.h):
// a(Resources, Bitmap) makes the rounded drawable f of a bitmap.
package android.support.v4.c.a;

import android.content.res.Resources;
import android.graphics.Bitmap;

public class h {
	public static f a (Resources res, Bitmap bitmap) {
		return new f (res, bitmap);
	}
}
