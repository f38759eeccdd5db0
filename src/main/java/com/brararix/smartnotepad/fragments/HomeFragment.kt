/*
 * Hosts a two-page tab screen. onCreateView inflates the binding, connects a ViewPagerAdapter to
 * the ViewPager2 and uses TabLayoutMediator to label each tab from tabnamesArray. onCreate has to
 * run first, because it builds tabnamesArray, Prefs and CheckConsent; when premium is not
 * purchased, it also checks the consent region and whether ads are serving before preparing a
 * banner. It then asks for camera permission, plus write permission below Android R, through
 * requestMultiplePermissions. That launcher is registered as a field because registration must
 * happen before the fragment reaches the created state.
 */
package com.brararix.smartnotepad.fragments

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.brararix.smartnotepad.ConnectionDetector
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.adapter.MyTabLayout
import com.brararix.smartnotepad.admobstuff.InterstitAdvertising
import com.brararix.smartnotepad.application.Application
import com.brararix.smartnotepad.constentstuff.CheckConsent
import com.brararix.smartnotepad.constentstuff.ConsentFunctionsKotlin
import com.brararix.smartnotepad.databinding.FragmentHomeBinding
import com.brararix.smartnotepad.prefs.Prefs
import com.brararix.smartnotepad.utils.Permissions

class HomeFragment : Fragment() {
 /**
  * Set in onAttach. Because it is lateinit, reading it before attachment throws
  * UninitializedPropertyAccessException.
  */
 private lateinit var mcontext: Context
    private lateinit var binding: FragmentHomeBinding
    private lateinit var inflater: LayoutInflater
    private lateinit var res: Resources
    private lateinit var prefs: Prefs
    private var mInterstitial: InterstitAdvertising? = null
    lateinit var bottomNavigation: BottomNavigationView
    /**
     * The index order matches the ViewPagerAdapter positions, so position 0 gets the browse string
     * and position 1 gets the manage string.
     */
    lateinit var tabnamesArray: Array<String?>
    private lateinit var theview: View
    private lateinit var checkConsent: CheckConsent
    /**
     * Set to true just before each permission launch, so the callback can tell that a request came
     * from onCreate.
     */
    private var permwrite = false

    // Logs every permission result; permwrite is cleared when the last reported permission was granted
    private val requestMultiplePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result: Map<String, Boolean> ->
        var granted = false
        // granted is overwritten on every pass, so only the last entry counts. For example,
        // camera=true followed by write=false leaves granted false, and permwrite stays true.
        for ((key, value) in result) {
            Log.e("DEBUG", "$key = $value")
            granted = value
        }
        if (permwrite && granted) {
            permwrite = false
        }
    }

    /**
     * ACTION BAR
     */
    var actionBar: ActionBar? = null

    private var disclaimer: AlertDialog? = null
    private var font: Typeface? = null
    private var headingText: TextView? = null

    /**
     * INTERNET CONNECTION
     */
    var cd: ConnectionDetector? = null
    var isInternetPresent = false

    /**
     * FRAMELAYOUT CONTAINER
     */
    var container: FragmentContainerView? = null

    /**
     * MYTABSLAYOUT
     */
    var tabLayout: MyTabLayout? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mcontext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
         setHasOptionsMenu(true)
        // Built here so it is ready before onCreateView's TabLayoutMediator reads it.
        tabnamesArray = arrayOf(
            this.resources.getString(R.string.browse),
            this.resources.getString(R.string.manage)
        )
        // Relies on mcontext, which is safe here because onAttach always runs before onCreate.
        prefs = Prefs(mcontext)
        inflater = layoutInflater
        res = resources
        // requireActivity throws if the fragment is not attached to an activity.
        checkConsent = CheckConsent(requireActivity(), mcontext)
        // The consent region check runs only for users who have not bought premium.
        if (!prefs.isPurchased) {
             checkConsent.IsUserinEurope()
        }
        if (!prefs.isPurchased) {
            // The banner is prepared only when ads are serving. The check runs again below just to
            // choose a log message.
            if (checkConsent.AdsAreServing()) // Check Consent if Ads are serving and not the Premium mode is purchased
            {
                prepareAdmobBanner()
            }
            if (!checkConsent.AdsAreServing()) {
                Log.e("CONSENTSTUFF", " Ads are not serving")
            } else {
                Log.e("CONSENTSTUFF", " Ads are serving OK")
            }
        }

        // If this check is true, only the camera set is requested. Otherwise, below API R, camera
        // and write are requested together. On R or newer with the check false, nothing is
        // requested.
        if (Permissions.writePermissionoverR(mcontext)) {
            Log.e("SmartPad", " Permission is true because >= R")
            // The spread operator passes the permission array as the vararg list.
            if (!Permissions.hasPermissions(mcontext, *Permissions.PERMISSIONSCAMERA)) {
                permwrite = true
                requestMultiplePermissions.launch(Permissions.PERMISSIONSCAMERA)
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!Permissions.hasPermissions(mcontext, *Permissions.PERMISSIONSCAMERAANDWRITE)) {
                permwrite = true
                requestMultiplePermissions.launch(Permissions.PERMISSIONSCAMERAANDWRITE)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates with no parent and attachToRoot false. The returned root becomes the fragment's
        // view, which the fragment manager attaches itself.
        binding = FragmentHomeBinding.inflate(layoutInflater, null, false)
        theview = binding.root
        val viewPager = binding.viewPager
        val tabLayout = binding.tabLayout
        tabLayout.addTabDivider()
        // childFragmentManager and this fragment's lifecycle make the page fragments children of
        // this fragment, so they are saved and destroyed along with it.
        viewPager.adapter = ViewPagerAdapter(
            childFragmentManager,
            lifecycle
        ) // Provides fragments for each page
        // tabnamesArray needs at least as many entries as the adapter has pages (two each here).
        // Otherwise the lookup throws ArrayIndexOutOfBoundsException.
        TabLayoutMediator( // Links tabLayout and viewPager together
            tabLayout, viewPager
        ) { tab: TabLayout.Tab, position: Int ->
            tab.text = tabnamesArray[position]
        }.attach()

        /**
         * PLACE TO SHOW/HIDE UMP/ADS
         */
        // UMPStuff
        consentFunctionsKotlin = ConsentFunctionsKotlin(requireContext())

        // UMPStuff
        if (!prefs!!.isPurchased) {
            // UMPStuff
            if (consentFunctionsKotlin!!.AdsAreServing()) // Show interstitial only if Ads are serving , and premium version isn't purchased
            {
                // Runs on every view creation, so the interstitial is prepared again each time the
                // view is rebuilt, as long as premium is not purchased and ads are serving.
                prepareinterstitial()
            }
            // Log if ads are serving or not
            if (!consentFunctionsKotlin!!.AdsAreServing()) Log.e(
                "CONSENTSTUFF",
                " Ads are not serving"
            ) else Log.e("CONSENTSTUFF", " Ads are serving OK")
        }
        return theview
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses any disclaimer dialog that is still showing so it does not outlive the
        // fragment.
        if (disclaimer != null) disclaimer!!.dismiss()
        Application.clearAuth()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first grantResults entry decides the outcome. An empty result, as from a
        // cancelled request, is logged as denied, and request codes other than these two are
        // ignored.
        when (requestCode) {
            PERMISSION_ALL -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("Permission", "Granted")
                Log.i("Restart", "Restarting application")
            } else {
                Log.e("Permission", "Denied")
            }
            PERMISSION_WRITE -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("Permission", "Granted")
                Log.i("Restart", "Restarting application")
            } else {
                Log.e("Permission", "Denied")
            }
        }
    }

    /* Ads Stuff */
    fun prepareAdmobBanner() { /* Ads stuff */

    }

    private fun showInterstitialAd() { /* UMPStuff */

    }

    /**
     * UMP STUFF
     */
    private var consentFunctionsKotlin: ConsentFunctionsKotlin? = null
    fun prepareinterstitial() { /* UMPStuff */

    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
        const val TAG = "HomeFragment"
        const val PERMISSION_ALL = 2909
        const val PERMISSION_WRITE = 2410
        const val PERMISSION_VOICE = 2405
        private const val PERMISSION_CAMERA = 115
        private const val SPEECH_REQUEST_CODE = 257
        const val TAB_BROWSE = "browse"
        const val TAB_MANAGE = "manage"
        /**
         * Packs both parameters into the arguments bundle under ARG_PARAM1 and ARG_PARAM2. Because
         * they are stored as arguments, the system restores them when it recreates the fragment.
         */
        fun newInstance(param1: String?, param2: String?): HomeFragment {
            val fragment = HomeFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
