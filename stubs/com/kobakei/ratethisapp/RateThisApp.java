// Stand-in for RateThisApp (io.github.kobakei:ratethisapp), which is not served here. It counts
// launches and days since install in its own preferences and asks for a rating once both reach
// the configured thresholds, unless the user opted out.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

public class RateThisApp {
	private static final String PREF_NAME = "RateThisApp";
	private static final String KEY_INSTALL_DATE = "rta_install_date";
	private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
	private static final String KEY_OPT_OUT = "rta_opt_out";

	private static Config config = new Config(7, 10);

	public static class Config {
		private final int criteriaInstallDays;
		private final int criteriaLaunchTimes;

		public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
			this.criteriaInstallDays = criteriaInstallDays;
			this.criteriaLaunchTimes = criteriaLaunchTimes;
		}
	}

	public static void init(Config config) {
		RateThisApp.config = config;
	}

	/** Call once per launch: stores the install date the first time and counts the launch. */
	public static void onCreate(Context context) {
		SharedPreferences pref = prefs(context);
		SharedPreferences.Editor editor = pref.edit();
		if (!pref.contains(KEY_INSTALL_DATE)) {
			editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
		}
		editor.putInt(KEY_LAUNCH_TIMES, pref.getInt(KEY_LAUNCH_TIMES, 0) + 1);
		editor.apply();
	}

	public static boolean showRateDialogIfNeeded(Context context) {
		if (!shouldShowRateDialog(context)) {
			return false;
		}
		showRateDialog(context);
		return true;
	}

	private static boolean shouldShowRateDialog(Context context) {
		SharedPreferences pref = prefs(context);
		if (pref.getBoolean(KEY_OPT_OUT, false)) {
			return false;
		}
		long installDate = pref.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
		boolean daysReached = System.currentTimeMillis() - installDate
				>= TimeUnit.DAYS.toMillis(config.criteriaInstallDays);
		// Here both thresholds must be met, whereas RateThisApp itself shows the dialog once the
		// launch count alone is reached, or once enough days have passed.
		return daysReached && pref.getInt(KEY_LAUNCH_TIMES, 0) >= config.criteriaLaunchTimes;
	}

	private static void showRateDialog(Context context) {
		new AlertDialog.Builder(context)
				.setTitle("Rate this app")
				.setMessage("If you enjoy using this app, would you mind taking a moment to rate it? Thanks for your support!")
				.setPositiveButton("Rate now", (dialog, which) -> {
					openStore(context);
					optOut(context);
				})
				.setNeutralButton("Later", (dialog, which) -> restartCounting(context))
				.setNegativeButton("No, thanks", (dialog, which) -> optOut(context))
				.setOnCancelListener(dialog -> restartCounting(context))
				.show();
	}

	private static void openStore(Context context) {
		String packageName = context.getPackageName();
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	private static void optOut(Context context) {
		prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
	}

	/** "Later": the days and launches are counted anew from now. */
	private static void restartCounting(Context context) {
		prefs(context).edit()
				.putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
				.putInt(KEY_LAUNCH_TIMES, 0)
				.apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
