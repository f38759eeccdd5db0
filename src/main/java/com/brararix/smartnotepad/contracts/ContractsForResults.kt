/*
 * Activity result contracts that produce uris. savePdf and saveDoc share CreateDocument, which
 * asks the system to create a document of a given MIME type, named from the current time.
 * PickImageUri asks for any image. PickCameraUri makes a FileProvider uri for a new file in the
 * picture directory, saves it in Prefs and asks the camera app to write there. Every contract
 * ignores its Intent input.
 */
package com.brararix.smartnotepad.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.FileProvider
import com.brararix.smartnotepad.imagetools.PictureTools
import com.brararix.smartnotepad.prefs.Prefs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Activity result contracts of the editors: create a PDF or DOCX document, pick an image, take a
 * photo. Each answers the chosen uri, or null when cancelled.
 */
object ContractsForResults {
    /**
     * Must match a FileProvider authority configured for the picture directory, otherwise
     * getUriForFile throws IllegalArgumentException.
     */
    private const val AUTHORITY = "com.brararix.smartnotepad.fileprovider"

    fun savePdf(): ActivityResultContract<Intent, Uri?> = CreateDocument("application/pdf", ".pdf")

    fun saveDoc(): ActivityResultContract<Intent, Uri?> =
        CreateDocument("application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx")

    /**
     * Private; callers get it only through savePdf and saveDoc, typed as the base contract.
     */
    private class CreateDocument(val mimeType: String, val ending: String) : ActivityResultContract<Intent, Uri?>() {
        override fun createIntent(context: Context, input: Intent?): Intent {
            // The suggested title is the local time to the second in yyyy-MM-dd-HH-mm-ss, then the
            // ending. Two documents created in the same second get the same suggested name.
            return Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_TITLE, SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(Date()) + ending)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            if (resultCode == Activity.RESULT_OK) intent?.data else null
    }

    class PickImageUri : ActivityResultContract<Intent, Uri?>() {
        override fun createIntent(context: Context, input: Intent?): Intent {
            return Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            if (resultCode == Activity.RESULT_OK) intent?.data else null
    }

    /** The capture file's uri goes to prefs.cameraPic; that is where the result is read from. */
    class PickCameraUri : ActivityResultContract<Intent, Uri?>() {
        /**
         * Set by createIntent; parseResult reads the saved uri back through it.
         */
        private var prefs: Prefs? = null

        override fun createIntent(context: Context, input: Intent?): Intent {
            prefs = Prefs(context)
            // The millisecond timestamp gives each file a different name unless two calls fall in
            // the same millisecond. The file is not created here; the camera app writes it.
            val uri = FileProvider.getUriForFile(context, AUTHORITY, File(PictureTools.pictureDir(context), "Notesc_" + System.currentTimeMillis() + "_.jpg"))
            prefs!!.cameraPic = uri.toString()
            return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        /**
         * If createIntent never ran on this instance, prefs is null, so an OK result gives
         * Uri.parse("") instead of null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            if (resultCode == Activity.RESULT_OK) Uri.parse(prefs?.cameraPic ?: "") else null
    }
}
