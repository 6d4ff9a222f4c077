package com.draletro.beauty.style

import com.lemon.faceu.common.config.UrlConfig
import com.lemon.faceu.common.core.AppContext
import com.lemon.faceu.common.storage.UpdateData
import com.lemon.faceu.sdk.utils.Logger

/**
 * Starts the effect modules at app start: registers the default look's strength type, checks the
 * effect and filter catalogues for updates (when due) and makes sure the default look is stored and
 * downloaded. Runs once per application core.
 */
class ModuleHub private constructor() {

    companion object COMPANION {
        private const val TAG = "ModuleHub"

        /**
         * lazy is synchronized by default, so only one hub is ever made.
         */
        val instance: ModuleHub by lazy { ModuleHub() }
    }

    /** The core this hub was started for: the executors hold its stores, so a new core starts it again. */
    @Volatile
    private var initializedFor: AppContext? = null

    /**
     * Reading either executor before init() throws UninitializedPropertyAccessException.
     */
    lateinit var effectUpdateExecutor: EffectUpdateExecutor
        private set
    lateinit var filterUpdateExecutor: FilterUpdateExecutor
        private set

    @Synchronized
    fun init() {
        // Compared by identity: the same core returns at once, while a new core gets fresh
        // executors and the whole start again.
        if (initializedFor === AppContext.getInstance()) {
            return
        }
        initializedFor = AppContext.getInstance()
        effectUpdateExecutor = EffectUpdateExecutor()
        filterUpdateExecutor = FilterUpdateExecutor()
        StyleManager.registerDefaultStyleType()

        // Listeners go on before updateIfDue, so this run's result is logged.
        effectUpdateExecutor.setUpdateListener(LogListener("effect"))
        filterUpdateExecutor.setUpdateListener(LogListener("filter"))
        effectUpdateExecutor.updateIfDue()
        // The effect catalogue is always checked when due; the filter catalogue only while filter
        // updates are enabled.
        if (FilterUpdateExecutor.isFilterUpdateEnabled()) {
            filterUpdateExecutor.updateIfDue()
        }

        StyleManager.prepareDefaultStyle(UrlConfig.effectResourcePrefix)
    }

    private class LogListener(private val name: String) : BaseUpdateExecutor.UpdateListener {
        override fun onSuccess(data: UpdateData?) {
            // Null data or null lists log as 0.
            Logger.i(TAG, "%s catalogue updated: %d groups, %d effects", name,
                data?.groups?.size ?: 0, data?.effects?.size ?: 0)
        }

        override fun onError(error: Int) {
            Logger.e(TAG, "%s catalogue update failed: %d", name, error)
        }
    }
}
