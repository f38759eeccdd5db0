package com.brararix.smartnotepad.backupszip

import android.content.Context
import android.net.Uri
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.brararix.smartnotepad.application.Application
import com.brararix.smartnotepad.backuprestoreprefs.PrefsBackup
import java.io.File

/**
 * Writes the database, the pictures of snapshot notes and the preferences into a zip at the
 * document uri, protected with the password when encrypting.
 */
class BackupWorkZipDatabasewithpassword(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result {
        val uri = Uri.parse(inputData.getString("bakup_uri") ?: return Result.failure())
        val password = if (inputData.getBoolean("encrypting", false)) inputData.getString("thepassword") else null
        val db = Application.db
        // Moves a write-ahead log into the file, so the copy holds every committed change.
        db.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
        val entries = linkedMapOf(DB_ENTRY to File(db.path))
        PrefsBackup(applicationContext).backupUserPrefs()
        val prefsFile = File(applicationContext.getExternalFilesDir("SmartPad"), PREFS_ENTRY)
        if (prefsFile.isFile) entries[PREFS_ENTRY] = prefsFile
        db.query("attachments", arrayOf("uri"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                val picture = File(c.getString(0) ?: continue)
                if (picture.isFile) entries[PICTURES + picture.name] = picture
            }
        }
        applicationContext.contentResolver.openOutputStream(uri, "wt")!!.use {
            ZipOutputStreamActivKotlin().zip(it, entries, password)
        }
        return Result.success()
    }

    companion object {
        const val DB_ENTRY = "SmartPad.db"
        const val PREFS_ENTRY = "preferenceBackup.xml"
        const val PICTURES = "pictures/"
    }
}
