/*
 * Posts queued tracking events as JSON to an HTTP endpoint. track serializes a Tracker into queue
 * and triggers a fetch, and the queue hands entries to handleEvent, which sends each on a
 * background thread. A successful send removes the entry and calls scheduleRetry, while a failed
 * one starts retryScheduler and aborts the entry instead of removing it.
 */
package ad.journal

import ad.journal.log.Logger
import ad.journal.report.ErrorReporter
import ads.util.AppEnv
import ads.util.ThreadUtil
import com.kakao.ad.common.json.Tracker
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.HttpsURLConnection

class EventSender {

    private val userAgent = System.getProperty("http.agent") + " EventSdk/0.3.2"
    private val timeout = 5 * 1000
    private val queue = AdCache(AppEnv.context, ::handleEvent)
    private val retryScheduler = RetryScheduler(queue::fetchAsync)

    private fun handleEvent(entry: AdCache.CacheEntry) {
        ThreadUtil.runOnBackgroundThread {
            if (trySend(entry.data)) {
                // Passes true when the queue size exceeds this entry's data length, e.g. size 120
                // with a 40-character entry gives true.
                retryScheduler.scheduleRetry(queue.size > entry.data.length)
                entry.remove()
            } else {
                retryScheduler.start()
                entry.abort()
            }
        }
    }

    /**
     * Turns every exception from postJson into false, logged by type; the Exception catch must
     * stay last or it would absorb the specific cases.
     */
    private fun trySend(data: String): Boolean {
        try {
            postJson(data)
            return true
        } catch (e: UnknownHostException) {
            Logger.error("Failed to send a event :: Unknown Host")
        } catch (e: SocketTimeoutException) {
            Logger.error("Failed to send a event :: Socket Timeout")
        } catch (e: SocketException) {
            Logger.warn("Failed to send a event :: $e")
        } catch (e: Exception) {
            Logger.warn("Failed to send a event", e)
        }
        return false
    }

    private fun postJson(data: String) {
        // The endpoint can be overridden by the ad.journal.endpoint system property.
        val connection = URL(System.getProperty("ad.journal.endpoint", "https://events.example/bc"))
                .openConnection() as HttpURLConnection
        if (connection is HttpsURLConnection) {
            connection.sslSocketFactory = TlsSocketFactory
        }
        connection.setRequestProperty("User-Agent", userAgent)
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.connectTimeout = timeout
        connection.readTimeout = timeout
        connection.useCaches = false
        connection.requestMethod = "POST"
        connection.doOutput = true
        try {
            val bytes = data.toByteArray(Charsets.UTF_8)
            // Uses the UTF-8 byte count, not the character count, so a two-byte character like é
            // counts as 2.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            val responseCode = connection.responseCode
            // Only codes 200 through 299 succeed; a 3xx or 4xx throws, which trySend reports as a
            // failure.
            if (HttpURLConnection.HTTP_OK <= responseCode && HttpURLConnection.HTTP_MULT_CHOICE > responseCode) {
                return
            }
            throw IOException("Invalid HTTP response [$responseCode, ${connection.responseMessage}]")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Queues the JSON of the [tracker] and triggers fetching the queue.
     */
    fun track(tracker: Tracker) {
        // Serialization errors yield null after being logged and reported, and fetchAsync still
        // runs below.
        queue.write {
            try {
                tracker.toJson().toString()
            } catch (e: Exception) {
                Logger.warn("Failed to export to JSON", e)
                ErrorReporter.getInstance().report(RuntimeException("Failed to export to JSON", e))
                null
            }
        }
        queue.fetchAsync()
    }
}
