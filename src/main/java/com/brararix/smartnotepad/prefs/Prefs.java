/*
 * Wraps the app's default SharedPreferences with one getter and, mostly, one setter per key, so
 * that every screen reads and writes the same values through one place. Each getter returns a
 * fixed default when its key has never been written, for example false, 0 or "". Each setter
 * writes with apply(), which updates the in-memory values at once and saves to disk in the
 * background. A later getter on any Prefs instance built over the same context therefore sees the
 * new value straight away. The sort order is kept as a string so that a settings ListPreference
 * under the same key can read and write it too.
 */
package com.brararix.smartnotepad.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's settings and state over the default SharedPreferences, the file settings.xml and
 * PrefsBackup use too.
 */
public class Prefs {
	/** Trial uses an unpaid copy starts with. */
	public static final int DEMO_APP_COUNT_DEFAULT = 10;

	/**
	 * The settings screen's sort ListPreference uses this same key, so both places change one
	 * stored value.
	 */
	private static final String KEY_SORT = "defaultSort";
	private static final String KEY_DEMO_APP_COUNT = "demoAppCount";
	private static final String KEY_PURCHASED = "purchased";
	private static final String KEY_ONE_TIME_PURCHASE = "oneTimePurchase";
	private static final String KEY_SUBSCRIPTION_PURCHASE = "subscriptionPurchase";
	private static final String KEY_AD_ID = "adIdValue";
	private static final String KEY_FRAG_CONTEXT_ACTIVE = "fragContextactive";
	/** Written by the consent SDK (IAB TCF v2) into the default preferences. */
	private static final String KEY_PURPOSE_CONSENT = "IABTCF_PurposeConsents";
	private static final String KEY_CAMERA_PIC = "cameraPic";
	private static final String KEY_ROTATE_CAMPIC = "rotate_campic";
	private static final String KEY_PASSWORD = "passwordApp";
	private static final String KEY_SYNC_URI = "syncUri";

	private final SharedPreferences sp;

	public Prefs(Context context) {
		// Each instance asks for the same shared default file, so several short-lived Prefs
		// objects all see each other's writes.
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Index into sort_options_arr; a ListPreference keeps it as a string. */
	public int getSortOrder() {
		// The stored text is parsed on every call. A stored "2" gives 2, and a missing key gives
		// 0. Text that is not a whole number makes parseInt throw NumberFormatException.
		return Integer.parseInt(sp.getString(KEY_SORT, "0"));
	}

	public void setSortOrder(int sortOrder) {
		// The number is written as text, so 3 is stored as "3". This keeps the value readable by
		// the string-based ListPreference.
		sp.edit().putString(KEY_SORT, String.valueOf(sortOrder)).apply();
	}

	public int getDemoAppCount() {
		// A copy that has never saved a count starts at 10. The tests set it to 0 to make the
		// trial gate appear.
		return sp.getInt(KEY_DEMO_APP_COUNT, DEMO_APP_COUNT_DEFAULT);
	}

	public void setDemoAppCount(int demoAppCount) {
		sp.edit().putInt(KEY_DEMO_APP_COUNT, demoAppCount).apply();
	}

	public boolean isPurchased() {
		// This is false until something sets it, so a fresh install counts as unpaid.
		return sp.getBoolean(KEY_PURCHASED, false);
	}

	public void setPurchased(boolean purchased) {
		sp.edit().putBoolean(KEY_PURCHASED, purchased).apply();
	}

	public boolean getOneTimePurchase() {
		return sp.getBoolean(KEY_ONE_TIME_PURCHASE, false);
	}

	public void setOneTimePurchase(boolean oneTimePurchase) {
		sp.edit().putBoolean(KEY_ONE_TIME_PURCHASE, oneTimePurchase).apply();
	}

	public boolean getSubscriptionPurchase() {
		return sp.getBoolean(KEY_SUBSCRIPTION_PURCHASE, false);
	}

	public void setSubscriptionPurchase(boolean subscriptionPurchase) {
		sp.edit().putBoolean(KEY_SUBSCRIPTION_PURCHASE, subscriptionPurchase).apply();
	}

	public String getAdIdValue() {
		return sp.getString(KEY_AD_ID, "");
	}

	public void setAdIdValue(String adIdValue) {
		sp.edit().putString(KEY_AD_ID, adIdValue).apply();
	}

	public int getFragContextactive() {
		return sp.getInt(KEY_FRAG_CONTEXT_ACTIVE, 0);
	}

	public void setFragContextactive(int fragContextactive) {
		sp.edit().putInt(KEY_FRAG_CONTEXT_ACTIVE, fragContextactive).apply();
	}

	public String getPurposeConsent() {
		// Only a getter is offered here; the value is written under this key from outside this
		// class.
		return sp.getString(KEY_PURPOSE_CONSENT, "");
	}

	/** The capture file's content URI while the camera runs, "" otherwise. */
	public String getCameraPic() {
		return sp.getString(KEY_CAMERA_PIC, "");
	}

	public void setCameraPic(String cameraPic) {
		sp.edit().putString(KEY_CAMERA_PIC, cameraPic).apply();
	}

	public boolean isRotateCampic() {
		// This key has no setter in this class and reads as false until it is written elsewhere,
		// for example by a settings switch using the same key.
		return sp.getBoolean(KEY_ROTATE_CAMPIC, false);
	}

	/** The app password; "" means no lock. */
	public String getPasswordApp() {
		return sp.getString(KEY_PASSWORD, "");
	}

	public void setPasswordApp(String passwordApp) {
		sp.edit().putString(KEY_PASSWORD, passwordApp).apply();
	}

	public void setSyncUri(String syncUri) {
		// This key has a setter but no getter in this class.
		sp.edit().putString(KEY_SYNC_URI, syncUri).apply();
	}
}
