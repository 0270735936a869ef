/*
 * Runs onRetry on the main thread in step with Wi-Fi. start marks a retry as pending and posts a
 * check that subscribes to Wi-Fi changes. Wi-Fi coming up queues onRetry after five seconds, and
 * Wi-Fi going down cancels it. scheduleRetry clears the pending mark, so the next check drops the
 * subscription. pending is atomic so these calls can come from any thread, while subscription and
 * active are only touched in posts to the main handler.
 */
package ad.journal

import ads.util.NetworkUtil
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

internal class RetryScheduler(private val onRetry: () -> Unit) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val pending = AtomicBoolean(false)

    fun start() {
        // Repeated start calls before scheduleRetry post only one check.
        if (pending.compareAndSet(false, true)) {
            mainHandler.post(checkRunnable)
        }
    }

    fun scheduleRetry(retry: Boolean) {
        // Only a change from pending to idle posts a check, but a retry is posted whatever the
        // pending state.
        if (pending.compareAndSet(true, false)) {
            mainHandler.post(checkRunnable)
        }
        if (retry) {
            mainHandler.post(retryRunnable)
        }
    }

    private val retryRunnable: Runnable = Runnable {
        onRetry.invoke()
    }

    private var subscription: Task? = null
    private var active = false

    /**
     * Watches the Wi-Fi state while a retry is pending and stops watching otherwise.
     */
    private inner class CheckRunnable : Runnable {

        override fun run() {
            if (!pending.get()) {
                subscription?.run()
                subscription = null
                return
            }
            if (subscription != null) {
                return
            }
            // Resetting active means a first report of false is ignored and a first report of true
            // queues a retry.
            active = false
            subscription = NetworkUtil.observeWifiState {
                // 네트워크 연결 상태가 같을 경우, 무시한다.
                if (active == it) return@observeWifiState
                active = it
                if (it) {
                    mainHandler.removeCallbacks(retryRunnable)
                    // Clearing first leaves at most one delayed retry queued; 1000 * 5 is 5000 ms.
                    mainHandler.postDelayed(retryRunnable, 1000 * 5)
                } else {
                    mainHandler.removeCallbacks(retryRunnable)
                }
            }
        }
    }

    private val checkRunnable: Runnable = CheckRunnable()

}
