/*
 * Gates entry to ActivityMain behind the app password stored in Prefs. When no password is stored,
 * it opens the main screen at once; otherwise it sets the password field to a numeric or text
 * keyboard and opens the main screen as soon as the typed text equals the stored password. On
 * every resume it checks which authenticators the device supports and, if they are usable, shows a
 * biometric prompt whose success also opens the main screen. The premium title and rating bar
 * depend on the purchased flag, and the PriceInfo callbacks are empty.
 */
package com.brararix.smartnotepad.login

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails
import com.brararix.smartnotepad.ActivityMain
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.billing.PriceInfo
import com.brararix.smartnotepad.databinding.ActivityLoginBinding
import com.brararix.smartnotepad.prefs.Prefs
import com.brararix.smartnotepad.utils.DayNightTools
import es.dmoral.toasty.Toasty
import java.util.concurrent.Executor

class LockActivity : AppCompatActivity(), PriceInfo {
    var pref: SharedPreferences? = null
    var preferences: SharedPreferences? = null
    var passwordField: EditText? = null
    private var isRunning = false
    private var mHandler: Handler? = null
    private var mContext: Context? = null
    private var priceInfo: PriceInfo? = null
    private var textvievField: TextView? = null
    /**
     * Holds the stored password read in onCreate; its length decides whether the lock is shown at
     * all.
     */
    private var match: String? = ""
    private lateinit var binding: ActivityLoginBinding


    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    private lateinit var dayNightTools: DayNightTools
    private var prefs: Prefs? = null
    private lateinit var backgroundimage: RelativeLayout



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dayNightTools = DayNightTools(this)

        prefs = Prefs(this)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        mContext = this
        priceInfo = this

        prefs = Prefs(this)

        // set page layout stuff !!!!!!!!
        if (prefs!!.isPurchased) {
            binding.ratingBar.visibility = View.VISIBLE
            binding.appPremiumtitle.visibility = View.VISIBLE
            binding.appPremiumtitle.text = resources.getString(R.string.premium_verson_title)
        } else {
            binding.appPremiumtitle.visibility = View.INVISIBLE
        }

        // get saved value
        match = ""
        match = prefs!!.passwordApp
        backgroundimage = findViewById(R.id.backgroundimage)

        // An empty stored password means there is no lock: the main screen opens and this activity
        // finishes before any field or listener is set up.
        if (match!!.length == 0) {
            startActivity(Intent(this, ActivityMain::class.java))
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            return
        }

        // just a animation that is never used
        val lockAnimation = TranslateAnimation(-700f, 0f, 0f, 0f)
        lockAnimation.repeatCount = 0
        lockAnimation.duration = 800

        // We get the passwordField.
        passwordField = findViewById(R.id.passwordField)
        // Matches digits with an optional decimal part: "1234" and "12.5" count as numeric, while
        // "12a" or ".5" do not and get a text keyboard.
        val isNumeric = match!!.matches("\\d+(?:\\.\\d+)?".toRegex())
        if (match != "") {
            if (isNumeric) {
                // A numeric password gets a number pad that allows a decimal point and masks input
                // as a password.
                passwordField!!.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            } else {
                passwordField!!.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            }
        }

        if (match!!.length != 0) {
            // No submit button is needed: every edit compares the whole field with the stored
            // password; for "1234", typing "1", "12" and "123" does nothing, and "1234" opens the
            // main screen.
            passwordField!!.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    val enterdPassword = passwordField!!.text.toString()
                    // The password is read from prefs again here instead of from match, so each
                    // comparison uses the current stored value.
                    if (enterdPassword == prefs!!.passwordApp) {
                        val intent = Intent(this@LockActivity, ActivityMain::class.java)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable) {}
            })
        }

    }


    override fun onDestroy() {
        super.onDestroy()
    }

    //FSET THE BIOMETRIC AUTHENTICATION
    fun initAuth() {
        // Device credentials are only allowed above API level 30
        var authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG
        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // The device credential is allowed only on API levels above R and only when the device has
        // a secure lock screen; otherwise only strong biometrics are accepted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (keyguardManager.isDeviceSecure) {
                authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
            }
        }


        val biometricManager = BiometricManager.from(this)
        // Any other result, such as no enrolled biometrics, is neither logged nor prompted, and
        // the password field stays the only way in.
        when (biometricManager.canAuthenticate(authenticators)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                Log.d("MY_APP_TAG", "App can authenticate using biometrics.")
                activatebiometric()
            }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> Log.e("MY_APP_TAG", "No biometric features available on this device.")
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> Log.e("MY_APP_TAG", "Biometric features are currently unavailable.")
        }
    }


    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Callbacks run on the main executor, so they can start activities directly; errors, including
     * cancellation, only call super, which leaves the user on the password screen.
     */
    private fun activatebiometric() {
        executor = ContextCompat.getMainExecutor(this)
        biometricPrompt = BiometricPrompt(this, executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(errorCode: Int,
                                                       errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                    }

                    override fun onAuthenticationSucceeded(
                            result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        val intent = Intent(this@LockActivity, ActivityMain::class.java)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    }

                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                        // Raised for each attempt that is not recognized; the prompt stays open
                        // for another try.
                        Toasty.error(applicationContext, "Authentication failed", Toast.LENGTH_SHORT).show()
                    }
                })
        promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometrick_login) + " " + this.resources.getString(R.string.app_name))
                .setNegativeButtonText(this.resources.getString(R.string.cancel_button))
                .build()
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Scales by horizontal xdpi, not the display density: at xdpi 320 the factor is 320/160 = 2,
     * so 100 px rounds to 50 dp.
     */
    fun pxToDp(context: Context, px: Int): Int {
        val displayMetrics = context.resources.displayMetrics
        return Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
    }

    /**
     * Inverse of pxToDp on the same xdpi scale: at xdpi 480 the factor is 3, so 10 dp gives 30 px.
     */
    fun dpToPx(context: Context, dp: Int): Int {
        val displayMetrics = context.resources.displayMetrics
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
    }

    override fun onResume() {
        super.onResume()
        Log.e("SmartPad", " LockActivity on resume")
        // Called on every resume, so the biometric prompt appears again each time the user returns
        // to this screen.
        initAuth()
    }

    /**
     * isPurchased becomes true when either the subscription or the one-time purchase flag is set,
     * and false when neither is.
     */
    fun checkPurchase() {
        if (prefs!!.subscriptionPurchase) {
            prefs!!.isPurchased = true
        } else if (prefs!!.oneTimePurchase) {
            prefs!!.isPurchased = true
        } else {
            prefs!!.isPurchased = false
        }
    }

    /**
     * The PriceInfo callbacks have no effect on this screen.
     */
    override fun theSKUList(skulist: List<SkuDetails>) {}
    override fun theProductsList(skulist: List<ProductDetails>) {}
    override fun ThePurchaseInfo(sku: String, price: String) {}

    companion object {
        private const val MSG_AUTH = 1000

        const val FIRST_APP_START = 45

        /**
         * Returns true only when the text parses as a 32-bit integer: "12" gives true, while
         * "12.5" and "99999999999" throw NumberFormatException and give false.
         */
        fun isValidInteger(value: String?): Boolean {
            var ret = false
            try {
                ret = Integer.valueOf(value!!) != null
            } catch (e: NumberFormatException) {
            }
            return ret
        }
    }
}
