/*
 * Keeps a process-wide stack of registered activities and starts new screens from whichever was
 * added last. Callers add and remove activities themselves; each start method builds its intents
 * with topActivity as context and launches through it, so with nothing registered last() throws
 * NoSuchElementException.
 */
package com.callenia.utils.utils

import android.app.Activity
import android.content.Intent
import java.util.Stack

object ActivityManager {

    private val mActivities = Stack<Activity>()
    var canClear: Boolean = true

    fun addActivity(activity: Activity) = mActivities.add(activity)

    fun removeActivity(activity: Activity) = mActivities.remove(activity)

    fun topActivity() = mActivities.last()

    fun startActivity(clazz: Class<*>) {
        topActivity().startActivity(Intent(topActivity(), clazz))
    }

    fun startActivity(clazz: Class<*>, putIntent: (Intent) -> Unit) {
        val intent = Intent(topActivity(), clazz)
        putIntent(intent)
        topActivity().startActivity(intent)
    }

    fun finishToActivity(clazz: Class<*>) {
        val intent = Intent(topActivity(), clazz)
        // Assigning flags replaces any others; an existing instance of clazz in the task is
        // brought up and those above it are finished.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        topActivity().startActivity(intent)
    }

    fun startActivites(array: Array<Class<*>>, putIntent: (Intent, Int) -> Unit) {
        val intents = Array<Intent>(array.size, { index ->
            val intent = Intent(topActivity(), array[index])
            putIntent(intent, index)
            intent
        })

        topActivity().startActivities(intents)
    }

    /**
     * finish every Activity instance in stack
     */
    fun clearAll() {
        mActivities.forEach(Activity::finish)
    }
}
