/*
 * Provides the same export and import of a password-protected backup zip as the other local-backup
 * fragment, but inflates a different layout binding. The buttons start system document pickers,
 * and onActivityResult stores the picked URI in Prefs and passes it to
 * BackupRestoreHelperZipwithPassword with a fixed password. The helper, Prefs, progress dialog and
 * password are all created in onCreateView, so that method must run before any picker result
 * arrives. This fragment is the helper's SyncCheck, and both callbacks only hide the progress
 * dialog; unlike the other fragment, it never restarts the process after a restore.
 */
package com.brararix.smartnotepad.localbackup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.backupszip.BackupRestoreHelperZipwithPassword
import com.brararix.smartnotepad.backupszip.SyncCheck
import com.brararix.smartnotepad.databinding.FragmentLocalBackupActivityBinding
import com.brararix.smartnotepad.prefs.Prefs
import com.brararix.smartnotepad.progressbar.Progressbar

class FragmentLocalBackupInActivity : Fragment(), ActivityCompat.OnRequestPermissionsResultCallback,
    SyncCheck {
    private var binding: FragmentLocalBackupActivityBinding? = null
    private var mContext: Context? = null
    /**
     * Last URI returned by the create-document picker for export.
     */
    private var writebackupfile: Uri? = null
    /**
     * Last URI returned by the open-document picker for import.
     */
    private var importbackupfile: Uri? = null
    private var prefs: Prefs? = null
    /**
     * Same password string for backup and restore, so zips written here can be read back here.
     */
    private var thezipkey: String? = null
    private var progressbar: Progressbar?=null
    private var backupRestoreHelperZipwithPassword: BackupRestoreHelperZipwithPassword? = null
    private var syncCheck: SyncCheck? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // Retaining keeps the helper and fields alive across configuration changes; the
        // IllegalStateException thrown for a nested fragment is only printed.
        try {
            retainInstance = true
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentLocalBackupActivityBinding.inflate(layoutInflater, null, false)
        val rootView = binding!!.root
        initButtons(rootView)
        // Relies on mContext from onAttach, which always precedes onCreateView.
        prefs = Prefs(mContext!!)
        syncCheck = this
        progressbar= Progressbar(requireActivity())
        thezipkey = "ZIP_PASSWORD_PLACEHOLDER"
        // Passing this fragment as SyncCheck routes the helper's completion calls to the two
        // callbacks at the end of the class.
        backupRestoreHelperZipwithPassword =
            BackupRestoreHelperZipwithPassword(requireActivity(), syncCheck!!)
        return rootView
    }

    private fun initButtons(rootView: View) {
        val buttonExport = rootView.findViewById<MaterialButton>(R.id.button_export)
        val buttonImport = rootView.findViewById<MaterialButton>(R.id.button_import)
        buttonExport.setOnClickListener { view ->
            val backupZipFileName = resources.getString(R.string.databasezipfile)
            // The system picker creates an empty document with the suggested file name, and its
            // URI comes back under BACKUP_WRITE_REQUEST_CODE.
            val intentExport = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intentExport.addCategory(Intent.CATEGORY_OPENABLE)
            intentExport.type = "application/zip"
            intentExport.putExtra(Intent.EXTRA_TITLE, backupZipFileName)
            intentExport.flags =
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            startActivityForResult(intentExport, BACKUP_WRITE_REQUEST_CODE)
        }
        buttonImport.setOnClickListener { view ->
            val intentImport = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intentImport.addCategory(Intent.CATEGORY_OPENABLE)
            // Several MIME types are accepted because zip files are often labelled with any of
            // them; the base type below alone would filter out the rest.
            intentImport.putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf(
                    "application/zip",
                    "application/octet-stream",
                    "application/x-zip-compressed",
                    "multipart/x-zip"
                )
            )
            intentImport.type = "application/zip"
            intentImport.flags =
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            startActivityForResult(intentImport, RESTORE_IMPORT_REQUEST_CODE)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears the host's menu items while this fragment contributes to the options menu.
        menu.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu above is never invoked.
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Each branch pairs one request code with success or non-success, so at most one runs per
     * result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        if (requestCode == BACKUP_WRITE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            writebackupfile = null
            Log.e("Backup", " Activity result request")
            writebackupfile = resultData!!.data
            if (writebackupfile != null) {
                // The URI is persisted before the helper runs, regardless of whether the backup
                // succeeds.
                prefs!!.setSyncUri(writebackupfile.toString())
                Log.e("Backup", "write uri is$writebackupfile")
                try {
                    // Exceptions from starting the backup are printed and otherwise ignored.
                    backupRestoreHelperZipwithPassword!!.DoBackupWork(
                        writebackupfile!!,
                        true,
                        thezipkey!!
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        if (requestCode == BACKUP_WRITE_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            // Backup was cancelled: try to remove the document that may have been created
            try {
                // If the cancelled result carries no intent or URI, the resulting exception is
                // caught and logged like a failed delete.
                DocumentsContract.deleteDocument(
                    mContext!!.contentResolver,
                    resultData!!.data!!
                )
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("Document", " Backup canceled and delete not found")
            }
        }
        if (requestCode == RESTORE_IMPORT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            importbackupfile = null
            Log.e("Backup", " Activity result request")
            importbackupfile = resultData!!.data
            if (importbackupfile != null) {
                // The import URI also goes into the same Prefs entry, replacing any export URI
                // stored earlier.
                prefs!!.setSyncUri(importbackupfile.toString())
                Log.e("Backup", "import uri is$importbackupfile")
                try {
                    backupRestoreHelperZipwithPassword!!.DoRestoreWork(
                        importbackupfile!!,
                        true,
                        thezipkey!!
                    )
                    Log.e("SmartPad", " setting progressbar for import")
                } catch (e: Exception) {
                    // Dismisses a possibly visible progress dialog when the restore throws before
                    // finishing.
                    if(progressbar!=null){
                        progressbar!!.hideProgressdialog()
                    }
                    e.printStackTrace()
                }
            }
        }
        if (requestCode == RESTORE_IMPORT_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            Log.e("Document", " Backup import canceled and delete not found")
        }
    }

    override fun onSynckDone(syncvalue: Boolean?) {
        // Dismisses the dialog whatever syncvalue is, including null.
        if(progressbar!=null){
            progressbar!!.hideProgressdialog()
        }
        Log.e("SmartPad","Called onSyncDone in FragmentLocalBackupActivity")
    }

    override fun onSynckBackupRestoreDone(syncvalue: Boolean?) {
        Log.e("SmartPad", " Interface BackupRestoreDone called in FragmentLocalBackupActivity")
        // Only hides the dialog; the process keeps running with its current state.
        if(progressbar!=null){
            progressbar!!.hideProgressdialog()
        }
    }

    companion object {
        private const val PERMISSION_REQUEST_CODE = 2
        /**
         * Distinct codes let onActivityResult route the export and import picker results.
         */
        private const val RESTORE_IMPORT_REQUEST_CODE = 9506
        private const val BACKUP_WRITE_REQUEST_CODE = 9505
        private const val mAction = 0
        const val TAG = "SettingsFragment"
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * Puts both strings into the fragment's arguments bundle under the param1 and param2 keys
         * before returning it.
         */
        fun newInstance(param1: String?, param2: String?): FragmentLocalBackupInActivity {
            val fragment = FragmentLocalBackupInActivity()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
