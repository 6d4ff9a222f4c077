package com.draletro.beauty.data

import c.a.a.b.a_2
import com.lemon.app.display.AppLifecycleTracker
import com.lemon.faceu.common.core.InitComponent

class ForegroundPermissionInitializer : InitComponent {

    // 监听应用前后台切换，回到前台时检查存储权限
    override fun init() {
        // Only the consumer below is subscribed here; release does nothing, so the subscription is
        // never disposed from this class.
        AppLifecycleTracker.foregroundState
                .a(a_2.acU())
                .c(ForegroundConsumer)
    }


    fun release() {
    }

    companion object {
        fun create(): ForegroundPermissionInitializer {
            return ForegroundPermissionInitializer()
        }
    }
}
