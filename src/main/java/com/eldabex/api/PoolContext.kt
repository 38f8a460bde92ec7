/*
 * Holds a target weakly so it can still be collected, and reports it alive only while it exists
 * and, for a Fragment or Activity, is still attached or not finishing.
 */
package com.eldabex.api

import android.app.Activity
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

/**
 * 检查对象是否存在
 */
class PoolContext<out T>(target: T?) {
    private val weakRef = WeakReference(target)
    fun get() = weakRef.get()
    val alive: Boolean
        get() {
            val target = weakRef.get()
            if (target != null) {
                when (target) {
                    is Fragment -> {
                        return target.isAdded && !target.isRemoving
                    }
                    is Activity -> {
                        return !target.isFinishing
                    }
                    else -> return true
                }
            }
            // A null or collected target counts as not alive.
            return false
        }
}

