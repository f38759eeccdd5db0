// Stand-in for Google Mobile Ads (play-services-ads), which is not served here: a plain view that
// takes its unit id and size, and whose loads get no fill, so it stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void loadAd(AdRequest adRequest) {
		if (adUnitId == null || adSize == null) {
			throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
		}
	}

	public void pause() {
	}

	public void resume() {
	}
}
