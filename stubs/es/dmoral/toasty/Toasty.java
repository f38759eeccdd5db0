// Stand-in for Toasty (com.github.GrenderG:Toasty), which is not served here: it makes plain
// Toasts, without Toasty's coloured backgrounds and icons.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {
	public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;

	private Toasty() {
	}

	public static Toast success(Context context, CharSequence message, int duration) {
		return Toast.makeText(context, message, duration);
	}

	public static Toast error(Context context, CharSequence message, int duration) {
		return Toast.makeText(context, message, duration);
	}

	public static Toast info(Context context, CharSequence message, int duration) {
		return Toast.makeText(context, message, duration);
	}
}
