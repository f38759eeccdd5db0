/*
 * Preference screen loaded from R.xml.settings. Its click handlers open local backup, the
 * subscription screen (only while not purchased), store pages, and a dialog that edits the app
 * password kept in Prefs. While the fragment is resumed, it listens for shared-preference changes
 * and keeps the summary of each listed ListPreference equal to its chosen entry. The listener is
 * registered in onResume and removed in onPause, so it only runs while the screen is visible.
 */
package com.brararix.smartnotepad

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.brararix.smartnotepad.localbackup.LocalBackupActivity
import com.brararix.smartnotepad.prefs.Prefs
import com.brararix.smartnotepad.premiumversion.SubscriptionActivityMulti

class SettingsFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These fields are filled in onCreatePreferences by looking up keys from the settings XML.
     */
    var backup_pref: Preference? = null

    var rateit_pref: Preference? = null
    var getmore_pref: Preference? = null
    var premium_version: Preference? = null
    var app_password: Preference? = null
    private lateinit var prefs: Prefs

    companion object {
        /**
         * Stores both strings as arguments under param1 and param2; nothing in this fragment reads
         * them back.
         */
        fun newInstance(param1: String?, param2: String?): SettingsFragment {
            val fragment = SettingsFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }

        private const val PREFERENCE_PASSWORD = "pref_key_password"
        const val PREFERENCE_SET_BG_COLOR_KEY = "pref_key_bg_random_appear"
        const val TAG = "SettingsFragment"
        const val PREFERENCE_NAME = "notes_preferences"
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)

        prefs = Prefs(requireActivity())
        backup_pref = findPreference("backup_pref")
        rateit_pref = findPreference("rateit_pref")
        getmore_pref = findPreference("getmore_pref")
        // The cast to non-null Preference throws if the key is absent from the XML, unlike the
        // lookups around it, which keep null.
        premium_version = findPreference<Preference>("premium_version") as Preference
        app_password = findPreference("app_password")
        // Returning false reports the click as unhandled, so the preference's own click handling
        // still runs after the dialog opens.
        app_password!!.onPreferenceClickListener= Preference.OnPreferenceClickListener {
            PasswordInputDialog()
            false }

        // Only unpurchased users see this entry and get its click handler. Purchased users have it
        // hidden, so no handler is needed.
        if(!prefs.isPurchased) {
            premium_version?.isVisible = true
            premium_version!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                startActivity(Intent(requireContext(), SubscriptionActivityMulti::class.java))
                true
            }
        }else{
            premium_version?.isVisible = false
        }


        // Same key as getmore_pref, looked up again here.
        val getmore = findPreference<Preference>("getmore_pref")
        getmore!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // Tries the store app's market scheme first. ActivityNotFoundException means no app
            // handles it, so the same search is opened as a web page instead.
            try {
                val marketIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=pub:Sample Publisher")
                )
                startActivity(marketIntent)
            } catch (e: ActivityNotFoundException) {
                val webIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/search?q=pub:Sample Publisher")
                )
                startActivity(webIntent)
            }
            true
        }
        rateit_pref!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            try {
                // Uses this app's own package name, so the page opened is this app's listing.
                val marketIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + requireActivity().packageName)
                )
                requireActivity().startActivity(marketIntent)
            } catch (e: ActivityNotFoundException) {
                val webIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + requireActivity().packageName)
                )
                requireActivity().startActivity(webIntent)
            }
            true
        }

        backup_pref!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val intent = Intent(requireContext(), LocalBackupActivity::class.java)
            startActivity(intent)
            true
        }
        
    }

    override fun onResume() {
        super.onResume()
        // The ?. skips registration when the screen has no SharedPreferences.
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        // Changes made while paused were not observed, so all tracked summaries are refreshed
        // here.
        updatePreferences()
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key makes the !! throw.
        updatePreference(key!!)
    }

    private fun updatePreferences() {
        updatePreference("defaultSort")
        updatePreference("defaultCategoryOpt")
        updatePreference("timeOpt")
        updatePreference("date_format")
    }

    /**
     * Other preference types and missing keys are ignored. For a ListPreference, entry is the
     * display label at the index of the stored value, so the summary shows that label, not the raw
     * value.
     */
    private fun updatePreference(key: String) {
        val pref = findPreference<Preference>(key)
        if (pref is ListPreference) {
            pref.setSummary(pref.entry)
        }
    }

    fun PasswordInputDialog() {
        val inflater = LayoutInflater.from(activity)
        // A null root means the layout root's XML layout params are not applied.
        val view = inflater.inflate(R.layout.password_dialog_settings, null)

        val builder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogThemeMaterialDark)
        builder.setView(view)
        val pwInput = view.findViewById<EditText>(R.id.pwInput)

        // A null stored password makes the !! throw. A non-empty one is prefilled so the user
        // edits it rather than retyping.
        if (!prefs.passwordApp!!.isEmpty()){
            pwInput.setText(prefs.passwordApp)
        }
        // With cancelable false, back and outside taps do not close the dialog. OK saves the text
        // as typed, an empty string included. Cancel leaves the stored password unchanged.
        builder.setCancelable(false)
            .setPositiveButton(R.string.string_ok, DialogInterface.OnClickListener { _, _ ->
                prefs.passwordApp = pwInput.text.toString()
            })
            .setNegativeButton(resources.getString(R.string.fprint_cancel),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        val dialog = builder.create()
        dialog.show()
    }
}
