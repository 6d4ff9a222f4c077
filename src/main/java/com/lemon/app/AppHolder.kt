package com.lemon.app

import android.app.Application

/**
 * Holds the application for the app framework's helpers (ScreenHelper and the modules).
 */
object AppHolder {
    /**
     * Reading this before initApp throws UninitializedPropertyAccessException.
     */
    lateinit var application: Application
        private set

    /**
     * Name the app was registered under by [initApp].
     */
    var appName: String = ""
        /**
         * This stays "" until initApp runs.
         */
        private set

    fun initApp(application: Application, name: String) {
        this.application = application
        appName = name
    }
}
