/*
 * Thin wrappers over Log.e and Log.w with the fixed tag AdJournal, which is the tag
 * PurchaseRulesTest reads back through ShadowLog.
 */
package ad.journal.log

import android.util.Log

/**
 * Writes the library's messages to the Android log under one tag.
 */
object Logger {

    private const val TAG = "AdJournal"

    fun error(message: String, thrown: Throwable? = null) {
        Log.e(TAG, message, thrown)
    }

    fun warn(message: String, thrown: Throwable? = null) {
        Log.w(TAG, message, thrown)
    }

}
