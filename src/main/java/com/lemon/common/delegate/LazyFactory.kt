package com.lemon.common.delegate

import java.util.Collections
import java.util.WeakHashMap
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object LazyFactory {

    /**
     * A property delegate that keeps one value per receiver, made by defaultValue on first read.
     * Receivers are held weakly, so values go away with them.
     */
    fun <K, V> create(defaultValue: () -> V): ReadWriteProperty<K, V> {
        return object : ReadWriteProperty<K, V> {
            /**
             * WeakHashMap matches keys by equals and hashCode, so receivers that are equal share
             * one value.
             */
            private val values: MutableMap<K, V> = Collections.synchronizedMap(WeakHashMap())

            override fun getValue(thisRef: K, property: KProperty<*>): V {
                // Locking makes the check and the insert one step, so defaultValue runs once per
                // receiver. A stored null is made again.
                synchronized(values) {
                    return values.getOrPut(thisRef) { defaultValue() }
                }
            }

            override fun setValue(thisRef: K, property: KProperty<*>, value: V) {
                // The synchronized map guards this single put.
                values[thisRef] = value
            }
        }
    }
}
