/*
 * Lets the user export a password-protected backup zip or import one through the system document
 * picker. The export and import buttons launch create-document and open-document requests, each
 * with its own request code. onActivityResult matches the code and result, stores the chosen URI
 * in Prefs, and hands it to BackupRestoreHelperZipwithPassword along with a fixed password. The
 * helper is built in onCreateView with this fragment as its SyncCheck callback, so onCreateView
 * must run before any picker result arrives. The SyncCheck callbacks hide the progress dialog, and
 * the backup/restore callback also restarts the whole app process.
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
import com.jakewharton.processphoenix.ProcessPhoenix
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.backupszip.BackupRestoreHelperZipwithPassword
import com.brararix.smartnotepad.backupszip.SyncCheck
import com.brararix.smartnotepad.databinding.FragmentLocalBackupBinding
import com.brararix.smartnotepad.prefs.Prefs
import com.brararix.smartnotepad.progressbar.Progressbar

class FragmentLocalBackup : Fragment(), ActivityCompat.OnRequestPermissionsResultCallback,
    SyncCheck {
    private var binding: FragmentLocalBackupBinding? = null
    private var mContext: Context? = null
    /**
     * URI of the document created by the export picker, kept after the result is handled.
     */
    private var writebackupfile: Uri? = null
    /**
     * URI of the document chosen in the import picker.
     */
    private var importbackupfile: Uri? = null
    private var prefs: Prefs? = null
    /**
     * Password passed unchanged to the helper for both backup and restore, so a backup can only be
     * restored with the same string.
     */
    private var thezipkey: String? = null
    private var progressbar: Progressbar?=null
    private var backupRestoreHelperZipwithPassword: BackupRestoreHelperZipwithPassword? = null
    private var syncCheck: SyncCheck? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // Keeps this instance across configuration changes so the helper and fields set in
        // onCreateView survive. The IllegalStateException thrown for a nested fragment is only
        // printed, and the fragment goes on unretained.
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
        // Inflated without a parent, so layout params come only from the root view itself.
        binding = FragmentLocalBackupBinding.inflate(layoutInflater, null, false)
        val rootView = binding!!.root
        initButtons(rootView)
        // mContext was set in onAttach, which runs before onCreateView.
        prefs = Prefs(mContext!!)
        syncCheck = this
        thezipkey = "ZIP_PASSWORD_PLACEHOLDER"
        progressbar= Progressbar(requireActivity())
        // The helper receives this fragment as its SyncCheck, which ties its completion calls to
        // onSynckDone and onSynckBackupRestoreDone below.
        backupRestoreHelperZipwithPassword =
            BackupRestoreHelperZipwithPassword(requireActivity(), syncCheck!!)
        return rootView
    }

    private fun initButtons(rootView: View) {
        val buttonExport = rootView.findViewById<MaterialButton>(R.id.button_export)
        val buttonImport = rootView.findViewById<MaterialButton>(R.id.button_import)
        buttonExport.setOnClickListener { view ->
            val backupZipFileName = resources.getString(R.string.databasezipfile)
            // The picker creates a new, empty document with the suggested name and returns its URI
            // under BACKUP_WRITE_REQUEST_CODE.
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
            // Zip files are often labelled with any of these types, so the list lets the picker
            // offer all of them even though the base type below is application/zip.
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
        // Removes every item the host activity added while this fragment's menu is active.
        menu.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu above to be called at all.
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Four independent checks, each matching one request code with a success or non-success
     * result. Exactly one branch runs for a given call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        if (requestCode == BACKUP_WRITE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            writebackupfile = null
            Log.e("Backup", " Activity result request")
            writebackupfile = resultData!!.data
            if (writebackupfile != null) {
                // The URI is saved before the backup starts, so it is recorded even if the helper
                // call fails.
                prefs!!.setSyncUri(writebackupfile.toString())
                Log.e("Backup", "write uri is$writebackupfile")
                try {
                    // Only exceptions thrown synchronously by this call are caught and printed;
                    // nothing is shown to the user.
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
                // Any failure here, including a missing result intent or URI, is caught and only
                // logged.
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
                // As with export, the import URI is stored before the restore is attempted.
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
                    // Hides the progress dialog in case it was already showing when the restore
                    // failed to start.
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
        // The syncvalue argument is ignored; only the dialog is dismissed.
        if(progressbar!=null){
            progressbar!!.hideProgressdialog()
        }

    }

    override fun onSynckBackupRestoreDone(syncvalue: Boolean?) {
        Log.e("SmartPad", " Interface BackupRestoreDone called in FragmentLocalBackup active")
        if(progressbar!=null){
            progressbar!!.hideProgressdialog()
        }
        // Kills and relaunches the app process so every component starts again with freshly loaded
        // state after a backup or restore.
        ProcessPhoenix.triggerRebirth(mContext)
    }

    companion object {
        private const val PERMISSION_REQUEST_CODE = 2
        /**
         * These two codes tell the export and import picker results apart in onActivityResult.
         */
        private const val RESTORE_IMPORT_REQUEST_CODE = 9506
        private const val BACKUP_WRITE_REQUEST_CODE = 9505
        private const val mAction = 0
        const val TAG = "SettingsFragment"
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * Stores both strings in the arguments bundle under param1 and param2; null values are
         * stored as null.
         */
        fun newInstance(param1: String?, param2: String?): FragmentLocalBackup {
            val fragment = FragmentLocalBackup()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
