/*
 * Wires up AppEnv and starts the error reporter, guarded so the setup happens at most once per
 * process.
 */
package ads.util

import ad.journal.ForegroundTracker
import ad.journal.report.ErrorReporter
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

object AppInitializer {

    private val initialized = AtomicBoolean(false)


    // Runs only on the first call; later calls return without doing anything.
    fun init(context: Context) {
        // compareAndSet lets only one caller, even across threads, flip the flag from false to
        // true and run the setup.
        if (initialized.compareAndSet(false, true)) {
            // Storing the application context keeps this static reference from holding an
            // Activity.
            AppEnv.context = context.applicationContext
            AppEnv.activityObserver = ForegroundTracker.create(context)

            val reporter = ErrorReporter.getInstance()
            reporter.init(context, "YOUR_APP_KEY")
            reporter.start()
        }
    }

}
