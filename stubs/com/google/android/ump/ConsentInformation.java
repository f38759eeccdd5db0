// Stand-in for the User Messaging Platform (com.google.android.ump:user-messaging-platform), which
// is not served here.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {
	@interface ConsentStatus {
		int UNKNOWN = 0;
		int NOT_REQUIRED = 1;
		int REQUIRED = 2;
		int OBTAINED = 3;
	}

	enum PrivacyOptionsRequirementStatus {
		NOT_REQUIRED, REQUIRED, UNKNOWN
	}

	int getConsentStatus();

	boolean canRequestAds();

	boolean isConsentFormAvailable();

	PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();

	void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener,
			OnConsentInfoUpdateFailureListener onConsentInfoUpdateFailureListener);

	void reset();

	interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError formError);
	}
}
