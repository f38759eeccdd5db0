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

/**
 * Saves the camera image in the background and hands the result to the context. Once it is saved,
 * it deletes the camera uri and clears the stored camera picture.
 */
class SaveImageCameraTask (context: Context, selectedImage: Uri, imagefile: String?, resize: Boolean, rotating: Boolean)
    :
        AsyncTask<Void, Void, Boolean>() {

    private var mProgressDialog: ProgressDialog? = null
    private val context: Context
    private val selectedImage: Uri
    private val resizeit: Boolean
    var realImage: Bitmap? = null
    private var  mContext:Context = context
    private val prefs:Prefs = Prefs(mContext)
    private var image: String? = imagefile

    /**
     * Construction throws ClassCastException if the context does not implement
     * ImageSavedInterface.
     */
    private val imageStringInterface = mContext as ImageSavedInterface
    private var isrotating = false

    override fun doInBackground(vararg arg0: Void): Boolean {
        try {
            val saved = PictureTools.saveImageLowerQuality(selectedImage, mContext, resizeit, isrotating)
            //Delete old image, once the new one is saved
            if (!TextUtils.isEmpty(image)) {
                try {
                    val f = File(image!!)
                    if (f.exists())
                        f.delete()
                } catch (e: Exception) {
                    Log.e("File delete error", e.toString())
                }
            }
            image = saved
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            image = ""    // to be safe if image not saved crash is prevented
            return false
        }
    }

    override fun onPostExecute(result: Boolean) {
        // To stop progressdialog after job is finished
        if (mProgressDialog != null) {
            if (mProgressDialog!!.isShowing) {
                mProgressDialog!!.dismiss()
            }
        }
        // The callback runs only on success; a failed save reaches the caller only through the
        // log.
        if (result) {
            imageStringInterface.onSavedImage(image!!)
        } else {
            // The camera picture stays when it could not be saved, so the photo is not lost.
            return
        }

        try {
            mContext.contentResolver.delete(selectedImage, null, null)
            Log.e("SmartPad", " Camera image uri deleted sucessfully")
            prefs.setCameraPic("")
        } catch (e: Exception) {
            e.printStackTrace()
            prefs.setCameraPic("")
        }
    }

    /**
     * Runs after all property initializers, so mContext and prefs are already set and isrotating's
     * default is replaced here.
     */
    init {
        this.context = context
        this.selectedImage = selectedImage
        this.resizeit = resize
        this.isrotating = rotating

        // The dialog is shown at construction, not in onPreExecute. Being non-cancelable, it stays
        // until onPostExecute dismisses it; a failure to show is only logged.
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
