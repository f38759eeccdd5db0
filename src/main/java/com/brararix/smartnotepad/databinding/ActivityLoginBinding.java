/*
 * inflate builds activity_login without attaching it to a parent; its root must be a
 * RelativeLayout or the cast throws. The constructor looks up the rating bar and the premium title
 * by id, leaving a field null if its id is absent. getRoot returns that root for the caller to
 * show.
 */
package com.brararix.smartnotepad.databinding;

import android.view.LayoutInflater;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brararix.smartnotepad.R;

/** View binding of activity_login.xml. */
public final class ActivityLoginBinding {
	private final RelativeLayout rootView;
	public final RatingBar ratingBar;
	public final TextView appPremiumtitle;

	private ActivityLoginBinding(RelativeLayout rootView) {
		this.rootView = rootView;
		this.ratingBar = rootView.findViewById(R.id.ratingBar);
		this.appPremiumtitle = rootView.findViewById(R.id.app_premiumtitle);
	}

	public RelativeLayout getRoot() {
		return rootView;
	}

	public static ActivityLoginBinding inflate(LayoutInflater inflater) {
		return new ActivityLoginBinding((RelativeLayout) inflater.inflate(R.layout.activity_login, null, false));
	}
}
