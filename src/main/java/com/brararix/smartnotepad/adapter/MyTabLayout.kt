package com.brararix.smartnotepad.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.LinearLayout
import com.google.android.material.tabs.TabLayout

/**
 * A TabLayout that can draw a thin divider between its tabs.
 */
class MyTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TabLayout(context, attrs) {

    /**
     * Relies on child 0 being the LinearLayout that holds the tabs, so it must run after the
     * TabLayout has built that strip. The 2 by 1 px drawable sets the divider width, and 16 px
     * padding shortens it at both ends.
     */
    fun addTabDivider() {
        val strip = getChildAt(0) as LinearLayout
        val divider = GradientDrawable()
        divider.setColor(Color.LTGRAY)
        divider.setSize(2, 1)
        strip.dividerDrawable = divider
        strip.dividerPadding = 16
        strip.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
    }
}
