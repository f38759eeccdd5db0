/*
 * Lets a note of type "snapshot" hold pictures taken from the gallery, the camera or an image
 * shared in from another app. Each source hands its URI to a save task; the stored path comes back
 * through onSavedImage, which writes an Attachment row and calls loadgallery. loadgallery reads
 * that note's attachments from the database into datasattach and the grid adapter. A click on a
 * grid item opens PhotoActivity for that attachment. When permissions are missing, permcam and
 * permwrite record which action asked for them, and the permission callback relaunches that
 * picker. The camera's target URI is kept in prefs.cameraPic between launching the camera and
 * handling its result.
 */
package com.brararix.smartnotepad.note

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.constentstuff.ConsentFunctionsKotlin
import com.brararix.smartnotepad.contracts.ContractsForResults
import com.brararix.smartnotepad.gallery.ImageAdapter
import com.brararix.smartnotepad.imagetools.ImageSavedInterface
import com.brararix.smartnotepad.imagetools.SaveImageCameraTask
import com.brararix.smartnotepad.imagetools.SaveImageTask
import com.brararix.smartnotepad.model.Attachment
import com.brararix.smartnotepad.prefs.Prefs
import com.brararix.smartnotepad.utils.Permissions
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SnapshotActivity : BaseActivity(), ImageSavedInterface {

    private var activeActivity = 3
    /**
     * Gives the PDF export its file name. savePdfFile formats the current time with this pattern
     * and swaps spaces for dashes, giving a name like yyyy-MM-dd-HH:mm:ss.pdf.
     */
    var sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    var readableDateFormat = SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss")
    private var gadapter: ImageAdapter? = null
    private lateinit var imageAdapter: ImageAdapter
    private var inprogress = false
    private var tempImageUri: Uri? = null
    private var uriTakePic: Uri? = null
    private lateinit var prefs: Prefs
    private lateinit var mContext: Context
    /**
     * Must match the authority of the FileProvider declared for the app;
     * FileProvider.getUriForFile throws for a file it cannot map under this authority.
     */
    private val AUTHORITY: String = "com.brararix.smartnotepad.fileprovider"
    /**
     * Set just before a permission request so requestMultiplePermissions knows which picker to
     * resume. permcam resumes the camera and permwrite resumes the gallery.
     */
    private var permcam = false
    private var permwrite = false
    private var uri:Uri? = null
    /**
     * Assigned in onCreate, so launching it before onCreate has run would throw for an
     * uninitialized lateinit property.
     */
    lateinit var pickimageResult: ActivityResultLauncher<Intent>

    private lateinit var consentFunctionsKotlin: ConsentFunctionsKotlin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Relies on BaseActivity's onCreate having set note; if it is null, the !! throws here.
        note!!.type = "snapshot"
        mContext = this
        prefs = Prefs(mContext)

        // Must exist before loadgallery runs, both below and in onResume, because loadgallery
        // writes its dataSet.
        imageAdapter = ImageAdapter(mContext)
        // Initialize ConsentFunctions object
        consentFunctionsKotlin = ConsentFunctionsKotlin(this)



        addItemBtn!!.setImageResource(R.drawable.ksnapshot)


        /**
         * Pick Image Contract
         *
         */
        pickimageResult = registerForActivityResult(ContractsForResults.PickImageUri()) { uri ->

            if (uri != null) {
                // A null URI means the picker returned nothing, so no image is saved. Otherwise
                // the image is copied by SaveImageTask. mContext is this activity, which
                // implements ImageSavedInterface, whose onSavedImage stores the result.
                Log.e("SmartPad", " Contract pick image executed sucessfully")
                try {
                    // A failed grant is only printed, so the save below still runs with whatever
                    // access the picker already gave.
                    grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                Log.d("path_gallery", uri.path!!)

                try {
                    grantUriPermission(
                        mContext.packageName,
                        uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The last argument passes the user's rotate preference through to the save task.
                SaveImageTask(mContext, uri, "", true, prefs.isRotateCampic).execute()

            }
        }


        // showPictureChooser shows these labels in order: position 0 starts the gallery path and
        // position 1 starts the camera path.
        items = resources.getStringArray(R.array.choose_picture)
        // Only a note that already has a database id can own attachments. A new note, with id 0 or
        // less, starts with an empty grid.
        if (note!!.id > 0) {
            loadgallery()
        }

        // Get intent, action and MIME type
        // Get the intent that started this activity
        val intent = intent
        val action = intent.action
        val type = intent.type
        if (Intent.ACTION_SEND == action && type != null) {
            if (type.startsWith("image/")) {
                handleSendImage(intent) // Handle single image being sent
            }
            else if ("*/*" == type) {
                handleSendImage(intent) // Handle single image being sent
            }
        }

    }


    /**
     * Sets the title from the shared text, or a default photo label when there is none. Then it
     * saves the EXTRA_STREAM image off the main thread through SaveImageCameraTask. A missing
     * stream leaves only the title set.
     */
    fun handleSendImage(intent: Intent) {
        // Read the text being shared
        val txt = intent.getStringExtra(Intent.EXTRA_TEXT)
        if (txt != null) {
            titleEdit!!.setText(txt)
        } else {
            // no text
            titleEdit!!.setText(resources.getString(R.string.string_photo))
        }

        val imageUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        if (imageUri != null) {

            CoroutineScope(Dispatchers.IO).launch {
                try {

                    SaveImageCameraTask(mContext, imageUri, "", true, prefs.isRotateCampic).execute()

                    withContext(Dispatchers.Main) {
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }


    }



    /**
     * The add and camera buttons both open the same source chooser; every other id is left to
     * BaseActivity's handler.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.additem_btn, R.id.camera_btn -> showPictureChooser()
        }
    }

    /**
     * Switches the editor into grid mode by hiding the text, checklist and spacer views. It then
     * rebuilds datasattach from the database and binds it to the grid.
     */
    fun loadgallery() {
        Log.e("SmartPad", "Loading Gallery Snapshotactivity")
        contentEdit!!.visibility = View.GONE
        checklistLL!!.visibility = View.GONE
        cameraBtn!!.visibility = View.GONE
        addItemBtn!!.visibility = View.VISIBLE
        space!!.visibility = View.GONE
        val display = windowManager.defaultDisplay
        val width = display.width
        val height = display.height
        if (note!!.id > 0) {
            // Returns the attachment rows for this note; the id is passed as a string.
            val cursor = Attachment.list(db!!, note!!.id.toString())
            imageAdapter!!.dataSet = null
            datas = ArrayList<String>()
            datasattach = ArrayList<Attachment>()
            if (cursor == null) {
                Log.e("SmartPad", "Cursor is null ")
            } else {
                // An empty cursor reports isAfterLast as true, so the loop is skipped. Otherwise
                // moveToFirst positions on row one and the do-while reads every row until
                // moveToNext returns false.
                if (cursor.isAfterLast == false) {
                    cursor.moveToFirst()
                    Log.e("SmartPad", " Adding Attachment data")
                    do {

                        val attachment = Attachment()
                        // These column names must match the attachment table; getColumnIndex
                        // returns -1 for a missing name, and the getter then fails.
                        attachment.id = cursor.getLong(cursor.getColumnIndex("_id"))
                        attachment.noteId = cursor.getLong(cursor.getColumnIndex("note_id"))
                        attachment.name = cursor.getString(cursor.getColumnIndex("name"))
                        attachment.uri = cursor.getString(cursor.getColumnIndex("uri"))
                        Log.e("SmartPad", " added uri is " + attachment.uri)
                        datasattach!!.add(attachment)

                    } while (cursor.moveToNext())

                }
                cursor.close()
            }
            imageAdapter!!.dataSet = datasattach
            Log.e("SmartPad", " Datasattach size is " + datasattach?.size)
            gridview!!.adapter = this.imageAdapter
            gridview!!.onItemClickListener = AdapterView.OnItemClickListener {
                    _,_,i,_ ->


                Log.e("SmartPad", "You have clicked image position "+ i)

                val intent=Intent();
                intent.setClass(this,PhotoActivity::class.java);
                // Position i indexes datasattach, the same list the adapter was given, so a grid
                // cell and its attachment id line up.
                intent.putExtra("_id", datasattach!!.get(i).id)
                startActivity(intent);

            }

            // With no images, the camera button and spacer replace the add button as the way to
            // add a first picture.
            if (imageAdapter!!.getCount() == 0) {
                cameraBtn!!.visibility = View.VISIBLE
                addItemBtn!!.visibility = View.GONE
                space!!.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Does nothing when the content field is empty. Otherwise it opens the system create-document
     * screen for a PDF with a timestamp name. The chosen location returns under
     * PDF_WRITE_REQUEST_CODE.
     */
    override fun savePdfFile() {
        if (!TextUtils.isEmpty(contentEdit!!.text)) {
            val datetodisplay = sdf.format(Calendar.getInstance().time) + ".pdf"
            // Example: a formatted name with one space between date and time becomes one dashed
            // token.
            val exportFileName = datetodisplay.replace(" ", "-")


            /**
             * Start Create Document
             *
             */
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/pdf"
                putExtra(Intent.EXTRA_TITLE, exportFileName)
                flags = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION

            }
            startActivityForResult(intent, PDF_WRITE_REQUEST_CODE)


        }

    }

    override fun openDocFile() {

    }


    /**
     * An empty path is ignored. A note without an id is persisted first, so that note!!.id is
     * valid for the attachment's noteId. The returned row id is kept on the attachment. On
     * unpurchased copies where consent functions report no ads serving, each saved picture lowers
     * demoAppCount by one.
     */
    protected fun saveAttachment(snapshotFilePath: String) {
        if (snapshotFilePath.length == 0) return
        if (note!!.id <= 0) {
            super.persist()
        }
        val attachment = Attachment()
        attachment.noteId = note!!.id
        attachment.uri = snapshotFilePath
        attachment.id = attachment.persist(db)
        if (!prefs!!.isPurchased()) {
            //Check to see if ads are not serving then decrease demo count
            if(!consentFunctionsKotlin.AdsAreServing()) {
                // The guard keeps demoAppCount from going below zero.
                if (prefs!!.demoAppCount > 0) {
                    prefs!!.demoAppCount = (prefs!!.demoAppCount) - 1
                }
            }
        }
    }


    /**
     * Decodes in two passes: a bounds-only pass reads the image size without allocating pixels,
     * then a real decode uses the computed sample size. Any exception yields null.
     */
    private fun getBitmap(imageUri: Uri): Bitmap? {
        try {
            // Read the image bounds first
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imageUri.path, options)
            val imageWidth = options.outWidth
            val imageHeight = options.outHeight
            val display = windowManager.defaultDisplay
            val screenWidth = display.width
            val screenHeight = display.height
            // Example: a 4000x3000 image on a 1080x1920 screen gives 4000 / 1080 = 3 in integer
            // division, so roughly a third of each dimension is decoded.
            val sampleSize = Math.max(imageWidth, imageHeight) / Math.min(screenWidth, screenHeight)

            // Decode the bitmap
            options.inJustDecodeBounds = false
            options.inSampleSize = sampleSize
            options.inPurgeable = true
            return BitmapFactory.decodeFile(imageUri.path, options)
        } catch (e: Exception) {
        }
        return null
    }

    override fun activeActivity(): Int {
        return 3
    }

    /**
     * The note counts as unchanged only when the title is empty, the grid has no images and no
     * save is marked in progress; any one of these makes it dirty.
     */
    override fun isDirty(): Boolean {
        return !(TextUtils.isEmpty(titleEdit!!.text) && imageAdapter!!.count <= 0 && !inprogress)
    }

    override fun getShareIntent(): Intent? {

        // With no images there is nothing to share, and the caller receives null instead of an
        // intent.
        if (imageAdapter!!.count == 0) return null
        val uristoSend: ArrayList<Uri> = ArrayList<Uri>()
        // Each stored path is turned into a content URI under AUTHORITY, and a stored content URI
        // is sent as it is. An exception ends the loop, so only the URIs added before it are sent.
        try {
            Log.e("SmartPad", " Sharing all pictures in shareintent snapshotactivity")
            for (singleitem in datasattach!!) {
                Log.e("SmartPad", " Singleitem filepath is " + singleitem.uri)
                uristoSend.add(if (singleitem.uri.contains("content://")) Uri.parse(singleitem.uri) else
                    FileProvider.getUriForFile(
                        this, AUTHORITY,
                        File(singleitem.uri)
                    ))

            }
        } catch (e: Exception) {
        }

        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
        shareIntent.type = "image/*"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, titleEdit!!.text.toString())
        // These grants let the receiving app open the FileProvider and content URIs in
        // EXTRA_STREAM.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uristoSend);
        return shareIntent
    }


    private fun galleryAddPic() {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        sendBroadcast(mediaScanIntent)
    }

    lateinit var items: Array<String>

    /**
     * Shows a dialog listing the items labels; tapping one routes to the matching permission
     * check, which then launches its picker.
     */
    private fun showPictureChooser() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.choosepicturefrom))
        builder.setIcon(R.mipmap.ic_launcher)
        builder.setItems(items) { dialog, item ->
            when (item) {
                0 ->
                    checkPermissionsPhoto()

                1 ->
                    checkPermissionsCamera()
            }
        }
        builder.create().show()
    }



    /**
     * When Permissions.writePermissionoverR reports access, the picker opens at once. Below
     * Android R the camera and write permissions are checked. If any is missing, permwrite is set
     * before requesting, so a full grant reopens the gallery picker.
     */
    private fun checkPermissionsPhoto() {
        if(Permissions.writePermissionoverR(mContext)) {
            Log.e("SmartPad", " Permission is true because >= R")
            pickimageResult.launch(null)
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Request the permissions if they are missing
                if(!Permissions.hasPermissions(
                        mContext, *Permissions.PERMISSIONSCAMERAANDWRITE
                    )) {
                    permwrite = true
                    requestMultiplePermissions.launch(Permissions.PERMISSIONSCAMERAANDWRITE)
                } else {
                    pickimageResult.launch(null)

                }
            } else {
                pickimageResult.launch(null)
            }
        }
    }



    /**
     * Tries the contract picker first. If no app can handle it, a generic ACTION_GET_CONTENT
     * chooser for images is started under PICTURE_CHOOSE_GALLERY.
     */
    fun getPickImageIntent() {
        try {
            Log.e("SmartPad", " Open gallery to choose picture")
            pickimageResult.launch(null)
        } catch (e: ActivityNotFoundException) {
            // fall back to a chooser for any app that can pick an image
            val intent =
                Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(
                Intent.createChooser(intent, resources.getString(R.string.choosepicturefrom))
                , PICTURE_CHOOSE_GALLERY
            )

        }
    }

    /**
     * Unlike the gallery path, the camera permission is still required when writePermissionoverR
     * is true. On each path a missing permission sets permcam, so a full grant relaunches the
     * camera.
     */
    private fun checkPermissionsCamera() {
        if(Permissions.writePermissionoverR(mContext)) {
            Log.e("SmartPad", " Permission is true because >= R")

            if(!Permissions.hasPermissions(
                    mContext, *Permissions.PERMISSIONSCAMERA
                )) {
                permcam = true
                requestMultiplePermissions.launch(Permissions.PERMISSIONSCAMERA)
            } else {
                pickCameraResult.launch(null)
            }
        } else {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Request the permissions if they are missing

                if(!Permissions.hasPermissions(
                        mContext, *Permissions.PERMISSIONSCAMERAANDWRITE
                    )) {
                    permcam = true
                    requestMultiplePermissions.launch(Permissions.PERMISSIONSCAMERAANDWRITE)
                }
                else {
                    pickCameraResult.launch(null)
                }

            } else {
                pickCameraResult.launch(null)
            }
        }
    }


    /**
     * Creates a uniquely named file under the app's external files directory and exposes it
     * through the FileProvider as the camera's EXTRA_OUTPUT. The URI is also written to
     * prefs.cameraPic so the result handler can find the file.
     */
    private fun takePicture2020InternalFilesDir() {
        val fileName: String = getUniqueFileName()
        val imageTemp =
            File(getExternalFilesDir("SmartPad/"), fileName)
        val takePicture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        uriTakePic = FileProvider.getUriForFile(
            mContext!!,
            AUTHORITY,
            imageTemp
        )
        takePicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        takePicture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, uriTakePic)
        prefs!!.cameraPic = uriTakePic.toString()
        Log.e("SmartPad", " Take camera pic uri is $uriTakePic")
        startActivityForResult(takePicture, PICTURE_CHOOSE_CAMERA)
    }

    /**
     * Produces names of the form Notesc_<milliseconds>_.jpg; two calls in the same millisecond
     * return the same name.
     */
    fun getUniqueFileName(): String {
        return "Notesc_" + System.currentTimeMillis().toString() + "_.jpg"
    }

    /**
     * The input stream is opened twice because the bounds pass consumes the first one. A URI that
     * cannot be opened throws FileNotFoundException to the caller.
     */
    @Throws(FileNotFoundException::class)
    private fun decodeUri(selectedImage: Uri?): Bitmap? {
        // Read the image bounds first
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeStream(contentResolver.openInputStream(selectedImage!!), null, options)

        // Halve the size until one side would drop below 800 pixels
        var widthTmp = options.outWidth
        var heightTmp = options.outHeight
        var scale = 1
        // Example: 4000x3000 gives width 2000 and height 1500, both at least 800, so scale becomes
        // 2. The next width is 1000, but height 750 is below 800 and ends the loop, so the scale
        // stays 2.
        while (true) {
            widthTmp /= 2
            if (widthTmp < 800) break
            heightTmp /= 2
            if (heightTmp < 800) break
            scale *= 2
        }

        // Decode with the sample size
        val options2 = BitmapFactory.Options()
        options2.inSampleSize = scale
        return BitmapFactory.decodeStream(contentResolver.openInputStream(selectedImage), null, options2)
    }




    /**
     * Registered as a property initializer, which runs during construction, before the activity is
     * started, as registration requires.
     */
    var pickCameraResult: ActivityResultLauncher<Intent> = registerForActivityResult(ContractsForResults.PickCameraUri()) { result ->

        getSelectedCameraImageUri(result)

    }
    var pickimageResult1: ActivityResultLauncher<Intent> = registerForActivityResult(ContractsForResults.PickImageUri()) { result ->
        getSelectedImageUri(result)

    }

    var getImageUri: ActivityResultLauncher<Intent> = registerForActivityResult(ContractsForResults.PickImageUri()) { uri ->
        Log.e("SmartPad", "Save the image called")
    }


    private fun getSelectedImageUri(uri: Uri?) {
    }

        /**
         * Uses the URI saved in prefs.cameraPic, not the result argument, as the image to save.
         * This path is read back from preferences.
         */
        private fun getSelectedCameraImageUri(result: Uri?) {

        Log.e("SmartPad/", "Foto File activity result OK uri is "+prefs!!.cameraPic)
        try {
            grantUriPermission(packageName,Uri.parse(prefs!!.cameraPic),
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: Exception) {
            e.printStackTrace()
        }

            SaveImageCameraTask(mContext, Uri.parse(prefs!!.cameraPic), "", true, prefs!!.isRotateCampic).execute()

    }




    /**
     * A path to an existing file is attached and the grid is reloaded. A missing file goes to
     * saveAttachment with an empty string, which returns without writing. Either way
     * prefs.cameraPic is cleared so a later camera result cannot reuse it.
     */
    override fun onSavedImage(theimagestring: String) {
        Log.e("SmartPad", " OnSavedImage received $theimagestring")
        if (File(theimagestring).exists()) {
            saveAttachment(theimagestring)
            prefs!!.cameraPic = ""
            loadgallery()
        } else {
            saveAttachment("")
            prefs!!.cameraPic = ""
        }
    }


    /**
     * Reloads on each resume, so the grid matches the database after returning from another
     * activity, including PhotoActivity.
     */
    override fun onResume() {
        super.onResume()
        loadgallery()
    }


    /**
     * Only a denied answer produces feedback; a grant shows nothing.
     */
    private fun showErrorIfDenied(isPermissionGranted: Boolean) {
        if (!isPermissionGranted)
            Toast.makeText(this, R.string.file_opening_error, Toast.LENGTH_LONG).show()
    }

    private val readFileErrorPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean -> showErrorIfDenied(isGranted) }

    private val documentPickerLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? -> openSelectedDocument(uri) }

    /**
     * A null URI is ignored. The first document is stored on this instance, and the same one again
     * changes nothing. A different document is opened in a new instance of this activity, with the
     * URI as its data.
     */
    private fun openSelectedDocument(uri: Uri?) {
        if (uri == null) return
        // A different document opens in a new instance of this activity
        if (this.uri != null && uri != this.uri) {

            val intent = Intent(this, this.javaClass)
            intent.data = uri
            startActivity(intent)
        } else {
            this.uri = uri
        }
    }


    /**
     * Counts as granted only when every entry is true. The loop stops at the first denial, and an
     * empty result leaves the flag false. Example: camera=true, write=false gives false, and
     * neither picker opens.
     */
    private val requestMultiplePermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions())
    { permissionResult ->
        var allpermissionsgranted = false
        for ((key, value) in permissionResult.entries) {
            Log.e("DEBUG", "$key = $value")
            if (value == true) {
                allpermissionsgranted = true
            } else {
                allpermissionsgranted = false
                break
            }
        }
        // permcam and permwrite record which action asked for permissions, so a grant resumes that
        // same action. Both flags are cleared after any answer, so a denied one resumes nothing later.
        if(permcam && allpermissionsgranted) {
            permcam = false
            pickCameraResult.launch(null)
        }
        if(permwrite && allpermissionsgranted) {
            permwrite = false
            pickimageResult.launch(null)

        }
        permcam = false
        permwrite = false
    }

    /**
     * Request codes passed to startActivityForResult so each returning result can be told apart.
     */
    companion object {

        private const val PICTURE_CHOOSE_CAMERA = 95
        const val TAKE_SNAPSHOT = 1
        const val PICTURE_CHOOSE_GALLERY = 509
        const val PERMISSION_WRITE_CAMERA2 = 510
        const val PERMISSION_CAMERAINTERNALDIR = 76
        const val TEMP_IMAGE = "snapshot.jpg"
        const val PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 52
        private const val REQUEST_VIDEO_CAPTURE = 77
        private const val PLACE_PICKER_REQUEST = 42
        private val PERMISSION_REQUEST_PHOTO = 5
        val PDF_WRITE_REQUEST_CODE: Int = 9504


    }
}
