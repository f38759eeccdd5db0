/*
 * An activity for a plain text note that edits the title and content fields inherited from
 * BaseActivity, and adds voice dictation, sharing and export to PDF or Word files. On create it
 * tags the note as basic, enables the microphone only when a speech recognizer and a connected
 * network both exist, sets StAX factory properties for Apache POI, and fills the content from text
 * shared by another app. Exports start from launchers registered in init: the chosen Uri goes to
 * saveThePdf, which hands the PrintHtml output to PrintHTMLPdf and gets called back through
 * onSuccess, or to saveTheDoc, which builds an XWPF document itself. Dictated speech comes back
 * through onActivityResult, which appends it to the content and persists the note.
 */
package com.brararix.smartnotepad.note

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.print.PrintHTMLPdf
import android.speech.RecognizerIntent
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.constentstuff.ConsentFunctionsKotlin
import com.brararix.smartnotepad.contracts.ContractsForResults
import com.brararix.smartnotepad.prefs.Prefs
import com.brararix.smartnotepad.printing.PrintHtml
import es.dmoral.toasty.Toasty
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import org.apache.poi.util.Units
import org.apache.poi.xwpf.usermodel.Document
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument

class BasicActivity : BaseActivity(), PrintHTMLPdf.OnPDFPrintListenerBoolean {
    /**
     * Points at this activity, so PDF generation started in saveThePdf reports back to onSuccess
     * and onError here.
     */
    private lateinit var onPDFPrintListener: PrintHTMLPdf.OnPDFPrintListenerBoolean
    /**
     * Set once in onCreate; reset reads it to choose between showing the microphone button and the
     * spacer.
     */
    private var isVoiceRecognition = false
    private var prefs: Prefs? = null
    private var consentFunctionsKotlin: ConsentFunctionsKotlin? = null
    var sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    var readableDateFormat: SimpleDateFormat = SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss")
    /**
     * Assigned in init before onCreate runs; its callback receives the picked Uri, or null if the
     * picker was cancelled.
     */
    var documentSavePdf: ActivityResultLauncher<Intent>
    var documentSaveDoc: ActivityResultLauncher<Intent>
    private val saveToDownloadPermissionLauncher: ActivityResultLauncher<String>

    /**
     * Holds the Uri that the latest PDF export writes to; saveThePdf replaces it on each export.
     */
    var writepdffile: Uri? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The note comes from the base class, so it must already exist once super.onCreate
        // returns, or this assertion throws.
        note!!.type = "basic"

        onPDFPrintListener = this

        prefs = Prefs(this)


        consentFunctionsKotlin = ConsentFunctionsKotlin(this)

        // customize EditText
        contentEdit!!.setTypeface(font)

        // find out whether speech recognition is supported
        val recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        // Returns an empty list when no installed app handles speech recognition.
        val results =
            packageManager.queryIntentActivities(recognizerIntent, 0)
        val connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Null when there is no active network.
        val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        // Both conditions must hold: for example, with a recognizer installed but no connection,
        // the flag stays false and the hint and button stay hidden.
        if (results.size != 0 && networkInfo != null && networkInfo.state == NetworkInfo.State.CONNECTED) { // speech recognition is supported
            isVoiceRecognition = true
        }
        if (isVoiceRecognition) { // show speech hint
            contentEdit!!.setHint(getString(R.string.write_or_speak))
        }
        // These three properties name the Aalto StAX factories under POI's lookup keys, and they
        // are set here so they are in place before saveTheDoc builds a document.
        System.setProperty(
            "org.apache.poi.javax.xml.stream.XMLInputFactory",
            "com.fasterxml.aalto.stax.InputFactoryImpl"
        )
        System.setProperty(
            "org.apache.poi.javax.xml.stream.XMLOutputFactory",
            "com.fasterxml.aalto.stax.OutputFactoryImpl"
        )
        System.setProperty(
            "org.apache.poi.javax.xml.stream.XMLEventFactory",
            "com.fasterxml.aalto.stax.EventFactoryImpl"
        )


        val intent = intent
        val action = intent.action
        val type = intent.type
        // Only ACTION_SEND with text/plain is handled; other shared types open an empty note.
        if (Intent.ACTION_SEND == action && type != null) {
            if ("text/plain" == type) {
                handleSendText(intent) // Handle text being sent
            }
        }
    }


    fun handleSendText(intent: Intent) {
        // Null when the sender put no text extra, and the editor is then left as it is.
        val sharedContent = intent.getStringExtra(Intent.EXTRA_TEXT)
        // Check if it was successful
        if (sharedContent != null) {
            contentEdit!!.setText(sharedContent)
        }
    }


    override fun onClick(v: View) {
        // The base class handles the shared buttons, and only the microphone is handled here.
        super.onClick(v)
        when (v.id) {
            R.id.mike_btn -> {
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
                // The recognized speech returns in onActivityResult under this request code.
                startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE)
            }
        }
    }


    /**
     * Hides the checklist widgets and shows either the microphone or the spacer, never both.
     */
    override fun reset() {
        super.reset()

        addItemBtn!!.visibility = View.GONE
        checklistLL!!.visibility = View.GONE
        gridview!!.visibility = View.GONE

        // microphone
        mikeBtn!!.visibility = View.GONE
        // space
        space!!.visibility = View.VISIBLE
        if (isVoiceRecognition) { // show microphone
            space!!.visibility = View.GONE
            mikeBtn!!.visibility = View.VISIBLE
        }
    }

    /**
     * The note counts as dirty if either field has text, for example a title "x" with empty
     * content returns true.
     */
    override fun isDirty(): Boolean {
        return !(TextUtils.isEmpty(titleEdit!!.text) &&
                TextUtils.isEmpty(contentEdit!!.text))
    }

    /**
     * Returns null whenever the content is empty, even when a title is set.
     */
    override fun getShareIntent(): Intent? {
        if (TextUtils.isEmpty(contentEdit!!.text)) {
            return null // can't share without text
        }
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        // title
        intent.putExtra(Intent.EXTRA_SUBJECT, titleEdit!!.text.toString())
        // content
        intent.putExtra(Intent.EXTRA_TEXT, contentEdit!!.text.toString())
        return intent
    }


    /**
     * Launches the Word save picker, and its result goes to saveTheDoc.
     */
    override fun openDocFile() {
        if (documentSaveDoc != null)
            documentSaveDoc.launch(null)
    }

    /**
     * An empty content field skips the picker entirely.
     */
    override fun savePdfFile() {
        if (!TextUtils.isEmpty(contentEdit!!.text)) {
            if (documentSavePdf != null) {
                documentSavePdf.launch(null)
            }
        }
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e("Activityresult", " here result")

        // Other request codes and cancelled results fall through without change.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
            // append the recognized speech to the note and save it
            val results =
                data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // Existing text gets " ... " as a separator: "buy milk" plus the result "eggs" gives
            // "buy milk ... eggs", while empty content gives just "eggs".
            var text = if (TextUtils.isEmpty(contentEdit!!.text)) "" else contentEdit!!.text
                .toString() + " ... "
            // Only the first entry of the returned list is used.
            text += results!![0]
            note!!.setContent(text)
            // persist returns the row id, which is stored back on the note.
            note!!.setId(note!!.persist(db))
        }
    }

    override fun activeActivity(): Int {
        return 1
    }

    /**
     * Shows the saved message whatever value success carries.
     */
    override fun onSuccess(success: Boolean) {
        Toasty.success(this, resources.getString(R.string.pdf_saved), Toast.LENGTH_LONG).show()
    }

    override fun onError(exception: Exception?) {

    }

    /**
     * A null Uri from a cancelled picker returns before anything is opened.
     */
    private fun saveTheDoc(selectedUri: Uri?) {
        if (selectedUri == null) {
            return
        }
        // A failed grant is caught so that the write still goes ahead.
        try {
            grantUriPermission(
                packageName,
                selectedUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (e: Exception) {
            e.stackTrace
        }
        val title = titleEdit!!.text.toString()


        val document = XWPFDocument()
        // Opens in write mode, and any exception from here on reaches the launcher callback, which
        // shows the error toast.
        val pfd = contentResolver.openFileDescriptor(selectedUri, "w")
        val fileOutputStream = FileOutputStream(pfd!!.fileDescriptor)

        // image
        val imageParagraph = document.createParagraph()
        imageParagraph.alignment = ParagraphAlignment.CENTER
        val run = imageParagraph.createRun()
        // The raw drawable stream is embedded as a JPEG at 50 by 50 points, and Units.toEMU turns
        // each 50 points into 635000 EMU.
        val small_icon = resources.openRawResource(R.drawable.alert_icon)
        run.addPicture(
            small_icon,
            Document.PICTURE_TYPE_JPEG,
            "my pic",
            Units.toEMU(50.0),
            Units.toEMU(50.0)
        )
        small_icon.close()

        // create the document paragraph
        val paragraph = document.createParagraph()
        paragraph.alignment = ParagraphAlignment.CENTER
        val titleRun = paragraph.createRun()
        titleRun.fontSize = 18
        titleRun.isBold = true
        titleRun.isItalic = true
        titleRun.setText(title)
        // The break after the title leaves a blank line before the content paragraph.
        titleRun.addBreak() // the break line
        val contentParagraph = document.createParagraph()
        contentParagraph.alignment = ParagraphAlignment.CENTER
        val contentRun = contentParagraph.createRun()
        contentRun.fontSize = 12
        contentRun.setText(contentEdit!!.text.toString())


        // Writes the whole document at once, then closes the stream before its descriptor.
        document.write(fileOutputStream)
        fileOutputStream.close()
        pfd.close()
        // Notify the user
        Toasty.success(this, "Doc file was successfully created", Toast.LENGTH_SHORT).show()
    }

    private fun saveThePdf(selectedUri: Uri?) {
        if (selectedUri == null) {
            return
        }
        writepdffile = null
        Log.e("PDF", " Activity result request")
        writepdffile = selectedUri
        if (writepdffile != null) {
            // The descriptor is handed to PrintHTMLPdf along with the HTML from the title and
            // content, and PrintHTMLPdf reports the result through onPDFPrintListener.
            val pfd = contentResolver.openFileDescriptor(writepdffile!!, "w")
            val html = PrintHtml.getPrintHtml(
                this,
                titleEdit!!.text.toString(),
                contentEdit!!.text.toString(),
                ""
            )
            PrintHTMLPdf.generatePDFFromHTML(this, pfd!!, html, onPDFPrintListener)
        }

    }

    /**
     * Writes message as a single paragraph to poi.docx inside path, and any failure is only
     * printed.
     */
    private fun createDocx(path: File, message: String) {
        try {
            //Blank Document
            val document = XWPFDocument()
            val title = titleEdit!!.getText().toString()
            val content = contentEdit!!.getText()
            val titleContent = title + "\n\n" + content
            val out = FileOutputStream(File(path, "/poi.docx"))
            val paragraph = document.createParagraph()
            val run = paragraph.createRun()
            run.setText(message)
            document.write(out)
            out.close()
            Toast.makeText(this, "poi.docx was successfully created", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Matched in onActivityResult to pick out the dictation results.
         */
        private const val VOICE_RECOGNITION_REQUEST_CODE = 1234
    }

    init {
        // Launchers are registered in the constructor because registerForActivityResult must run
        // before the activity reaches STARTED. A cancelled picker delivers a null Uri, and both
        // handlers return without writing. A document that cannot be opened or written is told to
        // the user.
        documentSavePdf = registerForActivityResult(ContractsForResults.savePdf()) { uri ->
            try {
                saveThePdf(uri)
            } catch (e: Exception) {
                e.printStackTrace()
                Toasty.error(this, "PDF file could not be created", Toast.LENGTH_SHORT).show()
            }
        }
        documentSaveDoc = registerForActivityResult(ContractsForResults.saveDoc()) { uri ->
            try {
                saveTheDoc(uri)
            } catch (e: Exception) {
                e.printStackTrace()
                Toasty.error(this, "Doc file could not be created", Toast.LENGTH_SHORT).show()
            }
        }
        // The callback ignores whether the permission was granted.
        saveToDownloadPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()
            ) { result: Boolean? -> }
    }
}
