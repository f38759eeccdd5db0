package com.brararix.smartnotepad.backupszip

/** What a backup or restore screen hears when its work has ended. */
interface SyncCheck {
    fun onSynckDone(syncvalue: Boolean?)
    fun onSynckBackupRestoreDone(syncvalue: Boolean?)
}
