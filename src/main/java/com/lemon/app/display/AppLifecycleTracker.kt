/*
 * Counts activities through Application lifecycle callbacks and turns the started count into a
 * foreground signal. The first start emits true on foregroundState and bumps foregroundCount, and
 * the last stop emits false. registerLifecycleCallbacks must run before any activity starts,
 * because the counters only move inside the callbacks. currentActivity weakly holds the most
 * recently started activity.
 */
package com.lemon.app.display

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.subjects.BehaviorSubject
import com.tencent.mars.xlog.Log
import java.lang.ref.WeakReference

/**
 * 用于跟踪活动的生命周期. 并提供API接口用于获取当前活动,前台活动数量,判断app是否在前台
 */
object AppLifecycleTracker {
    /**
     * 当前生命体数量
     */
    var createdActivityCount = 0
        private set
    /**
     * 目前已启动的
     */
    var startedActivityCount = 0
        private set
    /**
     * APP进入前台总次数
     */
    var foregroundCount = 0
    private var tag = "applife"
    /**
     * Replays the latest value to new subscribers, and it holds no value until the first activity
     * starts.
     */
    val foregroundState: BehaviorSubject<Boolean> = BehaviorSubject.create<Boolean>()
    var currentActivity = WeakReference<Activity?>(null)
        private set

    private val initiallyBackground = startedActivityCount <= 0

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            createdActivityCount++
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivityStarted(activity: Activity) {
            // Example: A starts (1, emits true), B starts (2), A stops (1), B stops (0, emits
            // false); only the 0 to 1 and 1 to 0 steps emit.
            ++startedActivityCount
            if (startedActivityCount == 1) {
                ++foregroundCount
                foregroundState.onNext(true)
                Log.i(tag, "-----------app进入到前台!")
            }
            // Updated on every start and never cleared on stop, so it can point to an activity
            // that is already in the background; the weak reference still lets that activity be
            // collected.
            currentActivity = WeakReference(activity)

        }

        override fun onActivityDestroyed(activity: Activity) {
            --createdActivityCount
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
        }

        override fun onActivityStopped(activity: Activity) {
            --startedActivityCount
            if (startedActivityCount == 0) {
                foregroundState.onNext(false)
                Log.i(tag, "-----------app进入到后台!")
            }

        }

        override fun onActivityPaused(activity: Activity) {
        }
    }

    private var trackedApplication: Application? = null

    fun registerLifecycleCallbacks(application: Application) {
        // Removing the callbacks first means a second call with the same application does not
        // register them twice and double count.
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        // A new application (a host that starts one after another in one process) has no
        // activities yet.
        if (trackedApplication !== application) {
            trackedApplication = application
            createdActivityCount = 0
            startedActivityCount = 0
            currentActivity = WeakReference(null)
        }
    }
}
