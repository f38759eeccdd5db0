package com.brararix.smartnotepad.utils

import android.content.Context

/**
 * Day/night helper the lock and backup screens create; they call nothing on it yet.
 */
class DayNightTools(val context: Context)
