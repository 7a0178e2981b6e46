package camera.tiltshift;

import android.content.Context;
import android.widget.Toast;

/* A convenience wrapper around Android's Toast class. */

public class Toaster {
	static Context context;
	static Toast toast;
	
	public static void show(Context newContext, String text) {
		// A toast made for another context is dropped and rebuilt for the new one.
		if (newContext != context)
			toast = null;
		
		context = newContext;
		
		// If toast hasn't yet been instantiated, create it.
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		// Otherwise, reuse the existing instance, and just set the desired text.
		} else {
			// Reusing one instance swaps the text rather than queuing another toast.
			toast.setText(text);
		}	
		toast.show();
	}
}
