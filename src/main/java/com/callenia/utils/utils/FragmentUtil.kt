/*
 * Shows one fragment in container id and hides every other fragment in array, registering the
 * given one first if it is new. Each show, hide or add goes through its own committed transaction,
 * and commit is asynchronous, so the changes apply later on the main thread.
 */
package com.callenia.utils.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class FragmentUtil(
        var id: Int,
        var array: MutableList<Fragment>,
        var fragmentManager: FragmentManager
) {

    fun showFragment(fragment: Fragment) {
        if (!array.contains(fragment)) {
            array.add(fragment)
        }

        if(fragment.isAdded) {
            array.forEach {
                fragmentManager.beginTransaction().run {
                    if(fragment == it) {
                        show(it)
                    } else {
                        hide(it)
                    }
                    commit()
                }
            }
        } else {
            // All other registered fragments are hidden first. The new one is then added, shown, in
            // a later transaction.
            array.minus(fragment).forEach {
                fragmentManager.beginTransaction().run {
                    hide(it)
                    commit()
                }
            }
            fragmentManager.beginTransaction().run {
                // The container id must exist in the host's layout.
                add(id, fragment)
                commit()
            }
        }
    }

}
