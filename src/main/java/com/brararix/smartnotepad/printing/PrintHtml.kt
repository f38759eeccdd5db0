package com.brararix.smartnotepad.printing

import android.content.Context
import android.text.TextUtils
import com.brararix.smartnotepad.R

/**
 * The HTML page a note is printed from: the title as heading, the content with its line breaks.
 */
object PrintHtml {
    @JvmStatic
    fun getPrintHtml(context: Context, title: String, content: String, extra: String): String {
        return "<html><head><meta charset=\"utf-8\"><title>" + TextUtils.htmlEncode(context.getString(R.string.app_name)) +
                "</title></head><body><h2>" + TextUtils.htmlEncode(title) + "</h2><p>" +
                TextUtils.htmlEncode(content).replace("\n", "<br>") + "</p>" + extra + "</body></html>"
    }
}
