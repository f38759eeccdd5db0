/*
 * Robolectric tests for the settings screen and the password dialog screen. Each settings test
 * opens SettingsFragment the way the app does, by choosing the Settings item in ActivityMain's
 * bottom navigation, and then drives its preferences. Dialog helpers find the first EditText, type
 * into it and press the positive button. The tests check that list summaries and stored values
 * agree. They also check that a password set here is the one LockActivity accepts, and that
 * AuthActivity forwards or refuses its target.
 */
package com.brararix.smartnotepad

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.brararix.smartnotepad.application.Application
import com.brararix.smartnotepad.localbackup.LocalBackupActivity
import com.brararix.smartnotepad.login.LockActivity
import com.brararix.smartnotepad.prefs.Prefs
import com.brararix.smartnotepad.premiumversion.SubscriptionActivityMulti
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsAuthTest {
    private val ctx: android.app.Application = RuntimeEnvironment.getApplication()

    /** The Settings tab as the app opens it: the main screen's bottom navigation. */
    private fun settings(): Pair<AppCompatActivity, SettingsFragment> {
        // The app starts with an empty trial state here, so choosing Settings shows the fragment
        // itself, not the upgrade gate.
        val host = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        host.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_settings
        ShadowLooper.idleMainLooper()
        // Any starts queued while opening are drained, so later reads see only what a preference
        // click starts.
        while (shadowOf(host).nextStartedActivity != null) Unit
        // single() fails if the Settings fragment is missing or appears more than once.
        return host to host.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
    }

    /**
     * A recursive search returns the first EditText in a dialog's view tree, or null.
     */
    private fun dialogEdit(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { dialogEdit(view.getChildAt(it)) }
        else -> null
    }

    private fun enterInDialog(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialogEdit(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun listPreferencesShowTheirEntryAsSummaryAndFeedPrefs() {
        // commit() writes synchronously, so the seeded values are in place before the fragment
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            .putString("defaultSort", "2").putString("timeOpt", "1").putString("date_format", "yyyy-MM-dd").commit()
        val (_, fragment) = settings()
        fun summary(key: String) = fragment.findPreference<ListPreference>(key)!!.summary.toString()
        // Stored index "2" is shown by its entry text, not its raw value.
        assertEquals("Title Z–A", summary("defaultSort"))
        assertEquals("Time created", summary("timeOpt"))
        assertEquals("2025-12-31", summary("date_format"))

        // Setting the value as the preference would flows through to Prefs and Application. The
        // untouched time option keeps its seeded value of 1.
        fragment.findPreference<ListPreference>("defaultSort")!!.value = "3"
        fragment.findPreference<ListPreference>("date_format")!!.value = "dd/MM/yyyy"
        assertEquals("Oldest first", summary("defaultSort"))
        assertEquals(3, Prefs(ctx).sortOrder)
        assertEquals("dd/MM/yyyy", Application.dateFormat)
        assertEquals(1, Application.timeOption)
    }

    @Test
    fun passwordSetInDialogIsTheOneTheLockScreenAsksFor() {
        val (_, fragment) = settings()
        // The password preference opens a text dialog. Its positive button stores the typed text
        // as the app password.
        fragment.findPreference<Preference>("app_password")!!.performClick()
        enterInDialog("s3cret")
        val lock = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        // With a password stored, the lock screen starts nothing until the matching text is typed.
        assertNull(shadowOf(lock).nextStartedActivity)
        lock.findViewById<EditText>(R.id.passwordField).setText("s3cret")
        assertEquals(ActivityMain::class.java.name, shadowOf(lock).nextStartedActivity.component!!.className)
    }

    @Test
    fun backupEntryAndPremiumEntryOnlyWhenUnpaid() {
        val (host, fragment) = settings()
        fragment.findPreference<Preference>("backup_pref")!!.performClick()
        assertEquals(LocalBackupActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        val premium = fragment.findPreference<Preference>("premium_version")!!
        assertTrue(premium.isVisible)
        premium.performClick()
        assertEquals(SubscriptionActivityMulti::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        // Once a subscription is stored, a newly opened settings screen hides the premium entry.
        Prefs(ctx).subscriptionPurchase = true
        assertFalse(settings().second.findPreference<Preference>("premium_version")!!.isVisible)
    }

    /**
     * Sets the password to "1234" and starts AuthActivity with a target class and an "_id" extra.
     * It then answers the dialog shown at start.
     */
    private fun auth(typed: String): Activity {
        Prefs(ctx).passwordApp = "1234"
        val intent = Intent(ctx, AuthActivity::class.java)
            .putExtra("class", PrivacyActivity::class.java).putExtra("_id", 7L)
        val activity = Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get()
        enterInDialog(typed)
        return activity
    }

    @Test
    fun authOpensTheClassInItsExtraOnTheRightPassword() {
        val activity = auth("1234")
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PrivacyActivity::class.java.name, next.component!!.className)
        assertEquals(7L, next.getLongExtra("_id", 0))
        // Only "_id" is passed on; the "class" extra that chose the target is dropped.
        assertFalse(next.hasExtra("class"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun authWithWrongPasswordToastsAndCloses() {
        val activity = auth("4321")
        assertNull(shadowOf(activity).nextStartedActivity)
        // A wrong password shows the pwwrong toast and closes the screen without starting
        // anything.
        assertEquals(ctx.getString(R.string.pwwrong), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
