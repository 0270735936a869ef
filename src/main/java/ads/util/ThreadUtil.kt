/*
 * Dispatches lambdas either to the main looper or to AsyncTask's shared thread pool, and runs them
 * inline when the caller is already on a suitable thread.
 */
package ads.util

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object ThreadUtil {

    private val mainThread = Looper.getMainLooper().thread
    private val mainHandler = Handler(Looper.getMainLooper())
    private val backgroundExecutor: Executor = AsyncTask.THREAD_POOL_EXECUTOR


    fun isMainThread(): Boolean {
        return Thread.currentThread() == mainThread
    }


    fun isNotMainThread(): Boolean {
        return Thread.currentThread() != mainThread
    }


    /**
     * On the main thread the block finishes before this returns. From any other thread it runs
     * later, in the handler's queue order.
     */
    fun runOnMainThread(block: () -> Unit) {
        if (isMainThread()) {
            block()
            return
        }
        mainHandler.post(BlockRunnable(block))
    }


    /**
     * Any non-main thread counts as background here, so the block runs inline on it.
     * runInBackground always hands the block off to the pool instead.
     */
    fun runOnBackgroundThread(block: () -> Unit) {
        if (isNotMainThread()) {
            block()
            return
        }
        backgroundExecutor.execute(BlockRunnable(block))
    }


    fun runInBackground(block: () -> Unit) {
        backgroundExecutor.execute(BlockRunnable(block))
    }

}
