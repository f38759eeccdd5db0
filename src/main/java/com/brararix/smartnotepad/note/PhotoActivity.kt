package com.brararix.smartnotepad.note

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.application.Application
import com.brararix.smartnotepad.constentstuff.ConsentFunctionsKotlin
import com.brararix.smartnotepad.model.Attachment
import com.brararix.smartnotepad.prefs.Prefs

import java.io.File

class PhotoActivity : AppCompatActivity()  {


    private lateinit var mContext: Context
    private lateinit var iv: ImageView
    private lateinit var backBtn: ImageButton
    private lateinit var share_btn: ImageButton
    private lateinit var deleteBtn: ImageButton
    private lateinit var actionBar: androidx.appcompat.app.ActionBar
    private lateinit var toolbar: Toolbar
    private lateinit var attachment: Attachment
    private lateinit var db: SQLiteDatabase
    /**
     * This must match the authority of the FileProvider declared in the manifest, or getUriForFile
     * throws.
     */
    private val AUTHORITY = "com.brararix.smartnotepad.fileprovider"
    private lateinit var prefs: Prefs
    private lateinit var consentFunctionsKotlin:ConsentFunctionsKotlin


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.photo)
        findViews()
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // also runs the block with this activity and then returns it, so mContext, prefs and
        // consentFunctionsKotlin all refer to the same context.
        mContext = this.also {
            prefs = Prefs(it)
            consentFunctionsKotlin = ConsentFunctionsKotlin(it)
        }
        actionBar = supportActionBar!!
        actionBar.setIcon(R.mipmap.ic_launcher)
        db = Application.db

        val attachmentId = intent.getLongExtra("_id", 0)

        // Without a positive "_id" extra nothing is loaded, and attachment stays uninitialized,
        // although the share and delete handlers read it.
        if (attachmentId > 0) {
            attachment = Attachment(attachmentId)
            attachment.load(db)
            if(attachment.uri!!.contains("content://"))
            {
                try {
                    // Disk and memory caching are both turned off, so every opening decodes the
                    // image again from its source; a failed load shows alertlogo.
                    Glide.with(mContext)
                        .load(Uri.parse(attachment.uri))
                        .error(R.drawable.alertlogo)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(iv)

                } catch (e: Exception) {
                    e.stackTrace
                }
            } else{
                Glide.with(mContext)
                    .load(File(attachment.uri))
                    .error(R.drawable.alertlogo)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(iv)
            }

        }
    }

    private fun findViews()
    {
        iv = findViewById<ImageView>(R.id.image)
        backBtn = findViewById<ImageButton>(R.id.back_btn)
        deleteBtn = findViewById<ImageButton>(R.id.delete_btn)
        share_btn = findViewById<ImageButton>(R.id.share_btn)
    }


    /**
     * This function handles click events for button.
     * @param v is the view which is clicked.
     */
    fun onClick(v: View) {
        // No listeners are set in this class; clicks reach this method with the pressed view, and
        // the case is chosen by its id.
        when (v.id) {
            R.id.back_btn -> {
                finish()
            }


            R.id.delete_btn -> {
                showDeleteDialog()
            }

            R.id.share_btn->{

                val sharingIntent = Intent()
                sharingIntent.action = Intent.ACTION_SEND
                //Type of file to share
                sharingIntent.type = "image/*"
                // A content URI is shared as it is, as onCreate shows it. A file path goes through
                // FileProvider, which throws IllegalArgumentException outside its configured roots.
                val photoURI = if (attachment.uri!!.contains("content://")) Uri.parse(attachment.uri)
                    else FileProvider.getUriForFile(mContext, AUTHORITY, File(attachment.uri!!))
                // The flags let the receiving app open the URI; setting clipData as well attaches
                // the grant to the URI through the clip.
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                sharingIntent.putExtra(Intent.EXTRA_STREAM, photoURI)

                try {
                    // ClipData.newUri queries the resolver for the type; if that fails, the share
                    // still goes out through EXTRA_STREAM alone.
                    sharingIntent.clipData = ClipData.newUri(contentResolver, getString(R.string.app_name), photoURI)
                }
                catch (e:Exception)
                {

                }
                startActivity(Intent.createChooser(sharingIntent, resources.getText(R.string.share)))
            }
        }
    }

    /**
     * This function shows delete confirmation dialog.
     */
    private fun showDeleteDialog() {
        val alertDialogBuilder = AlertDialog.Builder(mContext)
        // The dialog is not cancelable, so only its two buttons can close it.
        alertDialogBuilder.setTitle(R.string.delete_title)
                .setMessage(R.string.delete_summary)
                .setIcon(R.drawable.alert_icon)
                .setCancelable(false)
                .setPositiveButton(R.string.exitappyes) { dialog, id ->
                    val file = File(attachment.uri)
                    Log.e("File uri is ,",file.toString())
                    if (file.exists())
                    {
                        file.delete()
                        Log.e("File deleted,",file.toString())
                    }
                    attachment.delete(db)
                    // The activity closes after deletion because the shown attachment no longer
                    // exists.
                    finish()
                }

                .setNegativeButton(resources.getString(R.string.exitappno)) { dialog, id -> dialog.cancel() }

        alertDialogBuilder.create().show()
    }




}
