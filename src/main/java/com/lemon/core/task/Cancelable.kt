/*
 * Lets a running task be stopped through one cancel call. create wraps a stop action, and the
 * atomic flag makes concurrent cancels run it just once.
 */
package com.lemon.core.task

import java.util.concurrent.atomic.AtomicBoolean

interface Cancelable {

    fun cancel()

    companion object {
        /**
         * The action runs on the first cancel() only.
         */
        @JvmStatic
        fun create(action: () -> Unit): Cancelable {
            return object : Cancelable {
                private val canceled = AtomicBoolean(false)

                override fun cancel() {
                    if (canceled.compareAndSet(false, true)) action()
                }
            }
        }
    }
}
