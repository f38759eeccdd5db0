/*
 * Binds the browse fragment layout. inflate() creates the tree and adds it to the given parent
 * only on request, and the constructor finds the floating action button once.
 */
package com.brararix.smartnotepad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.brararix.smartnotepad.R;

/** View binding of fragment_browse.xml. */
public final class FragmentBrowseBinding {
	private final FrameLayout rootView;
	public final FloatingActionButton fab;

	private FragmentBrowseBinding(FrameLayout rootView) {
		this.rootView = rootView;
		this.fab = rootView.findViewById(R.id.fab);
	}

	public FrameLayout getRoot() {
		return rootView;
	}

	public static FragmentBrowseBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// Passing parent with attach false lets the XML's layout params apply; addView below
		// attaches only when asked. parent must be non-null when attachToParent is true.
		View root = inflater.inflate(R.layout.fragment_browse, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return new FragmentBrowseBinding((FrameLayout) root);
	}
}
