/*
 * Wraps one private SharedPreferences file in typed properties. Getters fall back to 0 when
 * nothing is stored, and setters write asynchronously with apply. userId creates a random UUID and
 * stores it the first time it is read, then returns that stored value.
 */
package utils

import android.content.Context
import java.util.UUID

/**
 * The app's settings, kept in SharedPreferences.
 */
class AppPrefs(context: Context) {
    /**
     * Every AppPrefs opens the same app_prefs file, so a value written through one instance is
     * seen by the short-lived ones that ThemeHelper creates.
     */
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /* Use time summed so far, in milliseconds */
    var reviewTimer: Long
        get() = prefs.getLong("review_timer", 0)
        set(value) = prefs.edit().putLong("review_timer", value).apply()

    /* When the current use began */
    var reviewTimerTrack: Long
        get() = prefs.getLong("review_timer_track", 0)
        set(value) = prefs.edit().putLong("review_timer_track", value).apply()

    /* 0 light, 1 dark */
    var themeType: Int
        get() = prefs.getInt("theme_type", 0)
        set(value) = prefs.edit().putInt("theme_type", value).apply()

    /* A stable id of this install, made once */
    val userId: String
        get() = prefs.getString("user_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("user_id", it).apply() }
}
