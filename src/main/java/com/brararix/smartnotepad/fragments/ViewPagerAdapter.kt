/*
 * Supplies ViewPager2 with its pages, keeping the page count at NUM_TABS. Position 0 is a
 * FragmentBrowse and position 1 is a FragmentManage, each created with empty-string arguments.
 */
package com.brararix.smartnotepad.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

private const val NUM_TABS = 2

class ViewPagerAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle
) : FragmentStateAdapter(fragmentManager, lifecycle) {
    override fun getItemCount(): Int {
        return NUM_TABS
    }

    override fun createFragment(position: Int): Fragment {
        when (position) {
            0 -> return FragmentBrowse.newInstance("", "")
            1 -> return FragmentManage.newInstance("", "")
            else -> {}
        }
        // Any position outside 0..1 falls back to a browse page.
        return FragmentBrowse.newInstance("", "")
    }
}
