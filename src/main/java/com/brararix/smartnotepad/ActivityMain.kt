/*
 * Hosts the app's main screen. onCreate inflates the layout, shows the home fragment, links the
 * bottom navigation to fragment swaps in the container, and sets up billing, in-app update, the ad
 * id lookup, the rating prompt, consent checks and, for users who have not purchased, banner and
 * interstitial ads. Prefs and the consent checker are created in onCreate and read later by the
 * navigation listener and customdialog, so those paths depend on onCreate having run. Runtime
 * permissions go through one shared launcher. onResume refreshes subscription purchases and
 * rechecks for an immediate update each time the activity returns.
 */
package com.brararix.smartnotepad

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.kobakei.ratethisapp.RateThisApp
import com.brararix.smartnotepad.admobstuff.AdmobAdsAdaptive
import com.brararix.smartnotepad.admobstuff.GetAdInfo
import com.brararix.smartnotepad.admobstuff.InterstitAdvertising
import com.brararix.smartnotepad.application.Application
import com.brararix.smartnotepad.billing.BillingHelperOneTime
import com.brararix.smartnotepad.billing.BillingHelperSubscriptionSubsPrefMultiSKUS
import com.brararix.smartnotepad.billing.PriceInfo
import com.brararix.smartnotepad.constentstuff.CheckConsent
import com.brararix.smartnotepad.constentstuff.ConsentFunctionsKotlin
import com.brararix.smartnotepad.databinding.ActivityMainBinding
import com.brararix.smartnotepad.fragments.HomeFragment
import com.brararix.smartnotepad.localbackup.FragmentLocalBackup
import com.brararix.smartnotepad.pdfviewer.MainActivityPdf
import com.brararix.smartnotepad.prefs.Prefs
import com.brararix.smartnotepad.premiumversion.SubscriptionActivityMulti
import com.brararix.smartnotepad.utils.Permissions
import `in`.myinnos.inappupdate.InAppUpdate

/**
 * The activity implements PriceInfo so it can hand itself to the subscription billing helper as
 * its callback; the three callbacks at the end have empty bodies, so price and product results
 * arrive here but nothing is done with them.
 */
class ActivityMain : AppCompatActivity(), PriceInfo {
    private lateinit var context: Context
    /**
     * Holds this activity typed as PriceInfo; it is assigned in onCreate before the billing helper
     * is built, because that constructor call dereferences it with !!.
     */
    private var priceInfo: PriceInfo? = null
    /**
     * lateinit and set in onCreate; the bottom navigation listener and customdialog read it, so
     * neither may run before onCreate.
     */
    private lateinit var prefs: Prefs

    var cd: ConnectionDetector? = null
    var isInternetPresent = false

    private lateinit var binding: ActivityMainBinding

    // Installation Recourses object
    private var res: Resources? = null

    // Layout inflater
    private var inflater: LayoutInflater? = null

    // in app update manager
    private var appUpdateManager: AppUpdateManager? = null

    // Font custom
    private var font: Typeface? = null

    // Action bar object
    @get:JvmName("getActionBar_2")
    var actionBar: ActionBar? = null

    // Admob Banner
    private var admobAdsAdaptive: AdmobAdsAdaptive? = null

    // Admob Interstitial
    private var mInterstitial: InterstitAdvertising? = null

    // Disclaimer dialog
    private var disclaimer: AlertDialog? = null

    // Get Google Ad ID
    private lateinit var getAdInfo: GetAdInfo

    private var headingText: TextView? = null
    var container: FragmentContainerView? = null
    private var bottomNavigation: BottomNavigationView? = null

    // Billing helpers
    private var billingHelperOneTime: BillingHelperOneTime? = null
    /**
     * Built in onCreate and asked to query and check purchases on every onResume; the null check
     * there only matters if onResume could run first.
     */
    private var billingHelperSubscriptionSubsPrefMultiSKUS: BillingHelperSubscriptionSubsPrefMultiSKUS? = null

    /**
     * Nullable but created in onCreate and then dereferenced with !! in onCreate, the navigation
     * listener and customdialog, so those must run after creation.
     */
    private var checkConsent: CheckConsent? = null
    private lateinit var consentFunctionsKotlin: ConsentFunctionsKotlin
    // Permissions for scanning QR Codes Camera and write data to local storage
    private var permqr: Boolean = false
    private var permwrite: Boolean = false
    /**
     * Set to true when showNotificationsDialog launches the notification request; the shared
     * launcher callback only resets permqr, so this flag stays true once set.
     */
    private var permnotification = false

    /**
     * PERMISSION_ALL and PERMISSION_WRITE are the request codes matched in
     * onRequestPermissionsResult; requests sent through requestMultiplePermissions do not carry
     * these codes.
     */
    companion object {
        const val TAB_MANAGE = "manage"
        const val TAB_BROWSE = "browse"
        const val PERMISSION_WRITE = 2410
        const val PERMISSION_ALL = 2909
        const val PERMISSION_VOICE = 2405
    }

    // Request multiple permissions Scanner and write
    private val requestMultiplePermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            var granted = false
            // Each entry overwrites granted, so after the loop it holds only the result of the
            // entry visited last. For example, camera=true followed by write=false leaves it
            // false.
            for ((key, value) in result) {
                Log.e("DEBUG", "$key = $value")
                if (value) {
                    granted = true
                    continue
                } else {
                    granted = false
                    continue
                }
            }
            // permqr is cleared only when a camera request was pending and the final entry was
            // granted; in every other case it stays true.
            if (permqr && granted) {
                permqr = false
            }
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be set as content before findViewById below, or bottom_navigation would
        // not be found.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        context = this
        priceInfo = this
        prefs = Prefs(context)

        // priceInfo was assigned on the line above, which keeps the !! here from failing.
        billingHelperSubscriptionSubsPrefMultiSKUS = BillingHelperSubscriptionSubsPrefMultiSKUS(context, this, priceInfo!!)

        appUpdateManager = AppUpdateManagerFactory.create(context)
        // The immediate update flow starts at creation and is checked again in onResume with the
        // same manager.
        InAppUpdate.setImmediateUpdate(appUpdateManager, this)

        getAdInfo = GetAdInfo(context)
        getAdInfo.getAdId()

        bottomNavigation = findViewById(R.id.bottom_navigation)
        // The listener is installed before checkConsent exists. This works because the listener
        // reads checkConsent only when an item is selected, after onCreate has finished.
        bottomlistener()

        RateThisApp.onCreate(context)
        // Rating library calls sit in a try so a failure there only prints a stack trace and does
        // not stop startup; the config is applied after the dialog check, so that check uses
        // whatever config was already in effect.
        try {
            RateThisApp.showRateDialogIfNeeded(this)
            RateThisApp.init(
                RateThisApp.Config(7, 5)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The home fragment fills the container at start, with empty string arguments.
        openFragment(HomeFragment.newInstance("", ""), "HomeFragment")
        inflater = layoutInflater
        res = resources
        getSharedPreferences("Interstit", Context.MODE_PRIVATE)

        checkConsent = CheckConsent(this, context)
        consentFunctionsKotlin = ConsentFunctionsKotlin(context)
        // All ad setup is inside this branch, so purchased users get no banner or interstitial and
        // admobAdsAdaptive stays null for them.
        if (!prefs.isPurchased) {
            if (checkConsent!!.IsUserinEurope()) {
                checkConsent!!.initConsentCheck()
                Log.e("SmartPad", "User is in europe")
            }
            // Every branch of this when calls the same two methods, so a non-purchased user gets
            // both ad types prepared whatever the region or serving state.
            when (checkConsent!!.IsUserinEurope()) {
                false -> {
                    prepareAdmobBanner()
                    prepareinterstitial()
                }
                true -> {
                    if (checkConsent!!.AdsAreServing()) {
                        prepareAdmobBanner()
                        prepareinterstitial()
                    } else {
                        prepareAdmobBanner()
                        prepareinterstitial()
                    }
                }
            }

            if (!checkConsent!!.AdsAreServing()) {
                Log.e("CONSENTSTUFF", " Ads are not serving")
            } else {
                Log.e("CONSENTSTUFF", " Ads are serving OK")
            }

            val button_text =
                getString(R.string.enable_person_ads)
        } else {
            Log.e("SmartPad", " MainActivity App is Purchased")
        }

        // This check sits outside the purchase branch and runs for purchased users too; purpose
        // consent is read only when the stored ad id equals the fixed string.
        if (checkConsent!!.IsUserinEurope()) {
            if (prefs.adIdValue.equals("00000000-0000-0000-0000-000000000000")) {
                prefs.getPurposeConsent()
            }
        }

        if (checkConsent!!.canShowPersonalizedAds(context)) {
            Log.e("SmartPad", "CanshowPersonalized ads is true ")
        }

        // If writePermissionoverR returns true, only the camera set is requested. Otherwise, below
        // Android R, camera and write are requested together. In any other case nothing is
        // requested. Each request sets permqr before launching.
        if (Permissions.writePermissionoverR(context)) {
            Log.e("SmartPad", " Permission is true because >= R")
            if (!Permissions.hasPermissions(context, *Permissions.PERMISSIONSCAMERA)) {
                permqr = true
                requestMultiplePermissions.launch(Permissions.PERMISSIONSCAMERA)
            }
        } else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
            if (!Permissions.hasPermissions(context, *Permissions.PERMISSIONSCAMERAANDWRITE)) {
                permqr = true
                requestMultiplePermissions.launch(Permissions.PERMISSIONSCAMERAANDWRITE)
            }
        }
    } // END onCreate

    override fun onDestroy() {
        super.onDestroy()
        // disclaimer is null unless something assigns it; the check keeps dismiss from being
        // called on null.
        if (disclaimer != null) {
            disclaimer!!.dismiss()
        }
        // onDestroy also runs when the activity is recreated after a configuration change, so
        // clearAuth runs then as well.
        Application.clearAuth()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the back key, so leaving the app happens only through the
        // dialog's finish button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val title1 = resources.getString(R.string.exitapp)
            val alertMessage = resources.getString(R.string.exitapp1)
            showAlertMessage(this, R.drawable.alert_icon, title1, alertMessage)
            return true
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.e("KeycodeMenu", "clicked")
            // Returning false lets the system handle the menu key after logging.
            return false
        }
        return super.onKeyDown(keyCode, event)
    }
    //------------------ Multiple class procedures/functions -------------------------//

    // Set Exit Message on Back Press
    private fun showAlertMessage(mContext: Context, icon: Int, title: String, message: String) {
        // The dialog cannot be cancelled, so only its two buttons close it. The negative button
        // finishes the activity, and the positive one just cancels the dialog.
        val builder = AlertDialog.Builder(mContext)
        builder.setIcon(icon)
            .setMessage(message)
            .setCancelable(false)
            .setIcon(R.drawable.alert_icon)
            .setNegativeButton(resources.getString(R.string.exitappyes)) { dialog, id -> finish() }
            .setPositiveButton(resources.getString(R.string.exitappno)) { dialog, id -> dialog.cancel() }
        val alert = builder.create()
        alert.setTitle(title)
        alert.show()
    }

    // Over the parent class procedures ***Mandatory
    override fun onResume() {
        super.onResume()
        // Banner resume and pause follow the activity lifecycle; the null check skips them for
        // purchased users, who never get a banner.
        if (admobAdsAdaptive != null) {
            admobAdsAdaptive!!.resume()
        }
        if (billingHelperSubscriptionSubsPrefMultiSKUS != null) {
            // Query runs before check on every resume, so purchase state is refreshed whenever the
            // activity comes back to the foreground.
            billingHelperSubscriptionSubsPrefMultiSKUS!!.queryPurchases()
            billingHelperSubscriptionSubsPrefMultiSKUS!!.checkPurchase()
        }
        InAppUpdate.setImmediateUpdateOnResume(appUpdateManager, this)
    }

    override fun onPause() {
        super.onPause()
        if (admobAdsAdaptive != null) {
            admobAdsAdaptive!!.pause()
        }
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // This receives results only for requests made with these request codes through the
        // platform callback; both branches only log the outcome.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_ALL -> {
                if ((grantResults.isNotEmpty() &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    Log.e("Permission", "Granted")
                    Log.i("Restart", "Restarting application")
                } else {
                    Log.e("Permission", "Denied")
                }
            }
            PERMISSION_WRITE -> {
                if ((grantResults.isNotEmpty() &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    Log.e("Permission", "Granted")
                    Log.i("Restart", "Restarting application")
                } else {
                    Log.e("Permission", "Denied")
                }
            }
        }
    }

    // ---------------------- Calls for the Admob Ads ----------------------------- //
    // ---- In class admobAdsAdaptive and InterstitAdvertising ---------------------- //
    fun prepareAdmobBanner() {
        // Requires binding to be inflated; the banner is placed inside the layout's ad container.
        val adViewContainer = binding.adViewContainer
        admobAdsAdaptive = AdmobAdsAdaptive(context, adViewContainer)
        admobAdsAdaptive!!.prepareAdmobBanner()
    }

    fun prepareinterstitial() {
        // showInterstitialAd shows an ad only after this has run; otherwise mInterstitial is null
        // and nothing happens.
        mInterstitial = InterstitAdvertising(this, context)
    }

    private fun showInterstitialAd() {
        if (mInterstitial != null) {
            mInterstitial!!.showInterstitial()
        }
    }

    /**
     * replace removes whatever fragment the container holds. A null fragment throws at the !!, and
     * commit would throw if called after the activity state is saved.
     */
    fun openFragment(fragment: Fragment?, tag: String) {
        val transaction =
            supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment!!, tag)
        transaction.commit()
    }

    fun bottomlistener() {
        // This value is read once at setup; the listener reads the count again on every tap, so
        // changes to it take effect.
        val AppCount = prefs.getDemoAppCount()

        if (bottomNavigation != null) {
            bottomNavigation!!.setOnItemSelectedListener { item ->
                if ((!prefs.isPurchased) && (!checkConsent!!.AdsAreServing()) && (prefs.getDemoAppCount() <= 0)) {
                    customdialog()
                } else {
                    when (item.itemId) {
                        R.id.navigation_home -> {
                            openFragment(HomeFragment.newInstance("", ""), "HomeFragment")
                            return@setOnItemSelectedListener true
                        }
                        R.id.navigation_settings -> {
                            openFragment(SettingsFragment.newInstance("", ""), "SettingsFragment")
                            return@setOnItemSelectedListener true
                        }
                        R.id.navigation_backup -> {
                            // The backup fragment replaces the container content under the tag
                            // given here.
                            openFragment(FragmentLocalBackup.newInstance("", ""), "SettingsFragment")
                            return@setOnItemSelectedListener true
                        }
                        R.id.navigation_pdfviewer -> {
                           // The PDF viewer opens as a separate activity rather than a fragment;
                           // returning true still marks its tab as selected.
                           val intent = Intent()
                            intent.setClass(this, MainActivityPdf::class.java)
                            startActivity(intent)
                            return@setOnItemSelectedListener true
                        }
                    }
                    // Returning false for an unknown id leaves the current selection unchanged.
                    return@setOnItemSelectedListener false
                }
                // The trial dialog keeps the shown screen, so the selection does not move either.
                false
            }
        }
    }

    /**
     * Public so other code can hide the bar; GONE frees its layout space, unlike INVISIBLE.
     */
    fun hideBottomNav(hideit: Boolean) {
        if (hideit) {
            bottomNavigation?.visibility = View.GONE
        } else {
            bottomNavigation?.visibility = View.VISIBLE
        }
    }

    /**
     * remainingcoins is formatted into the free_trial_info string. The dialog cannot be cancelled,
     * so it closes only through its buttons.
     */
    fun showTrialDialog(remainingcoins: Int) {
        try {
            val dialog =
                AlertDialog.Builder(this, R.style.AlertDialogThemeMaterialDark)
            dialog.setTitle(R.string.free_trial_version)
                .setMessage(
                    String.format(
                        resources.getString(R.string.free_trial_info),
                        remainingcoins
                    )
                )
                .setIcon(R.drawable.alert_icon)
                .setCancelable(false)
            // The trial options button opens the upgrade/consent dialog and then closes this one.
            dialog.setNegativeButton(resources.getString(R.string.trial_options)) { dialog, i ->
                customdialog()
                dialog.dismiss()
            }
            dialog.setPositiveButton(resources.getString(R.string.ok)) { dialog, which ->
                if (remainingcoins <= 0) {
                    dialog.dismiss()
                }
            }
            val alert = dialog.create()
            alert.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun customdialog() {
        // The content view is set before the findViewById calls, which lets them resolve the
        // buttons; the non-null MaterialButton types throw if the layout lacks an id.
        val builder = Dialog(this, R.style.UploadDialog)
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        builder.setContentView(R.layout.consent_dialog_layout)
        builder.setCancelable(true)
        builder.show()
        val title = builder.findViewById<TextView>(R.id.textTitle)
        val desc = builder.findViewById<TextView>(R.id.textDesc)
        val showadsbutton: MaterialButton = builder.findViewById(R.id.showadsbutton)
        val proversionbutton: MaterialButton = builder.findViewById(R.id.proversionbutton)
        val basicappbutton: MaterialButton = builder.findViewById(R.id.basicappbutton)
        // The show-ads button is relabelled only for users in Europe whose stored ad id equals the
        // fixed string.
        if (checkConsent!!.IsUserinEurope()) {
            if (prefs.adIdValue.equals("00000000-0000-0000-0000-000000000000")) {
                val button_text =
                    resources.getString(R.string.enable_person_ads)
                showadsbutton.text = button_text
            }
        }
        showadsbutton.setOnClickListener {
            builder.dismiss()
            // In Europe, the fixed ad id opens the system ads privacy settings through an intent
            // action, and any other id reopens the consent options form. Outside Europe the button
            // only closes the dialog.
            if (checkConsent!!.IsUserinEurope()) {
                if (prefs.adIdValue.equals("00000000-0000-0000-0000-000000000000")) {
                    val intentads =
                        Intent("com.google.android.gms.settings.ADS_PRIVACY")
                    startActivity(intentads)
                } else {
                    checkConsent?.loadFormoptionsfromUserlink()
                }
            }
        }
        proversionbutton.setOnClickListener {
            builder.dismiss()
            val intent = Intent(this, SubscriptionActivityMulti::class.java)
            // CLEAR_TOP removes activities above an existing subscription screen in the task
            // instead of stacking a second one.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        basicappbutton.setOnClickListener {
            builder.dismiss()
        }
    } // END customdialog

    fun checkNotification() {
        // Notification permission is a runtime request only from Android 13 onward, so older
        // versions skip this entirely. If the permission is missing, an explanation is shown
        // first; otherwise exact alarm access is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!Permissions.hasPermissions(this, *Permissions.PERMISSIONSNOTIFICATION)) {
                val title = resources.getString(R.string.attention_title)
                val mess = resources.getString(R.string.attention_summary)
                showNotificationsDialog(context, title, mess)
            } else {
                Permissions.checkExactAlarm(context, this)
            }
        }
    }

    fun showNotificationsDialog(
        mContext: Context,
        theTitle: String,
        theMessage: String
    ) {
        val dialog =
            AlertDialog.Builder(mContext, R.style.AlertDialogThemeMaterialDark)
        dialog.setTitle(theTitle)
            .setMessage(theMessage)
            .setIcon(R.drawable.alertlogo)
            .setCancelable(false)
        dialog.setPositiveButton(
            mContext.getString(R.string.buttonok)
        ) { dialog, which ->
            dialog.dismiss()
            // The request is launched after the dialog is dismissed and only if the permission is
            // still missing; the exact alarm check does not follow here, so it waits until
            // checkNotification runs again.
            if (!Permissions.hasPermissions(this, *Permissions.PERMISSIONSNOTIFICATION)) {
                permnotification = true
                requestMultiplePermissions.launch(Permissions.PERMISSIONSNOTIFICATION)
            }
        }
        val alert = dialog.create()
        alert.show()
    }

    /**
     * These PriceInfo callbacks have empty bodies, so billing results delivered to this activity
     * are ignored.
     */
    override fun ThePurchaseInfo(sku: String, price: String) {
    }

    override fun theSKUList(skulist: List<SkuDetails>) {
    }

    override fun theProductsList(skulist: List<ProductDetails>) {
    }
}
