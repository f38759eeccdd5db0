/*
 * Saves a picked image in the background through PictureTools and reports the new file path to the
 * context, which must implement ImageSavedInterface. Construction shows a spinner dialog that
 * cannot be cancelled. doInBackground writes a lower-quality copy and deletes the earlier file
 * named by imagefile. It then keeps the new path in image. onPostExecute runs on the main thread,
 * dismisses the dialog and calls onSavedImage only when the save succeeded.
 */
package com.brararix.smartnotepad.imagetools

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log

import com.brararix.smartnotepad.prefs.Prefs

import java.io.File

class SaveImageTask(context: Context, selectedImage: Uri, imagefile: String?, resize: Boolean?, rotating: Boolean?)
    :
        AsyncTask<String?, Int?, Boolean?>() {

    private var mProgressDialog: ProgressDialog? = null
    private val context: Context
    private val selectedImage: Uri
    private val resizeit: Boolean?
    var realImage: Bitmap? = null
    private var mContext: Context = context
    private val prefs: Prefs = Prefs(mContext)
    private var image: String? = imagefile
    /**
     * The cast runs before the init block, so a context without the interface throws before any
     * dialog is shown.
     */
    private val imageStringInterface: ImageSavedInterface = mContext as ImageSavedInterface
    private var isRotating: Boolean? = false

    override fun doInBackground(vararg params: String?): Boolean? {
        try {
            // A null resize or rotating argument fails these non-null assertions inside the try,
            // so the task returns false.
            val saved = PictureTools.saveImageLowerQuality(selectedImage, mContext, resizeit!!, isRotating!!)
            //Delete old image, once the new one is saved
            if (!TextUtils.isEmpty(image)) {
                try {
                    val f = File(image)
                    if (f.exists()) f.delete()
                } catch (e: Exception) {
                    Log.e("File delete error", e.toString())
                }
            }
            image = saved
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure, image becomes empty and the callback is skipped.
            image = "" // to be safe if image not saved crash is prevented
            return false
        }
    }

    override fun onPostExecute(result: Boolean?) {
        super.onPostExecute(result)
        if (mProgressDialog != null) {
            if (mProgressDialog!!.isShowing) {
                mProgressDialog!!.dismiss()
            }
        }
        if (result!!) {
            imageStringInterface.onSavedImage(image!!)
            Log.e("SmartPad", " SaveImageTask onPostExecute is OK")
        }
    }

    init {
        this.context = context
        this.selectedImage = selectedImage
        this.resizeit = resize
        this.isRotating = rotating ;
        try {
            // Update Progress dialog
            mProgressDialog = null
            mProgressDialog = ProgressDialog(mContext)
            mProgressDialog!!.setMessage("Saving image please wait !")
            mProgressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            mProgressDialog!!.setCancelable(false)
            mProgressDialog!!.show()
        } catch (mE: Exception) {
            Log.e("Saving image failed", " " + mE)
        }
    }


}
