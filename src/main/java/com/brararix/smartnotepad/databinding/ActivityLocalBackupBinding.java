/*
 * View binding for activity_local_backup. inflate builds the layout without a parent; its root
 * must be a LinearLayout or the cast throws. The constructor then looks up the toolbar and the ad
 * container by id, leaving a field null if its id is absent. root and getRoot both return that
 * view.
 */
package com.brararix.smartnotepad.databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.brararix.smartnotepad.R;

public final class ActivityLocalBackupBinding {
	private final LinearLayout rootView;
	public final LinearLayout root;
	public final Toolbar toolbar;
	public final FrameLayout adViewContainer;

	private ActivityLocalBackupBinding(LinearLayout rootView) {
		this.rootView = rootView;
		root = rootView;
		toolbar = rootView.findViewById(R.id.toolbar);
		adViewContainer = rootView.findViewById(R.id.ad_view_container);
	}

	public LinearLayout getRoot() {
		return rootView;
	}

	public static ActivityLocalBackupBinding inflate(LayoutInflater inflater) {
		return new ActivityLocalBackupBinding(
				(LinearLayout) inflater.inflate(R.layout.activity_local_backup, null, false));
	}
}
