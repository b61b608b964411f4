/*
 * Countdown for a verification-code button: each tick disables the view and shows the seconds
 * left, and finish restores the label and re-enables it.
 */
package com.velvarel.baimo.common

import android.os.CountDownTimer
import android.widget.TextView
import com.velvarel.baimo.R
import java.lang.ref.WeakReference

class CountDownTimerUtils(textView: TextView, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    /**
     * A weak reference keeps a running timer from holding the view, and updates are skipped once
     * it is gone.
     */
    private val mTextView = WeakReference(textView)
    override fun onFinish() {
        mTextView.get()?.setText(R.string.get_yzm)
        mTextView.get()?.isEnabled = true
    }

    override fun onTick(millisUntilFinished: Long) {
        mTextView.get()?.isEnabled = false
        // Integer division truncates, so 59500 ms shows 59.
        mTextView.get()?.text = "${millisUntilFinished / 1000}秒后重试"
    }
}
