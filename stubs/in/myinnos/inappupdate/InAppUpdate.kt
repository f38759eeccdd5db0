// Stand-in for InAppUpdate (in.myinnos:inappupdate), which is not served here. It hands on to the
// real Play Core app-update AppUpdateManager it is given. Kotlin, because `in` is a Java keyword.
package `in`.myinnos.inappupdate

import android.app.Activity
import android.content.IntentSender
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

object InAppUpdate {
    private const val REQUEST_CODE_UPDATE = 530

    /** Starts an immediate update when the store has one and allows that type. */
    @JvmStatic
    fun setImmediateUpdate(appUpdateManager: AppUpdateManager?, activity: Activity) {
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                startImmediateUpdate(appUpdateManager, info, activity)
            }
        }
    }

    /** Brings back an immediate update that was started and left unfinished. */
    @JvmStatic
    fun setImmediateUpdateOnResume(appUpdateManager: AppUpdateManager?, activity: Activity) {
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                startImmediateUpdate(appUpdateManager, info, activity)
            }
        }
    }

    private fun startImmediateUpdate(appUpdateManager: AppUpdateManager, info: AppUpdateInfo, activity: Activity) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), REQUEST_CODE_UPDATE
            )
        } catch (e: IntentSender.SendIntentException) {
            e.printStackTrace()
        }
    }
}
