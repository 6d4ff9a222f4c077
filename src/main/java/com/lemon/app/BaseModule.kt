package com.lemon.app

import android.app.Application

/**
 * Base of the framework's modules: a module is set up once with the application and the name of
 * the app it belongs to.
 */
abstract class BaseModule {
    /**
     * Reading this before initModule throws UninitializedPropertyAccessException.
     */
    lateinit var application: Application
        private set

    var moduleName: String = ""
        private set

    /**
     * Overrides must call super, or application stays unset.
     */
    open fun initModule(application: Application, name: String) {
        this.application = application
        moduleName = name
    }
}
