/*
 * Drives EasyFingerPrint through Robolectric's shadow fingerprint sensor and checks what its
 * listener reports. hardware() sets the package feature and the shadow sensor's detection
 * together, identify() starts identification on the application context, and dialog() asserts that
 * a FingerprintDialogActivity was launched and builds it. The one test runs four scenarios in
 * order against the shared results list: a failed then successful scan, the cancel button, a
 * recreated dialog and missing hardware.
 */
package com.galdazo.easyfingerprint

import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import android.widget.TextView
import com.galdazo.easyfingerprint.EasyFingerPrint.AuthenticationResult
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class EasyFingerPrintTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sensor get() = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
    private val results = mutableListOf<AuthenticationResult>()

    private fun hardware(present: Boolean) {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, present)
        sensor.setIsHardwareDetected(present)
        // One fingerprint is enrolled in every case, so the present flag is the only thing that
        // changes between scenarios.
        sensor.setDefaultFingerprints(1)
    }

    private fun identify() =
        EasyFingerPrint.withContext(app).withListener { results.add(it) }.startIdentification()

    private fun dialog(): FingerprintDialogActivity {
        identify()
        // nextStartedActivity removes the intent it returns, so each call sees only the activity
        // started by this identify().
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(FingerprintDialogActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(FingerprintDialogActivity::class.java, intent).setup().get()
    }

    @Test
    fun dialogReportsFingerCancelAndMissingHardware() {
        hardware(true)
        val first = dialog()
        // A failed scan shows the retry text without reporting, which is why results holds only OK
        // afterwards.
        sensor.authenticationFails()
        assertEquals(first.getString(R.string.try_again), first.findViewById<TextView>(R.id.fingerprint_status).text)
        assertFalse(first.isFinishing)
        sensor.authenticationSucceeds()
        assertEquals(listOf(AuthenticationResult.AUTHENTICATION_OK), results)
        assertTrue(first.isFinishing)

        val second = dialog()
        second.findViewById<View>(R.id.cancel_button).performClick()
        assertEquals(AuthenticationResult.AUTHENTICATION_FAILED, results.last())
        assertTrue(second.isFinishing)

        // Turned: the platform ends the old dialog's scan as the new one starts; the new one reports
        identify()
        val turning = Robolectric.buildActivity(FingerprintDialogActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val old = turning.get()
        turning.recreate()
        // The cancel reaches the old instance's callback and must add nothing, or the last result
        // and the final count would be wrong.
        old.callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Canceled")
        sensor.authenticationSucceeds()
        assertEquals(AuthenticationResult.AUTHENTICATION_OK, results.last())

        hardware(false)
        identify()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(AuthenticationResult.AUTHENTICATION_NOT_AVAILABLE, results.last())
        // The four results are OK, FAILED, OK and NOT_AVAILABLE; the failed scan and the stale
        // cancel added none.
        assertEquals(4, results.size)
    }
}
