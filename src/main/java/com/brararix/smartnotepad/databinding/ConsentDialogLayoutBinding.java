/*
 * Wraps the consent dialog layout's root view. No child views are bound, so inflate() and
 * getRoot() are all it offers.
 */
package com.brararix.smartnotepad.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.brararix.smartnotepad.R;

/** View binding of consent_dialog_layout.xml. */
public final class ConsentDialogLayoutBinding {
	private final LinearLayout rootView;

	private ConsentDialogLayoutBinding(LinearLayout rootView) {
		this.rootView = rootView;
	}

	public LinearLayout getRoot() {
		return rootView;
	}

	public static ConsentDialogLayoutBinding inflate(LayoutInflater inflater) {
		// Inflated without a parent, so the caller places getRoot(). The cast throws if the root
		// is not a LinearLayout.
		return new ConsentDialogLayoutBinding((LinearLayout) inflater.inflate(R.layout.consent_dialog_layout, null, false));
	}
}
