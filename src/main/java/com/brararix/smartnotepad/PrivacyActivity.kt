/*
 * Screen that shows the activity_privacy layout under the privacy_title string. It holds no logic
 * beyond setting its content and title.
 */
package com.brararix.smartnotepad

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Shows the privacy policy (browse menu nav_privacy). */
class PrivacyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        setTitle(R.string.privacy_title)
    }
}
