// Stand-in for Google Mobile Ads (play-services-ads), which is not served here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize {
	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Anchored adaptive banner for the given width in dp: the height follows the width's standard
	 * banner shape, at least 50 dp, at most 90 dp and 15% of the screen height.
	 */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int screenHeightDp = Math.round(metrics.heightPixels / metrics.density);
		int shaped;
		if (width > 655) {
			shaped = Math.round(width / 728f * 90f);
		} else if (width > 632) {
			shaped = 81;
		} else if (width > 526) {
			shaped = Math.round(width / 468f * 60f);
		} else if (width > 432) {
			shaped = 68;
		} else {
			shaped = Math.round(width / 320f * 50f);
		}
		int height = Math.max(50, Math.min(shaped, Math.min(90, Math.round(screenHeightDp * 0.15f))));
		return new AdSize(width, height);
	}

	@Override
	public String toString() {
		return width + "x" + height + "_as";
	}
}
