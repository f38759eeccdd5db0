/*
 * Drives the local backup screens end to end under Robolectric, with a small documents provider
 * and registered stream suppliers standing in for the system document picker, so export and import
 * write and read a real zip in a cache folder. setUp rebuilds WorkManager with an executor that
 * only queues workers, so each test taps a button, answers the picker through pick(), and then
 * calls runWork() to finish the background job before asserting. state() flattens every table, the
 * picture's bytes and one preference into one string, so a round trip is checked by comparing two
 * snapshots. rebirth() searches the started activities for the ProcessPhoenix restart that follows
 * a restore.
 */
package com.brararix.smartnotepad.localbackup

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.DocumentsContract
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.work.Configuration
import com.google.android.material.bottomnavigation.BottomNavigationView
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.brararix.smartnotepad.ActivityMain
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.application.Application
import com.brararix.smartnotepad.backupszip.ZipOutputStreamActivKotlin
import com.brararix.smartnotepad.model.Attachment
import com.brararix.smartnotepad.model.CheckItem
import com.brararix.smartnotepad.model.Note
import com.jakewharton.processphoenix.ProcessPhoenix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalBackupTest {
    /** The documents provider behind the picker's uris: deletes a document by uri. */
    class Docs : ContentProvider() {
        override fun onCreate() = true
        /**
         * DocumentsContract.deleteDocument reaches a provider through call() with this method name
         * and the document uri under the "uri" extra; removing the matching file in docsDir is how
         * the cancelled-export test sees the picker's document disappear.
         */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
            if (method == "android:deleteDocument") file(extras!!.getParcelable("uri")!!).delete()
            return null
        }
        /**
         * No metadata is served: query yields no cursor, and insert, delete and update change
         * nothing, which leaves call() as the only operation here with an effect.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri): String? = "application/zip"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Runnables handed to WorkManager's executor, run oldest first by runWork().
     */
    private val pendingWork = ArrayDeque<Runnable>()
    /**
     * Read through a getter on each use rather than captured once, so every access sees whatever
     * Application.db holds at that moment, including after a restore.
     */
    private val db get() = Application.db
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The file makeNotes writes and attaches to the snapshot note and changeEverything deletes, so
     * its bytes are part of what a restore must bring back.
     */
    private val picture get() = File(app.getExternalFilesDir("SmartPad/"), "Notesc_1_.jpg")

    @Before
    fun setUp() {
        // Workers wait in pendingWork until runWork(); WorkManager's own tasks run at once.
        val config = Configuration.Builder().setExecutor { pendingWork.add(it) }.setTaskExecutor { it.run() }.build()
        // Replaces the WorkManager singleton with one built on this config, so work the app
        // enqueues is queued in pendingWork instead of running on a thread pool.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        // Registers Docs under AUTH, so resolver calls on the uris built by doc() reach it.
        Robolectric.buildContentProvider(Docs::class.java).create(ProviderInfo().apply { authority = AUTH })
        // docsDir is a lateinit in the companion, so file() and every stream supplier fail until
        // this line has run.
        docsDir = File(app.cacheDir, "docs").apply { mkdirs() }
    }

    /** A picker's document uri; its streams (registered, as Robolectric cannot open provider fds) are a file's. */
    private fun doc(name: String): Uri {
        val uri = DocumentsContract.buildDocumentUri(AUTH, name)
        // Each supplier opens the file again on every request, so an export followed by an import
        // of the same name reads back what the export wrote; calling doc() again for that name
        // just registers the suppliers again.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file(uri).outputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file(uri).inputStream() }
        return uri
    }

    /** The Backup tab as the app opens it: the main screen's bottom navigation. */
    private fun backupTab(): Activity {
        // setup() takes the activity through create, start and resume; selecting the Backup item
        // swaps in its fragment, and idling the main looper lets that transaction finish so the
        // buttons exist.
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_backup
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Taps the button and answers the document picker it starts. */
    private fun pick(activity: Activity, button: Int, uri: Uri?, result: Int = Activity.RESULT_OK) {
        activity.findViewById<android.view.View>(button).performClick()
        val shadow = shadowOf(activity)
        // The click must have started an activity for result; if it did not, this is null and the
        // next line throws.
        val started = shadow.nextStartedActivityForResult
        // A null uri answers with no data intent at all, otherwise the intent carries the uri as
        // its data.
        shadow.receiveResult(started.intent, result, uri?.let { Intent().setData(it) })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun runWork() {
        // The loop checks the queue again after each worker, so work enqueued by a running worker
        // also runs; idling afterwards delivers main-thread results such as toasts.
        while (pendingWork.isNotEmpty()) pendingWork.removeFirst().run()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Pops started activities until one targets ProcessPhoenix or none are left, giving null in
     * that case; every intent it passes over is consumed, so a later call only sees newer ones.
     */
    private fun rebirth() = generateSequence { shadowOf(app).nextStartedActivity }
        .firstOrNull { it.component?.className == ProcessPhoenix::class.java.name }

    /**
     * Builds one note of each type: a basic note, a checklist with one ticked and one unticked
     * item, and a snapshot whose attachment points at picture; item and attachment read the
     * parent's id, so the parent is persisted first.
     */
    private fun makeNotes() {
        Note().apply { title = "Shopping"; content = "milk"; type = "basic" }.persist(db)
        val list = Note().apply { title = "Todo"; type = "checklist" }
        list.persist(db)
        CheckItem().apply { noteId = list.id; name = "call"; status = true }.persist(db)
        CheckItem().apply { noteId = list.id; name = "write"; status = false }.persist(db)
        val snap = Note().apply { title = "Trip"; type = "snapshot" }
        snap.persist(db)
        picture.writeBytes(byteArrayOf(1, 2, 3, 4))
        Attachment().apply { noteId = snap.id; name = picture.name; uri = picture.path }.persist(db)
        // commit() writes synchronously, so state() read right after sees the value.
        prefs.edit().putString("defaultSort", "2").commit()
    }

    private fun changeEverything() {
        // Note(1) is the first note made by makeNotes, which assumes a fresh database numbers rows
        // from 1.
        val first = Note(1).apply { load(db) }
        first.title = "Changed"
        first.persist(db)
        CheckItem(1).delete(db)
        Note().apply { title = "New"; type = "basic" }.persist(db)
        picture.delete()
        // Between them these edits touch notes, check items, the picture and the preference, so
        // state() differs from the saved one in every part it reads.
        prefs.edit().putString("defaultSort", "3").commit()
    }

    /** Every row of every table, the picture's bytes and a preference. */
    private fun state(): String = listOf("notes", "checkitems", "attachments", "categories").joinToString("\n") { t ->
        db.rawQuery("SELECT * FROM $t ORDER BY _id", null).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "" } else null }.joinToString(";")
        }
    } + "\n" + (if (picture.exists()) picture.readBytes().toList() else "no picture") + "\n" + prefs.getString("defaultSort", null)

    @Test
    fun backupThenRestoreBringsBackNotesItemsPictureAndPrefs() {
        makeNotes()
        val saved = state()
        val tab = backupTab()
        // Set true before the export so the zip would hold it, and set false again before the
        // import, so the assertFalse after the restore shows this flag is left alone.
        prefs.edit().putBoolean("subscriptionPurchase", true).commit()
        pick(tab, R.id.button_export, doc("backup.zip"))
        runWork()
        assertEquals(app.getString(R.string.backup_saved_successfully), ShadowToast.getTextOfLatestToast())
        // A non-empty file in docsDir shows the export wrote through the registered output stream.
        assertTrue(File(docsDir, "backup.zip").length() > 0)

        prefs.edit().putBoolean("subscriptionPurchase", false).commit()
        changeEverything()
        // Guards the test itself: without a real change, the equality after the restore would
        // prove nothing.
        assertNotEquals(saved, state())
        pick(tab, R.id.button_import, doc("backup.zip"))
        // The restart waits for the restore to end.
        assertNull(rebirth())
        runWork()
        assertEquals(saved, state())
        // A purchase comes from the store only, not from the backup
        assertFalse(prefs.getBoolean("subscriptionPurchase", false))
        assertEquals(app.getString(R.string.backup_successfully_restored), ShadowToast.getTextOfLatestToast())
        // ProcessPhoenix keeps its restart intents in this extra; single() requires exactly one.
        val restart = rebirth()!!.getParcelableArrayListExtra<Intent>("phoenix_restart_intents")!!.single()
        assertEquals("com.brararix.smartnotepad.login.LockActivity", restart.component!!.className)
    }

    @Test
    fun zipWithAnotherKeyIsRefusedAndDataStays() {
        makeNotes()
        db.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
        app.contentResolver.openOutputStream(doc("other.zip"))!!.use {
            // Zips the database under the entry name SmartPad.db but with a key of its own, so the
            // import below must reject it.
            ZipOutputStreamActivKotlin().zip(it, mapOf("SmartPad.db" to File(db.path)), "another key")
        }
        changeEverything()
        val changed = state()
        pick(backupTab(), R.id.button_import, doc("other.zip"))
        runWork()
        // The data made by changeEverything is untouched and no success toast appears, so a
        // refused archive changes nothing.
        assertEquals(changed, state())
        assertNotEquals(app.getString(R.string.backup_successfully_restored), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelledExportDeletesOnlyThePickersDocument() {
        // The Backup tab, then the settings' LocalBackupActivity: each has its own fragment.
        for (host in listOf(backupTab(), Robolectric.buildActivity(LocalBackupActivity::class.java).setup().get())) {
            // Removes the file left by the previous host, so the length check below proves this
            // host's own export wrote it.
            File(docsDir, "earlier.zip").delete()
            pick(host, R.id.button_export, doc("earlier.zip"))
            runWork()
            // Stands for the empty document the picker creates before it answers; the cancelled
            // result still carries its uri, and the app must delete that document through
            // Docs.call.
            File(docsDir, "empty.zip").createNewFile()
            pick(host, R.id.button_export, doc("empty.zip"), Activity.RESULT_CANCELED)
            assertFalse(File(docsDir, "empty.zip").exists())
            // The earlier backup with the same provider survives, so only the cancelled document
            // was deleted.
            assertTrue(File(docsDir, "earlier.zip").length() > 0)
        }
    }

    @Test
    fun localBackupActivityShowsToolbarAndFragment() {
        val activity = Robolectric.buildActivity(LocalBackupActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.backup_title), activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_local_backup) is FragmentLocalBackupInActivity)
        assertNotNull(activity.findViewById<android.view.View>(R.id.button_export))
    }

    /**
     * Kept static because Robolectric constructs Docs itself and it reaches the folder only
     * through file().
     */
    companion object {
        const val AUTH = "test.documents"
        lateinit var docsDir: File
        /**
         * The document id is the name given to doc(), so each uri maps to one file in docsDir.
         */
        fun file(uri: Uri) = File(docsDir, DocumentsContract.getDocumentId(uri))
    }
}
