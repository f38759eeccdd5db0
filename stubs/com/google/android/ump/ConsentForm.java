// Stand-in for the User Messaging Platform (com.google.android.ump:user-messaging-platform), which
// is not served here.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
	void show(Activity activity, OnConsentFormDismissedListener onConsentFormDismissedListener);

	interface OnConsentFormDismissedListener {
		/** formError is null when the form was shown and dismissed without an error. */
		void onConsentFormDismissed(FormError formError);
	}
}
