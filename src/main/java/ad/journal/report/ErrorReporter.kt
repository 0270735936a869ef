/*
 * One shared instance: init stores the app key, start switches reporting on, and report writes the
 * throwable to the error log with that key.
 */
package ad.journal.report

import ad.journal.log.Logger
import android.content.Context

/**
 * Reports the library's errors once started. No server is named for it, so reports go to the log
 * with the app key.
 */
class ErrorReporter private constructor() {

    private var appKey: String? = null
    /**
     * Volatile, so a start made on one thread is seen by report on another.
     */
    @Volatile
    private var started = false

    fun init(context: Context, appKey: String) {
        this.appKey = appKey
    }

    fun start() {
        started = true
    }

    fun report(thrown: Throwable) {
        // Reports made before start are dropped, not queued.
        if (started) {
            Logger.error("Error reported [appKey = $appKey]", thrown)
        }
    }

    companion object {
        private val instance = ErrorReporter()

        fun getInstance(): ErrorReporter = instance
    }

}
