// Stand-in for the User Messaging Platform (com.google.android.ump:user-messaging-platform), which
// is not served here. No consent server answers, so a consent info update fails as offline: the
// status stays UNKNOWN, ads may not be requested and no consent or privacy options form exists.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
	private static ConsentInformation consentInformation;

	private UserMessagingPlatform() {
	}

	public static synchronized ConsentInformation getConsentInformation(Context context) {
		if (consentInformation == null) {
			consentInformation = new OfflineConsentInformation();
		}
		return consentInformation;
	}

	public static void loadConsentForm(Context context,
			OnConsentFormLoadSuccessListener onConsentFormLoadSuccessListener,
			OnConsentFormLoadFailureListener onConsentFormLoadFailureListener) {
		post(() -> onConsentFormLoadFailureListener.onConsentFormLoadFailure(noForm()));
	}

	public static void loadAndShowConsentFormIfRequired(Activity activity,
			ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener) {
		post(() -> onConsentFormDismissedListener.onConsentFormDismissed(noForm()));
	}

	public static void showPrivacyOptionsForm(Activity activity,
			ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener) {
		FormError formError = getConsentInformation(activity).getPrivacyOptionsRequirementStatus()
				== ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
				? noForm()
				: new FormError(FormError.ErrorCode.INVALID_OPERATION, "Privacy options form is not required.");
		post(() -> onConsentFormDismissedListener.onConsentFormDismissed(formError));
	}

	public interface OnConsentFormLoadSuccessListener {
		void onConsentFormLoadSuccess(ConsentForm consentForm);
	}

	public interface OnConsentFormLoadFailureListener {
		void onConsentFormLoadFailure(FormError formError);
	}

	private static FormError noForm() {
		return new FormError(FormError.ErrorCode.INVALID_OPERATION, "No available form can be built.");
	}

	private static void post(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}

	private static final class OfflineConsentInformation implements ConsentInformation {
		private int consentStatus = ConsentStatus.UNKNOWN;

		@Override
		public int getConsentStatus() {
			return consentStatus;
		}

		@Override
		public boolean canRequestAds() {
			return consentStatus == ConsentStatus.OBTAINED || consentStatus == ConsentStatus.NOT_REQUIRED;
		}

		/** A form comes only with a successful update, which never happens offline. */
		@Override
		public boolean isConsentFormAvailable() {
			return false;
		}

		@Override
		public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
			return PrivacyOptionsRequirementStatus.UNKNOWN;
		}

		@Override
		public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
				OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener,
				OnConsentInfoUpdateFailureListener onConsentInfoUpdateFailureListener) {
			post(() -> onConsentInfoUpdateFailureListener.onConsentInfoUpdateFailure(
					new FormError(FormError.ErrorCode.INTERNET_ERROR, "No internet connection: the consent server cannot be reached.")));
		}

		@Override
		public void reset() {
			consentStatus = ConsentStatus.UNKNOWN;
		}
	}
}
