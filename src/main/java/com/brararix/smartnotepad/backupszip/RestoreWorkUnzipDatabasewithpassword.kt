package com.brararix.smartnotepad.backupszip

import android.content.Context
import android.net.Uri
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.brararix.smartnotepad.application.Application
import com.brararix.smartnotepad.backuprestoreprefs.PrefsBackup
import com.brararix.smartnotepad.prefs.Prefs
import com.brararix.smartnotepad.backupszip.BackupWorkZipDatabasewithpassword.Companion.DB_ENTRY
import com.brararix.smartnotepad.backupszip.BackupWorkZipDatabasewithpassword.Companion.PREFS_ENTRY
import net.lingala.zip4j.io.inputstream.ZipInputStream
import java.io.File

/**
 * Reads a zip written by BackupWorkZipDatabasewithpassword from the document uri and puts its
 * notes, pictures and preferences in place. Nothing changes unless the whole zip reads with the
 * password.
 */
class RestoreWorkUnzipDatabasewithpassword(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result {
        val uri = Uri.parse(inputData.getString("bakup_uri") ?: return Result.failure())
        val password = if (inputData.getBoolean("encrypting", false)) inputData.getString("thepassword") else null
        val dir = File(applicationContext.cacheDir, "restore")
        dir.deleteRecursively()
        dir.mkdirs()
        try {
            applicationContext.contentResolver.openInputStream(uri)!!.use { input ->
                ZipInputStream(input, password?.toCharArray()).use { zip ->
                    while (true) {
                        val header = zip.nextEntry ?: break
                        // Flat, by file name only, so no entry can point outside the folder.
                        File(dir, File(header.fileName).name).outputStream().use { zip.copyTo(it) }
                    }
                }
            }
            val restoredDb = File(dir, DB_ENTRY)
            if (!restoredDb.isFile) return Result.failure()
            restoreTables(restoredDb)
            restorePictures(dir)
            val prefsFile = File(dir, PREFS_ENTRY)
            if (prefsFile.isFile) {
                prefsFile.copyTo(File(applicationContext.getExternalFilesDir("SmartPad/"), PREFS_ENTRY), true)
                // The purchase state comes from the store alone, never from a backup file
                val prefs = Prefs(applicationContext)
                val paid = booleanArrayOf(prefs.isPurchased, prefs.subscriptionPurchase, prefs.oneTimePurchase)
                PrefsBackup(applicationContext).restoreUserPrefs()
                prefs.isPurchased = paid[0]
                prefs.subscriptionPurchase = paid[1]
                prefs.oneTimePurchase = paid[2]
            }
            return Result.success()
        } finally {
            dir.deleteRecursively()
        }
    }

    /** Replaces the rows of every table through the open database, in one transaction. */
    private fun restoreTables(restoredDb: File) {
        val db = Application.db
        db.execSQL("ATTACH DATABASE ? AS bak", arrayOf(restoredDb.path))
        try {
            db.beginTransaction()
            try {
                for (table in TABLES) {
                    db.execSQL("DELETE FROM $table")
                    db.execSQL("INSERT INTO $table SELECT * FROM bak.$table")
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } finally {
            db.execSQL("DETACH DATABASE bak")
        }
    }

    /** Puts each picture the restored attachments name back at its path. */
    private fun restorePictures(dir: File) {
        Application.db.query("attachments", arrayOf("uri"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                val target = File(c.getString(0) ?: continue)
                val picture = File(dir, target.name)
                if (picture.isFile) {
                    target.parentFile?.mkdirs()
                    picture.copyTo(target, true)
                }
            }
        }
    }

    companion object {
        private val TABLES = arrayOf("notes", "checkitems", "attachments", "categories")
    }
}
