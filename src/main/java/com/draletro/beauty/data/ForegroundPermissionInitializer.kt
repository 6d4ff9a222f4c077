/*
 * Subscribes ForegroundConsumer to the tracker's foreground-state stream on the main thread, where
 * it starts activities, and keeps the subscription so release can end it.
 */
package com.draletro.beauty.data

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import com.lemon.app.display.AppLifecycleTracker
import com.lemon.faceu.common.core.InitComponent

class ForegroundPermissionInitializer : InitComponent {

    // 监听应用前后台切换，回到前台时检查存储权限
    override fun init() {
        // Disposing first keeps repeated init calls from stacking duplicate subscribers.
        disposable?.dispose()
        disposable = AppLifecycleTracker.foregroundState
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ForegroundConsumer)
    }

    private var disposable: Disposable? = null

    fun release() {
        disposable?.dispose()
    }

    companion object COMPANION {
        @JvmStatic
        val instance: ForegroundPermissionInitializer by lazy { ForegroundPermissionInitializer() }
    }
}
