/*
 * Binds fragment_local_backup_activity and exposes its export and import buttons, found once at
 * construction. inflate() casts the root straight away and attaches it to parent only on request.
 */
package com.brararix.smartnotepad.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brararix.smartnotepad.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentLocalBackupActivityBinding {
	private final LinearLayout rootView;
	public final MaterialButton buttonExport;
	public final MaterialButton buttonImport;

	private FragmentLocalBackupActivityBinding(LinearLayout rootView) {
		this.rootView = rootView;
		// Uses the same ids and field names as FragmentLocalBackupBinding, so both layouts'
		// buttons read alike.
		buttonExport = rootView.findViewById(R.id.button_export);
		buttonImport = rootView.findViewById(R.id.button_import);
	}

	public LinearLayout getRoot() {
		return rootView;
	}

	public static FragmentLocalBackupActivityBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// The cast happens before any attaching, so a wrong root type fails before parent is
		// touched.
		LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_local_backup_activity, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return new FragmentLocalBackupActivityBinding(root);
	}
}
