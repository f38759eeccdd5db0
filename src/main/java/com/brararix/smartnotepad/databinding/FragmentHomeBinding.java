/*
 * Binds the home fragment layout, holding the tab layout and the ViewPager2, both found once at
 * construction. inflate() creates the view, then adds it to parent only when asked.
 */
package com.brararix.smartnotepad.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.viewpager2.widget.ViewPager2;
import com.brararix.smartnotepad.adapter.MyTabLayout;

import com.brararix.smartnotepad.R;

/** View binding of fragment_home.xml. */
public final class FragmentHomeBinding {
	private final LinearLayout rootView;
	public final MyTabLayout tabLayout;
	public final ViewPager2 viewPager;

	private FragmentHomeBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.tabLayout = rootView.findViewById(R.id.tab_layout);
		this.viewPager = rootView.findViewById(R.id.view_pager);
	}

	public LinearLayout getRoot() {
		return rootView;
	}

	public static FragmentHomeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// When attachToParent is false the view comes back unattached, and the caller adds it.
		// When it is true, parent must be non-null.
		View root = inflater.inflate(R.layout.fragment_home, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		// The cast assumes the layout's root is a LinearLayout; any other root type throws
		// ClassCastException here.
		return new FragmentHomeBinding((LinearLayout) root);
	}
}
