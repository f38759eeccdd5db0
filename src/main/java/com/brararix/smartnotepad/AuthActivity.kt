/*
 * Keeps another activity behind either the app password or a biometric or device-credential
 * prompt. The caller puts the target activity's Class in the "class" extra. On success, a new
 * Intent is built for that class, all other extras are copied across, the target is started and
 * this activity finishes. onCreate shows the biometric prompt only when the availability check
 * returns BIOMETRIC_SUCCESS. onResume shows the password dialog on every resume, so both can be
 * open at once and whichever succeeds first forwards the user.
 */
package com.brararix.smartnotepad

import android.app.KeyguardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.brararix.smartnotepad.application.Application
import com.brararix.smartnotepad.prefs.Prefs
import es.dmoral.toasty.Toasty
import java.util.concurrent.Executor

class AuthActivity: AppCompatActivity() {
    private lateinit var prefs : Prefs
    private lateinit var mContext: Context
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    private lateinit var executor: Executor

    companion object {
        const val DIALOG_AUTHENTICATE = 1
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any content view is set. No layout is set here, so the activity shows
        // only the dialog and the prompt.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        prefs = Prefs(applicationContext)

        // above api 30 with a secure device, device credentials are accepted as well as strong biometrics

        val keyguardManager = this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // SDK_INT > R means API 31 and up, so API 30 itself gets strong biometrics only. A device
        // with no PIN, pattern or password also drops DEVICE_CREDENTIAL, since there is no
        // credential to accept.
        val authenticators = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && keyguardManager.isDeviceSecure) {
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        }

        val biometricManager = BiometricManager.from(this)
        // Any other result, such as no biometrics enrolled, matches no branch, so only the
        // password dialog appears.
        when (biometricManager.canAuthenticate(authenticators)) {
            BiometricManager.BIOMETRIC_SUCCESS ->{
                Log.d("MY_APP_TAG", "App can authenticate using biometrics.")
                activatebiometric()
            }

            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                Log.e("MY_APP_TAG", "No biometric features available on this device.")
            }
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                Log.e("MY_APP_TAG", "Biometric features are currently unavailable.")
            }
        }

    }
    //will start the requested activity if ok pressed with the correct password
    override fun onResume() {
        super.onResume()
        // Runs on every resume, so each return to this activity builds and shows a new dialog.
        showAuthDialog()

    }
    //Alert dialog asking for the app password

    fun showAuthDialog(){
        // Created in code and captured by the OK listener, which reads the typed password from it.
        val editTextForPw = EditText(this@AuthActivity)

        val alertDialoginputPw = AlertDialog.Builder(this@AuthActivity)
            .setTitle(resources.getString(R.string.enterpw))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setView(editTextForPw)
            .setCancelable(false)

            .setPositiveButton(resources.getString(R.string.buttonok), DialogInterface.OnClickListener{ dialog, which ->
                //check if pw is correct
                if (Application.doAuth(editTextForPw.text.toString())){
                    val i  = Intent()
                    // If the "class" extra is missing, the cast of null to Class<*> throws.
                    i.setClass(this@AuthActivity,intent.getSerializableExtra("class") as Class<*>)
                            //class comes hrough intent, current intent gets class info
                            i.putExtras(intent)
                            // putExtras copied "class" along with the caller's data, so it is
                            // removed here and the target gets only its own extras.
                            i.removeExtra("class")
                        this@AuthActivity.startActivity(i)
                }else {
                    Toast.makeText(
                        this@AuthActivity.applicationContext,
                        resources.getString(R.string.pwwrong),
                        Toast.LENGTH_LONG
                    ).show()
                }

                // Runs after both branches, so a wrong password ends this activity instead of
                // asking again; the caller has to launch it anew.
                this@AuthActivity.finish()
            })
            .setNegativeButton(resources.getString(R.string.buttoncancel),{ _, _ ->
                this@AuthActivity.finish()
            })

        //Show alert dialo
        alertDialoginputPw.create().show()
    }

    private fun activatebiometric(){
        executor = ContextCompat.getMainExecutor(this)
        // The main executor makes the callbacks below run on the UI thread, where starting
        // activities and showing toasts are allowed.
        biometricPrompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                // Errors, including the user pressing the prompt's negative button, only reach
                // super. The activity and any password dialog stay open.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                }

                // Forwards the user the same way as the password path, then finishes with a fade
                // transition.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    val i = Intent()
                    i.setClass(this@AuthActivity,intent.getSerializableExtra("class") as Class<*>)
                    i.putExtras(intent)
                    i.removeExtra("class")
                    this@AuthActivity.startActivity(i)
                    this@AuthActivity.finish()
                    this@AuthActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }

                // Called for a biometric that does not match. The prompt stays open for another
                // try, so only a toast is shown.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Toasty.error(
                        this@AuthActivity.applicationContext,
                        "Authentication failed",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })

        // The authenticators chosen in onCreate only decide whether this prompt is shown. This
        // builder is given no authenticator set of its own.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_protection) + " " + resources.getString(R.string.app_name))
            .setNegativeButtonText(resources.getString(R.string.cancel_button))
            .build()

        biometricPrompt.authenticate(promptInfo)
    }


}
