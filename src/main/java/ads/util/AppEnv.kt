/*
 * Holds the process-wide Context and foreground tracker that the other utilities read, and wraps
 * package-manager lookups so that failures come back as null. AppInitializer.init must set both
 * lateinit fields before any member here is used, or the access throws
 * UninitializedPropertyAccessException.
 */
package ads.util

import ad.journal.ForegroundTracker
import ad.journal.Task
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle

@SuppressLint("StaticFieldLeak")
object AppEnv {

    /**
     * Set to the application context, and read by every lookup below except subscribeActivity.
     */
    lateinit var context: Context
    lateinit var activityObserver: ForegroundTracker


    fun getPackageName(): String = context.packageName


    fun hasPermission(permission: String): Boolean {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }


    val versionName: String? get() {
        return try {
            context.packageManager.getPackageInfo(getPackageName(), 0).versionName
        } catch (ex: Exception) {
            null
        }
    }


    fun getMetaData(): Bundle? {
        return try {
            val metaData = context.applicationInfo.metaData
            // When the cached applicationInfo carries no meta-data, this makes an explicit
            // GET_META_DATA query.
            metaData ?: context.packageManager.getApplicationInfo(
                getPackageName(),
                PackageManager.GET_META_DATA
            ).metaData
        } catch (ex: Exception) {
            null
        }
    }


    fun getReceiverInfo(receiverName: String, flags: Int): ActivityInfo? = try {
        context.packageManager
            .getReceiverInfo(ComponentName(getPackageName(), receiverName), flags)
    } catch (ex: Exception) {
        null
    }


    /**
     * Hands the listener to the tracker and returns the Task that observe gives back.
     */
    fun subscribeActivity(onNext: (Boolean) -> Unit): Task = activityObserver.observe(onNext)

}
