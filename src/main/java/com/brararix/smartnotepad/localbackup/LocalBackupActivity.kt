/*
 * Runs the local backup screen, which shows a toolbar with up navigation and, for users who have
 * not purchased, a banner ad when consent allows serving. On creation it checks storage write
 * access and, below Android R, requests any missing permissions; the permwrite flag is set before
 * the request and cleared by the launcher callback. zipme resets the backup file under the app's
 * external files folder before building the zip helper. applyResultFlag merges bits into the
 * activity's result code, and lifecycle calls pass pause and resume on to the banner when one
 * exists.
 */
package com.brararix.smartnotepad.localbackup

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.admobstuff.AdmobAdsAdaptive
import com.brararix.smartnotepad.backupszip.ZipOutputStreamActivKotlin
import com.brararix.smartnotepad.constentstuff.ConsentFunctionsKotlin
import com.brararix.smartnotepad.databinding.ActivityLocalBackupBinding
import com.brararix.smartnotepad.prefs.Prefs
import com.brararix.smartnotepad.utils.DayNightTools
import com.brararix.smartnotepad.utils.Permissions
import java.io.File
import java.io.FileOutputStream

class   LocalBackupActivity : AppCompatActivity() {
    private lateinit var prefs: Prefs
    private lateinit var mContext: Context
    private lateinit var dayNightTools: DayNightTools
    private var toolbar: Toolbar? = null
    private var admobAdsAdaptive: AdmobAdsAdaptive? = null
    private lateinit var consentFunctionsKotlin: ConsentFunctionsKotlin
    private lateinit var binding: ActivityLocalBackupBinding

    /**
     * Bit set of result flags; it starts at 0, so setResult is not called until applyResultFlag
     * runs.
     */
    private var m_result = 0
    private lateinit var thezipkey: String

    /**
     * Registered as a property initializer so the launcher exists before the activity starts,
     * which the Activity Result API requires; the callback logs every permission and may clear
     * permwrite.
     */
    private val requestMultiplePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // Only the result of the last permission in the map is kept
        var lastGranted = false
        for ((permissionName, isGranted) in permissions) {
            Log.e("DEBUG", "$permissionName = $isGranted")
            lastGranted = isGranted
        }
        // If the last entry was denied, permwrite stays true after the request ends.
        if (permwrite && lastGranted) permwrite = false
    }

    /**
     * Set to true in testPermissions just before the request launches, and reset only by a granted
     * result in the callback.
     */
    private var permwrite = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityLocalBackupBinding.inflate(layoutInflater)
        setContentView(binding.getRoot())

        mContext = this
        prefs = Prefs(mContext)
        thezipkey = "ZIP_KEY_PLACEHOLDER"
        dayNightTools = DayNightTools(mContext)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        consentFunctionsKotlin = ConsentFunctionsKotlin(mContext)
        // When the user has purchased or ads are not serving, admobAdsAdaptive stays null, and the
        // null-safe calls in onResume and onPause then do nothing.
        if (!prefs.isPurchased) {
            //PREPARING ADMOB ADS
            if (consentFunctionsKotlin.AdsAreServing()) {
                prepareAdmobBanner()
            }
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        testPermissions()
    }

    public override fun onResume() {
        super.onResume()
        admobAdsAdaptive?.resume()

        // Moves focus to the root view and hides the soft keyboard on every resume, so no input
        // field gets focus and raises the keyboard.
        val rootView = findViewById<View>(R.id.root)
        if (rootView != null) {
            rootView.requestFocus()
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(rootView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    public override fun onPause() {
        // Clear focus if there is
        currentFocus?.clearFocus()
        super.onPause()
        admobAdsAdaptive?.pause()
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        // Any item other than Home is reported as not handled.
        return false
    }

    /**
     * Flags accumulate with a bitwise OR: from 0, applying 1 gives 1, then applying 4 gives 5, and
     * setResult(5) is sent.
     */
    fun applyResultFlag(resultFlag: Int) {
        m_result = m_result or resultFlag
        setResult(m_result)
    }

    fun zipme() {
        val outFile = File(
            getExternalFilesDir("SmartPad/"),
            resources.getString(R.string.databasezipfile)
        )
        // An existing file is deleted and recreated empty, so no old backup data is left before
        // zipping.
        if (outFile.exists()) {
            outFile.delete()
            try {
                outFile.createNewFile() //If file was deleted, create a new empty one
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            // Opening and closing a stream leaves the file present with zero length, whether or
            // not it existed before.
            FileOutputStream(outFile).close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ZipOutputStreamActivKotlin()
    }

    /* CHANGE THE COLOR OF THE STATUS BAR FROM HERE*/
    fun setStatusBarColor(color: Int) {
        val window = window
        // statusBarColor takes effect only when the window draws system bar backgrounds and the
        // status bar is not translucent, so both flags are set before the color.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = color
    }

    fun testPermissions() {
        // No request is made when the helper reports write access; otherwise a request is launched
        // only below Android R and only when any of Permissions.PERMISSIONS is missing.
        if (Permissions.writePermissionoverR(mContext)) {
            Log.e("SmartPad", " Permission is true because >= R")
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { // <= android Q
                if (!Permissions.hasPermissions(mContext, *Permissions.PERMISSIONS)) {
                    permwrite = true
                    requestMultiplePermissions.launch(Permissions.PERMISSIONS)
                }
            }
        }
    }

    fun prepareAdmobBanner() {
        // The banner is built on binding.adViewContainer, and the same instance receives the pause
        // and resume calls later.
        admobAdsAdaptive = AdmobAdsAdaptive(mContext, binding.adViewContainer)
        admobAdsAdaptive!!.prepareAdmobBanner()

    }

    companion object {
        private const val PERMISSION_CAMERA = 115
    }
}
