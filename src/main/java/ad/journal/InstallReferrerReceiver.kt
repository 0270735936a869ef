/*
 * Hands the referrer extra of the store's install broadcast to AdTracker. AppInitializer gets the
 * context first because the broadcast can arrive before AdJournal.init, as ReferrerTest shows.
 */
package ad.journal

import ads.util.AppInitializer
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the store's install broadcast and stores its referrer, which every later event carries.
 */
class InstallReferrerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        AppInitializer.init(context)
        AdTracker.setInstallReferrer(intent.getStringExtra("referrer"))
    }

}
