/*
 * Registers the application with AppHolder and then LtuiModule, both under the name "beauty".
 */
package com.lemon.faceu.beauty

import android.app.Application
import com.lemon.app.AppHolder
import com.lemon.ltui.LtuiModule

object BeautyInitializer {

    @JvmStatic
    fun initBeauty(context: Application) {
        AppHolder.initApp(context, "beauty")
        LtuiModule.initModule(context, "beauty")
    }
}
