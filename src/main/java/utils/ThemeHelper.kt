/*
 * Stores the chosen theme type and turns it into a style resource when an activity starts.
 */
package utils

import android.app.Activity
import android.content.Context
import com.esethnet.ruggy.R

object ThemeHelper {
    /**
     * Keep the theme type: 0 light, 1 dark.
     */
    fun setThemeType(context: Context, type: Int) {
        AppPrefs(context).themeType = type
    }

    /**
     * Give the activity the theme of the kept type.
     */
    fun applyTheme(activity: Activity) {
        // Any value other than 0 gives the dark style. setTheme only takes effect if it is called
        // before the activity inflates its views.
        activity.setTheme(if (AppPrefs(activity).themeType == 0) R.style.AppTheme_Light else R.style.AppTheme_Dark)
    }
}
