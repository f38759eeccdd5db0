/*
 * Binds the premium subscription layout. inflate() builds a parentless view tree, and the
 * constructor finds the toolbar and the four buttons once, so callers use them as final fields.
 */
package com.brararix.smartnotepad.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.brararix.smartnotepad.R;

public final class ActivityPremiumSubscriptionMultiNeuBinding {
	private final LinearLayout rootView;
	public final Toolbar toolbar;
	public final Button managesubsbutton;
	public final Button premiumbuttonmonthly;
	public final Button premiumbuttonthreemonths;
	public final Button premiumbuttonyearly;

	private ActivityPremiumSubscriptionMultiNeuBinding(LinearLayout rootView) {
		this.rootView = rootView;
		// Each lookup runs only once, here. findViewById returns null rather than throwing, so a
		// field is null if the layout lacks that id.
		toolbar = rootView.findViewById(R.id.toolbar);
		managesubsbutton = rootView.findViewById(R.id.managesubsbutton);
		premiumbuttonmonthly = rootView.findViewById(R.id.premiumbuttonmonthly);
		premiumbuttonthreemonths = rootView.findViewById(R.id.premiumbuttonthreemonths);
		premiumbuttonyearly = rootView.findViewById(R.id.premiumbuttonyearly);
	}

	public LinearLayout getRoot() {
		return rootView;
	}

	public static ActivityPremiumSubscriptionMultiNeuBinding inflate(LayoutInflater inflater) {
		// No parent is passed, so the caller attaches getRoot() itself. The cast throws if the
		// layout's root is not a LinearLayout.
		return new ActivityPremiumSubscriptionMultiNeuBinding(
				(LinearLayout) inflater.inflate(R.layout.activity_premium_subscription_multi_neu, null, false));
	}
}
