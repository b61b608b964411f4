/*
 * Opens IntroduceActivity with the current presentation text as its "content" extra, or an empty
 * string when none is set.
 */
package com.velvarel.baimo.view.login

import android.view.View

class OpenIntroduceListener(private val activity: EditInfoActivity): View.OnClickListener {

    override fun onClick(view: View?) {

        activity.startActivity(activity, IntroduceActivity::class.java) {
            it.putExtra("content", activity.info.presentation ?: "")
        }

    }

}
