/*
 * An Application that stores itself in a static field when it is created and builds the AppPrefs
 * that other code reaches through getInstance().prefs.
 */
package com.esethnet.ruggy

import android.app.Application
import utils.AppPrefs

class ThemeApp : Application() {
    lateinit var prefs: AppPrefs

    override fun onCreate() {
        super.onCreate()
        // getInstance throws until this assignment runs, because instance is lateinit.
        instance = this
        prefs = AppPrefs(this)
    }

    companion object {
        private lateinit var instance: ThemeApp

        @JvmStatic
        fun getInstance(): ThemeApp = instance
    }
}
