/*
 * Schedules zip backup and restore as unique one-time WorkManager jobs and reports each outcome
 * through toasts. Each Do*Work call packs the URI, the encryption flag and the password into input
 * data. It then enqueues the matching worker under a fixed unique name with REPLACE and observes
 * that request's WorkInfo LiveData. The context must be a LifecycleOwner, such as an activity, or
 * the observer cast throws. Restore results also go to the SyncCheck listener given to the
 * constructor, while backup results only produce toasts.
 */
package com.brararix.smartnotepad.backupszip

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.PowerManager
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.backuprestoreprefs.PrefsBackup
import es.dmoral.toasty.Toasty
import java.util.UUID
import java.util.concurrent.TimeUnit

class BackupRestoreHelperZipwithPassword(private  val _context: Context  , listener:  SyncCheck  ) {

    var wakeLock: PowerManager.WakeLock? =null
     private var db: SQLiteDatabase? = null
     private var  encrypting=false

    private  var thepassword: String?=null

    private var prefsBackup: PrefsBackup? = null
    var mPendingIntent: PendingIntent? = null
    var mReceivedID = 0
    var mAlarmManager: AlarmManager? = null
    private  var mContext: Context=_context
    /**
     * Set in init from the constructor's listener. It receives the restore outcome.
     */
    private lateinit var syncCheck: SyncCheck

    fun notiperiodic() {
    }


    /**
     * The worker receives the URI as a string under the key "bakup_uri", along with the flag and
     * the password.
     */
    fun DoBackupWork(  backupuri: Uri , encrypting:Boolean , thepassword: String) {
        val backupdata = Data.Builder()
            .putString("bakup_uri", backupuri.toString())
            .putBoolean("encrypting" , encrypting)
            .putString("thepassword", thepassword)
            .build()

        // No idle, charging or network requirement is set, so the job can run as soon as
        // WorkManager schedules it.
        val backupconstraints = Constraints.Builder()
            .setRequiresDeviceIdle(false)
            .setRequiresCharging(false)
            .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
            .build()
        // Failed attempts that ask for a retry back off exponentially from 30 seconds, giving
        // waits of 30 s, 60 s, 120 s and so on.
        val backupRequest = OneTimeWorkRequest.Builder(BackupWorkZipDatabasewithpassword::class.java)
            .setInputData(backupdata)
            .setConstraints(backupconstraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000, TimeUnit.MILLISECONDS).build()
        // REPLACE cancels any pending or running job under this name before queuing the new one.
        // Restore uses a different unique name, so a backup and a restore can run at the same
        // time.
        WorkManager.getInstance(_context).enqueueUniqueWork("BackupworkerzipPassword" , ExistingWorkPolicy.REPLACE, backupRequest )
        Log.e("Reminder", "Setting up workmanager ")

        observerBackup(backupRequest.id)



    }
    fun observerBackup(pushWorkid: UUID) {
        // The observer runs on every state change. SUCCEEDED shows the success toast, FAILED or
        // CANCELLED shows the error toast, and ENQUEUED or RUNNING is ignored. Observation stops
        // when the lifecycle owner is destroyed.
        WorkManager.getInstance(mContext).getWorkInfoByIdLiveData(pushWorkid).observe(mContext as LifecycleOwner, androidx.lifecycle.Observer { workInfo ->
            if (workInfo != null && workInfo.state == WorkInfo.State.SUCCEEDED) {
                
                Toasty.success(mContext, mContext.resources.getString(R.string.backup_saved_successfully), Toasty.LENGTH_SHORT).show()

            } else if (workInfo != null && workInfo.state.isFinished) {
                Toasty.error(mContext, mContext.resources.getString(R.string.backup_failed), Toasty.LENGTH_SHORT).show()
            }
        })

    }


    /**
     * Work is cancelled by unique name, so "BackupworkerzipPassword" or
     * "BackupworkerunzipPassword" stops the matching job.
     */
    fun cancel(context: Context, workeruniquetag:String){
        WorkManager.getInstance(context).cancelUniqueWork(workeruniquetag)
    }



    init {
        syncCheck=listener
    }

    fun DoRestoreWork(  restoreuri: Uri, encrypting:Boolean,thepassword: String) {
        val restoreData = Data.Builder()
            .putString("bakup_uri", restoreuri.toString())
            .putBoolean("encrypting" , encrypting)
            .putString("thepassword", thepassword)
            .build()

        val restoreconstraints = Constraints.Builder()
            .setRequiresDeviceIdle(false)
            .setRequiresCharging(false)
            .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
            .build()
        val restoreRequest = OneTimeWorkRequest.Builder(RestoreWorkUnzipDatabasewithpassword::class.java)
            .setInputData(restoreData)
            .setConstraints(restoreconstraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30000, TimeUnit.MILLISECONDS).build()
        // REPLACE applies here as well, so a second restore cancels the first.
        WorkManager.getInstance(_context).enqueueUniqueWork("BackupworkerunzipPassword" , ExistingWorkPolicy.REPLACE, restoreRequest )
        Log.e("Reminder", "Setting up workmanager ")

        observerRestore(restoreRequest.id)



    }
    fun observerRestore(pushWorkid: UUID) {
        WorkManager.getInstance(mContext).getWorkInfoByIdLiveData(pushWorkid).observe(mContext as LifecycleOwner, androidx.lifecycle.Observer { workInfo ->
            if (workInfo != null && workInfo.state == WorkInfo.State.SUCCEEDED) {                
                Toasty.success(mContext, mContext.resources.getString(R.string.backup_successfully_restored), Toasty.LENGTH_SHORT).show()
                // The listener gets true only on SUCCEEDED and false for a failed or cancelled
                // run. A restore replaced by a newer one is cancelled, so its still-attached
                // observer reports false before the new one finishes.
                syncCheck.onSynckBackupRestoreDone(true)

            } else if (workInfo != null && workInfo.state.isFinished) {
                Toasty.error(mContext, mContext.resources.getString(R.string.restore_failed), Toasty.LENGTH_SHORT).show()
                syncCheck.onSynckBackupRestoreDone(false)

            }
        })

    }
}
