/*
 * Drives the note editors BasicActivity, ChecklistActivity, SnapshotActivity and PhotoActivity
 * through Robolectric lifecycles and checks Application.db, share intents and written files.
 * open() starts an editor with an "_id" extra, 0 unless given, and keeps the controller so a test
 * can leave the screen with pause, stop and destroy, which is when notes are saved; reopening with
 * onlyNoteId() then proves the round trip. Pickers and the camera are answered with receiveResult,
 * and image saving finishes off the main thread, so waitFor polls while idling the main looper.
 * Native graphics mode is turned on only for tests that encode or decode real JPEGs.
 */
package com.brararix.smartnotepad.note

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.application.Application
import com.brararix.smartnotepad.imagetools.PictureTools
import com.brararix.smartnotepad.model.Attachment
import com.brararix.smartnotepad.model.Category
import com.brararix.smartnotepad.prefs.Prefs
import org.apache.poi.poifs.filesystem.FileMagic
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class NoteEditorsTest {
    private val context = RuntimeEnvironment.getApplication()

    /** FileProvider keeps its roots in a static cache, while each test has a new temporary directory. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * setup() runs create, start and resume; returning the controller lets a test drive the rest
     * of the lifecycle itself.
     */
    private fun <T : Activity> open(cls: Class<T>, id: Long = 0): ActivityController<T> =
        Robolectric.buildActivity(cls, Intent(context, cls).putExtra("_id", id)).setup()

    private fun text(a: Activity, id: Int) = a.findViewById<EditText>(id).text.toString()

    /**
     * Asserts that exactly one note exists and has the given type, so a save that made a duplicate
     * or nothing fails here, and returns its id.
     */
    private fun onlyNoteId(type: String): Long {
        Application.db.rawQuery("SELECT _id, type FROM notes", null).use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals(type, it.getString(1))
            return it.getLong(0)
        }
    }

    /** The text the share menu item hands to the chooser. */
    private fun sharedIntent(a: Activity): Intent {
        // The share item wraps its send intent in a chooser; the inner intent is what the checks
        // look at.
        shadowOf(a).clickMenuItem(R.id.menu_share)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** Answers the document or image picker the activity has just launched with uri. */
    private fun answerPicker(a: Activity, action: String, uri: Uri) {
        // Takes the pending request, so each call consumes one picker launch, and answers it with
        // the uri as data.
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        ShadowLooper.idleMainLooper()
    }

    /** A 3000 x 2000 JPEG; compressed into memory because native Bitmap.compress cannot reach a file's descriptor here. */
    private fun jpegFile(): File {
        val jpeg = ByteArrayOutputStream()
        // The bitmap is blank; only its size matters, for the scaling checks.
        Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
        return File(context.cacheDir, "big.jpg").apply { writeBytes(jpeg.toByteArray()) }
    }

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper each time so results posted
     * from worker threads land; the final assertion fails if the condition never held.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!what() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(what())
    }

    @Test
    fun basicNoteTypedLeftAndFoundAgainAndShared() {
        val c = open(BasicActivity::class.java)
        c.get().findViewById<EditText>(R.id.title_edit).setText("Shopping")
        c.get().findViewById<EditText>(R.id.content_edit).setText("milk\neggs")
        // Leaving the screen is what saves the typed note.
        c.pause().stop().destroy()
        val a = open(BasicActivity::class.java, onlyNoteId("basic")).get()
        assertEquals("Shopping", text(a, R.id.title_edit))
        assertEquals("milk\neggs", text(a, R.id.content_edit))
        val share = sharedIntent(a)
        assertEquals("Shopping", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("milk\neggs", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun voiceResultIsAppendedAndShown() {
        val c = open(BasicActivity::class.java)
        c.get().findViewById<EditText>(R.id.content_edit).setText("buy milk")
        c.get().findViewById<android.view.View>(R.id.mike_btn).performClick()
        val request = shadowOf(c.get()).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
        // The result is delivered between pause and resume, as when a real recognizer screen
        // covers the editor.
        c.pause()
        val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("and eggs", "and legs"))
        shadowOf(c.get()).receiveResult(request.intent, Activity.RESULT_OK, heard)
        c.resume()
        // Only the first recognition result is used, appended after the existing text with " ... "
        // between them.
        assertEquals("buy milk ... and eggs", text(c.get(), R.id.content_edit))
        // The pause after the voice result leaves exactly one basic note saved.
        onlyNoteId("basic")
    }

    @Test
    fun categoryChosenFromMenuIsSaved() {
        val work = Category()
        work.name = "Work"
        // persist returns the new row id, which is compared with the note's category_id below.
        val workId = work.persist(Application.db)
        val c = open(BasicActivity::class.java)
        c.get().findViewById<EditText>(R.id.content_edit).setText("meeting")
        shadowOf(c.get()).clickMenuItem(R.id.menu_category)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        c.pause()
        Application.db.rawQuery("SELECT category_id FROM notes", null).use {
            it.moveToFirst()
            assertEquals(workId, it.getLong(0))
        }
    }

    @Test
    fun emptyBasicNoteIsNotSaved() {
        // Nothing is typed, so leaving must store no row.
        open(BasicActivity::class.java).pause().stop().destroy()
        Application.db.rawQuery("SELECT _id FROM notes", null).use { assertEquals(0, it.count) }
    }

    @Test
    fun textSharedInOpensBasicNoteHoldingIt() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "from another app")
        // The manifest's intent filter has to route plain-text ACTION_SEND to BasicActivity; the
        // explicit class below is only needed for buildActivity.
        val target = context.packageManager.queryIntentActivities(send, 0).map { it.activityInfo.name }
        assertTrue(target.contains(BasicActivity::class.java.name))
        val c = Robolectric.buildActivity(BasicActivity::class.java, send.setClass(context, BasicActivity::class.java)).setup()
        assertEquals("from another app", text(c.get(), R.id.content_edit))
        c.pause().stop().destroy()
        Application.db.rawQuery("SELECT content FROM notes WHERE _id = ?", arrayOf(onlyNoteId("basic").toString())).use {
            it.moveToFirst()
            assertEquals("from another app", it.getString(0))
        }
    }

    @Test
    fun checklistItemsTickedLeftAndReopenedTheSame() {
        val c = open(ChecklistActivity::class.java)
        val list = c.get().findViewById<LinearLayout>(R.id.checklist_ll)
        c.get().findViewById<EditText>(R.id.title_edit).setText("Trip")
        // Three rows are added, the last left blank, and only two come back after reopening, so a
        // blank item is not saved.
        for (name in listOf("tent", "map", "")) {
            c.get().findViewById<android.view.View>(R.id.additem_btn).performClick()
            list.getChildAt(list.childCount - 1).findViewById<EditText>(R.id.item_et).setText(name)
        }
        // Child 1 is "map", the second row added.
        list.getChildAt(1).findViewById<CheckBox>(R.id.item_cb).isChecked = true
        c.pause().stop().destroy()
        val a = open(ChecklistActivity::class.java, onlyNoteId("checklist")).get()
        val rows = a.findViewById<LinearLayout>(R.id.checklist_ll)
        assertEquals(2, rows.childCount)
        assertEquals("tent", rows.getChildAt(0).findViewById<EditText>(R.id.item_et).text.toString())
        assertFalse(rows.getChildAt(0).findViewById<CheckBox>(R.id.item_cb).isChecked)
        assertEquals("map", rows.getChildAt(1).findViewById<EditText>(R.id.item_et).text.toString())
        assertTrue(rows.getChildAt(1).findViewById<CheckBox>(R.id.item_cb).isChecked)
        // Each item is shared as its name, " - to do" or " - done", and a newline.
        assertEquals("tent - to do\nmap - done\n", sharedIntent(a).getStringExtra(Intent.EXTRA_TEXT))
        // a row deleted on the screen leaves the database too
        rows.getChildAt(0).findViewById<android.view.View>(R.id.deleteitem_btn).performClick()
        Application.db.rawQuery("SELECT name FROM checkitems", null).use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("map", it.getString(0))
        }
    }

    @Test
    fun checklistSaveLowersTrialCountOnlyWhileUnpaid() {
        val prefs = Prefs(context)
        for (paid in listOf(false, true)) {
            // Read each round, so the expected change is measured against the count just before
            // that save.
            val before = prefs.demoAppCount
            prefs.isPurchased = paid
            val c = open(ChecklistActivity::class.java)
            c.get().findViewById<EditText>(R.id.title_edit).setText("Trial $paid")
            c.pause().stop().destroy()
            // Unpaid, one save lowers the count by 1; paid, it stays the same.
            assertEquals(if (paid) before else before - 1, prefs.demoAppCount)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickedImageIsScaledStoredAndShownInTheGrid() {
        val picked = jpegFile()
        val a = open(SnapshotActivity::class.java).get()
        a.findViewById<android.view.View>(R.id.additem_btn).performClick()
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        // Entry 0 of the add dialog starts the ACTION_GET_CONTENT picker, as answerPicker checks.
        chooser.listView.performItemClick(null, 0, 0)
        answerPicker(a, Intent.ACTION_GET_CONTENT, Uri.fromFile(picked))
        val grid = a.findViewById<GridView>(R.id.gridview)
        waitFor { grid.adapter != null && grid.adapter.count == 1 }

        val noteId = onlyNoteId("snapshot")
        val cursor = Attachment.list(Application.db, noteId.toString())
        assertEquals(1, cursor.count)
        cursor.moveToFirst()
        val stored = File(cursor.getString(cursor.getColumnIndexOrThrow("uri")))
        cursor.close()
        // The picture is copied into the app's picture folder instead of the picked file being
        // referenced.
        assertEquals(PictureTools.pictureDir(context), stored.parentFile)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(stored.readBytes(), 0, stored.length().toInt(), bounds)
        // The 3000-pixel side shrinks to MAX_SIDE and the 2000-pixel side to 853, so the 3:2
        // proportion is kept.
        assertEquals(PictureTools.MAX_SIDE, bounds.outWidth)
        assertEquals(853, bounds.outHeight)

        val share = sharedIntent(a)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertEquals(1, share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
        // Tapping a grid cell opens PhotoActivity with the attachment's row id.
        grid.performItemClick(null, 0, 0)
        val photo = shadowOf(a).nextStartedActivity
        assertEquals(PhotoActivity::class.java.name, photo.component!!.className)
        assertTrue(photo.getLongExtra("_id", 0) > 0)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cameraPictureIsReadFromTheUriKeptInPrefs() {
        // Granting CAMERA lets the capture request start instead of stopping at a permission
        // check.
        shadowOf(context).grantPermissions(android.Manifest.permission.CAMERA)
        val a = open(SnapshotActivity::class.java).get()
        fun takePicture(bytes: ByteArray): File {
            a.findViewById<android.view.View>(R.id.additem_btn).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
            val request = shadowOf(a).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
            val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // The output uri is stored in prefs before launch, so a result with no data intent, as
            // sent below, still tells the app where the picture is.
            assertEquals(output.toString(), Prefs(context).cameraPic)
            val capture = File(PictureTools.pictureDir(context), output.lastPathSegment!!)
            capture.writeBytes(bytes)
            shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null)
            return capture
        }
        // A picture that could not be read and saved stays where the camera put it
        val unreadable = takePicture(byteArrayOf(1, 2, 3))
        // The dialog shown while the picture is saved; its closing means the attempt ended.
        val saving = ShadowDialog.getLatestDialog()
        waitFor { !saving.isShowing }
        assertTrue(unreadable.exists())

        val capture = takePicture(jpegFile().readBytes())
        val grid = a.findViewById<GridView>(R.id.gridview)
        waitFor { grid.adapter != null && grid.adapter.count == 1 }
        // After a successful save the camera's file is removed and cameraPic is cleared to an
        // empty string.
        assertFalse(capture.exists())
        assertEquals("", Prefs(context).cameraPic)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imageSharedInOpensSnapshotNoteHoldingIt() {
        val send = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpegFile()))
        val target = context.packageManager.queryIntentActivities(send, 0).map { it.activityInfo.name }
        // Only SnapshotActivity accepts an image/jpeg ACTION_SEND.
        assertEquals(listOf(SnapshotActivity::class.java.name), target)
        val a = Robolectric.buildActivity(SnapshotActivity::class.java, send.setClass(context, SnapshotActivity::class.java)).setup().get()
        val grid = a.findViewById<GridView>(R.id.gridview)
        waitFor { grid.adapter != null && grid.adapter.count == 1 }
        // A note made from a shared image is titled Photo.
        assertEquals("Photo", text(a, R.id.title_edit))
        Application.db.rawQuery("SELECT _id FROM attachments WHERE note_id = ?", arrayOf(onlyNoteId("snapshot").toString())).use {
            assertEquals(1, it.count)
        }
    }

    @Test
    fun photoScreenSharesAndDeletesFileAndRecord() {
        val file = File(PictureTools.pictureDir(context), "Notesc_1.jpg")
        file.writeBytes(byteArrayOf(1, 2, 3))
        val attachment = Attachment()
        // Any note id works here; PhotoActivity is opened by the attachment's own id.
        attachment.noteId = 5
        attachment.uri = file.path
        val id = attachment.persist(Application.db)
        val a = open(PhotoActivity::class.java, id).get()
        a.findViewById<android.view.View>(R.id.share_btn).performClick()
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // A file path is shared through a content uri, not as a file uri.
        assertEquals("content", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
        a.findViewById<android.view.View>(R.id.delete_btn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(file.exists())
        Application.db.rawQuery("SELECT _id FROM attachments", null).use { assertEquals(0, it.count) }
        assertTrue(a.isFinishing)

        // A picture kept as a content uri is shared as that uri
        val kept = Attachment()
        kept.uri = "content://media/external/images/media/7"
        // This attachment has no note id and no file; only its stored uri matters.
        val b = open(PhotoActivity::class.java, kept.persist(Application.db)).get()
        b.findViewById<android.view.View>(R.id.share_btn).performClick()
        val shared = shadowOf(b).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse(kept.uri), shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun docxExportWritesTitleAndTextPoiReadsBack() {
        val a = open(BasicActivity::class.java).get()
        a.findViewById<EditText>(R.id.title_edit).setText("Report")
        a.findViewById<EditText>(R.id.content_edit).setText("All is well")
        // A document its provider will not open is told, and the screen stays
        shadowOf(a).clickMenuItem(R.id.menu_docx)
        // No provider holds this authority, so opening the document for writing fails.
        answerPicker(a, Intent.ACTION_CREATE_DOCUMENT, Uri.parse("content://no.such.provider/note.docx"))
        assertEquals("Doc file could not be created", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        shadowOf(a).clickMenuItem(R.id.menu_docx)
        val out = File(context.cacheDir, "note.docx")
        answerPicker(a, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(out))
        // POI reads the file back; paragraphs are trimmed before comparing.
        XWPFDocument(out.inputStream()).use { doc ->
            val texts = doc.paragraphs.map { it.text.trim() }
            assertTrue(texts.contains("Report"))
            assertTrue(texts.contains("All is well"))
            // The document holds exactly one embedded picture, identified as JPEG by its leading
            // bytes.
            assertEquals(1, doc.allPictures.size)
            assertEquals(FileMagic.JPEG, FileMagic.valueOf(doc.allPictures[0].data))
        }
    }

    /**
     * Robolectric's WebView never reports a loaded page and has no print adapter, so the PDF is not
     * written here: this runs up to the document being opened for PrintHTMLPdf.
     */
    @Test
    fun pdfExportAsksForDocumentOnlyWithTextAndOpensIt() {
        val a = open(BasicActivity::class.java).get()
        shadowOf(a).clickMenuItem(R.id.menu_pdf)
        // With no text, the PDF item starts no picker.
        assertNull(shadowOf(a).nextStartedActivityForResult)
        a.findViewById<EditText>(R.id.content_edit).setText("Printed")
        shadowOf(a).clickMenuItem(R.id.menu_pdf)
        // peek leaves the request in place for answerPicker to take.
        val request = shadowOf(a).peekNextStartedActivityForResult()
        assertEquals("application/pdf", request.intent.type)
        val out = File(context.cacheDir, "note.pdf")
        answerPicker(a, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(out))
        // The file exists once it has been opened for writing, even though no PDF is printed into
        // it.
        assertTrue(out.exists())
    }
}
