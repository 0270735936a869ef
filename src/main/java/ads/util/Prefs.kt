/*
 * Wraps the default SharedPreferences. Reads return the given default when a key is absent, and
 * each write applies a single key asynchronously through apply.
 */
package ads.util

import android.preference.PreferenceManager

object Prefs {

    /**
     * This is created when Prefs is first touched, which reads AppEnv.context, so
     * AppInitializer.init must have run first.
     */
    private val preferences = PreferenceManager.getDefaultSharedPreferences(AppEnv.context)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }


    fun getLong(key: String, defaultValue: Long): Long {
        return preferences.getLong(key, defaultValue)
    }


    fun getString(key: String, defaultValue: String?): String? {
        return preferences.getString(key, defaultValue)
    }


    fun putBoolean(key: String, value: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }


    fun putLong(key: String, value: Long) {
        val editor = preferences.edit()
        editor.putLong(key, value)
        editor.apply()
    }


    fun putString(key: String, value: String?) {
        val editor = preferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

}
