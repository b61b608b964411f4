/*
 * Property delegate that holds its value only through a WeakReference, so reads return null once
 * the object is garbage collected.
 */
package com.velvarel.baimo.utils

import java.lang.ref.WeakReference

import kotlin.reflect.KProperty

class Weak<T>(initializer: () -> T?) {

    /**
     * The initializer runs once, at construction.
     */
    private var weakReference: WeakReference<T?> = WeakReference(initializer())

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        return weakReference.get()
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        weakReference = WeakReference(value)
    }
}
