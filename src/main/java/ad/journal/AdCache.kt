/*
 * Runs every journal write, read, remove and trim as a task on one background worker, so the
 * journal is touched by one thread at a time and in the order of submission. write stamps the time
 * on the caller's thread and builds the data on the worker. fetchAsync opens a reader there and
 * hands it to handler as a CacheEntry, whose remove and abort are queued back onto the same
 * worker. The reading and trimming flags skip repeated read or trim requests while one is still
 * waiting in the queue.
 */
package ad.journal

import ad.journal.report.ErrorReporter
import ad.journal.log.Logger
import android.content.Context
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class AdCache(context: Context, private val handler: (CacheEntry) -> Unit) {
    private val cache = EventJournal(context.filesDir.toString() + "/kakaoad_cache")
    /**
     * Core size 0, maximum 1 and an unbounded queue make tasks run one at a time on a single
     * thread that starts on demand and ends after 60 s idle.
     */
    private val executor = ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>())
    /**
     * True from the moment a read is queued until that read task starts.
     */
    private val reading = AtomicBoolean(false)
    /**
     * True from the moment a trim is queued until that trim task starts.
     */
    private val trimming = AtomicBoolean(false)

    /**
     * remove and abort are queued behind any work already waiting, and each is followed by a trim
     * check only if it succeeded.
     */
    inner class CacheEntry(private val reader: EventJournal.Reader) {
        val data get() = reader.data

        fun remove() {
            executor.execute {
                try {
                    reader.remove()
                } catch (thrown: IOException) {
                    Logger.error("Failed to remove data", thrown)
                    ErrorReporter.getInstance().report(RuntimeException("Failed to remove data", thrown))
                    return@execute
                }
                trimIfNeeded()
            }
        }

        fun abort() {
            executor.execute {
                try {
                    reader.abort()
                } catch (thrown: IOException) {
                    Logger.error("Failed to abort data", thrown)
                    ErrorReporter.getInstance().report(RuntimeException("Failed to abort data", thrown))
                    return@execute
                }
                trimIfNeeded()
            }
        }
    }

    fun write(getData: () -> String?) {
        // Taken at call time, so the entry records when write was called even if the queue is
        // busy.
        val timeMillis = System.currentTimeMillis()
        // A read already queued runs before this write, so the next read request queues another.
        reading.set(false)
        executor.execute {
            // getData runs on the worker thread, and a null result writes nothing and skips the
            // trim check.
            val data = getData()
            if (data != null) {
                try {
                    cache.addEntry(timeMillis, data)
                } catch (thrown: IOException) {
                    Logger.warn("Failed to write data", thrown)
                    ErrorReporter.getInstance().report(RuntimeException("Failed to write data", thrown))
                    return@execute
                }
                trimIfNeeded()
            }
        }
    }

    fun fetchAsync() {
        if (!reading.compareAndSet(false, true)) return
        executor.execute {
            // Cleared before opening the reader, so a fetch made during handler queues a fresh
            // read.
            reading.set(false)
            val reader = cache.openReader()
            if (reader != null) {
                // handler runs on the executor thread, so remove or abort called from it runs
                // only after it returns.
                handler(CacheEntry(reader))
            }
        }
    }

    private fun trimIfNeeded() {
        if (cache.needsTrim()) {
            // Only the first caller queues a trim until that trim starts.
            if (!trimming.compareAndSet(false, true)) return
            executor.execute {
                // Cleared before trimming, so work finishing after this can ask for another trim.
                trimming.set(false)
                try {
                    cache.trim()
                } catch (thrown: IOException) {
                    Logger.error("Failed to trim the cache", thrown)
                    ErrorReporter.getInstance().report(RuntimeException("Failed to trim the cache", thrown))
                }
            }
        }
    }

    val size get() = cache.size
}
