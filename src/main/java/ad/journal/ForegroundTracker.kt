/*
 * Derives whether the app is started (in foreground) and resumed by counting created, started and
 * resumed activities from lifecycle callbacks. When a count falls to zero, state does not change
 * at once. Instead a check is posted 700 ms later on the main looper, and it finds nothing to do
 * if an activity starts or resumes in between, so moving between activities does not flicker.
 * Destroying the last created activity reports the change at once. observe subscribes to started
 * changes only, receives the current value straight away, and the returned Task unsubscribes when
 * run.
 */
package ad.journal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.annotation.MainThread
import java.util.concurrent.CopyOnWriteArrayList

@MainThread
class ForegroundTracker private constructor(application: Application) {
    /**
     * Each count is reset to zero when a decrement takes it to zero or below, so callbacks for
     * activities created before registration cannot leave it negative.
     */
    private var created = 0
    private var started = 0
    private var resumed = 0
    /**
     * The last state sent to listeners, and it changes only together with an emit, so listeners
     * see true and false alternate.
     */
    private var bStarted = false
    private var bResumed = false
    private val startedListeners = CopyOnWriteArrayList<Subscription>()
    private val resumedListeners = CopyOnWriteArrayList<Subscription>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs 700 ms after the last pause and re-checks the count, because a resume in between raises
     * it again.
     */
    private val resumedCheck = Runnable {
        if (resumed <= 0 && bResumed) {
            bResumed = false
            for (listener in resumedListeners) {
                listener.emit(false)
            }
        }
    }
    /**
     * A stopped app is also not resumed, so resumed false is sent before started false.
     */
    private val startedCheck = Runnable {
        if (started <= 0) {
            if (bResumed) {
                bResumed = false
                for (listener in resumedListeners) {
                    listener.emit(false)
                }
            }
            if (bStarted) {
                bStarted = false
                for (listener in startedListeners) {
                    listener.emit(false)
                }
            }
        }
    }

    companion object Factory {
        /**
         * Each call registers another set of callbacks on the application, so separate instances
         * keep separate counts.
         */
        fun create(context: Context) = ForegroundTracker(context.applicationContext as Application)
    }

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                onResumed()
            }

            override fun onActivityStopped(activity: Activity) {
                onStopped()
            }

            override fun onActivityStarted(activity: Activity) {
                onStarted()
            }

            override fun onActivityDestroyed(activity: Activity) {
                onDestroyed()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                onCreated()
            }

            override fun onActivityPaused(activity: Activity) {
                onPaused()
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }
        })
    }

    private fun onCreated() {
        created++
    }

    private fun onDestroyed() {
        created--
        if (created <= 0) {
            created = 0
            if (bResumed) {
                bResumed = false
                for (listener in resumedListeners) {
                    listener.emit(false)
                }
                cancel(resumedCheck)
            }
            if (bStarted) {
                bStarted = false
                for (listener in startedListeners) {
                    listener.emit(false)
                }
                cancel(startedCheck)
            }
        }
    }

    private fun onStarted() {
        started++
        if (started == 1 && !bStarted) {
            bStarted = true
            for (listener in startedListeners) {
                listener.emit(true)
            }
            cancel(startedCheck)
        }
    }

    private fun onStopped() {
        started--
        if (started <= 0) {
            started = 0
            schedule(startedCheck)
        }
    }

    private fun onResumed() {
        resumed++
        if (resumed == 1) {
            // A resume implies started, so started true is sent first if onStarted has not already
            // set it.
            if (!bStarted) {
                bStarted = true
                for (listener in startedListeners) {
                    listener.emit(true)
                }
                cancel(startedCheck)
            }
            if (!bResumed) {
                bResumed = true
                for (listener in resumedListeners) {
                    listener.emit(true)
                }
                cancel(resumedCheck)
            }
        }
    }

    private fun onPaused() {
        resumed--
        if (resumed <= 0) {
            resumed = 0
            schedule(resumedCheck)
        }
    }

    // Delays the background check so that quick activity transitions are not reported
    private fun schedule(runnable: Runnable) {
        // Removing first restarts the 700 ms delay, so each runnable has at most one pending
        // check.
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, 700)
    }

    private fun cancel(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }

    @MainThread
    fun observe(onNext: (Boolean) -> Unit): Task {
        val observer = Subscription(onNext, {
            startedListeners.remove(it)
        })
        startedListeners.add(observer)
        // Sends the current state before returning, so the subscriber starts in sync.
        observer.emit(bStarted)
        return observer
    }

    /**
     * run is the dispose action, after which emit does nothing and repeated runs do nothing.
     */
    private class Subscription(private val downstream: (Boolean) -> Unit, private val onDisposed: (Subscription) -> Unit) : Task {
        private var disposed = false

        @MainThread
        override fun run() {
            if (disposed) return
            disposed = true
            // CopyOnWriteArrayList lets a listener dispose itself during an emit loop without
            // disturbing that loop.
            onDisposed(this)
        }

        fun emit(foreground: Boolean) {
            if (disposed) return
            downstream(foreground)
        }
    }
}
