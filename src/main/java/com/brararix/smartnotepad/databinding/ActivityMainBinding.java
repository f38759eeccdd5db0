/*
 * Binds activity_main's root and its ad container: inflate() builds the tree with no parent, and
 * the constructor finds the container once so callers reach it as a field.
 */
package com.brararix.smartnotepad.databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brararix.smartnotepad.R;

/** View binding of activity_main.xml. */
public final class ActivityMainBinding {
	private final LinearLayout rootView;
	public final FrameLayout adViewContainer;

	private ActivityMainBinding(LinearLayout rootView) {
		this.rootView = rootView;
		// This is null if the layout has no view with that id.
		this.adViewContainer = rootView.findViewById(R.id.ad_view_container);
	}

	public LinearLayout getRoot() {
		return rootView;
	}

	public static ActivityMainBinding inflate(LayoutInflater inflater) {
		return new ActivityMainBinding((LinearLayout) inflater.inflate(R.layout.activity_main, null, false));
	}
}
