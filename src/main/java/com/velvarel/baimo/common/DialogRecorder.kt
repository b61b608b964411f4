/*
 * Builds a dialog in code with a label and a horizontal bar, moves the bar as voice levels are
 * reported, then closes the dialog. The calls are meant to run in that order: show, update,
 * dismiss.
 */
package com.velvarel.baimo.common

import android.app.Dialog
import android.content.Context
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.velvarel.baimo.R

/**
 * The overlay shown while a voice introduction records: a label and the voice level from 1 to 8.
 */
class DialogRecorder(private val context: Context) {
    private var dialog: Dialog? = null
    private var level: ProgressBar? = null

    fun showRecordingDialog() {
        // With max 8, level 4 fills half the bar; values above 8 are clamped to a full bar.
        val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 8 }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "录音中" })
            addView(bar)
        }
        level = bar
        dialog = Dialog(context, R.style.MyDialog).apply {
            setContentView(content)
            show()
        }
    }

    fun updateVoiceLevel(voiceLevel: Int) {
        // Does nothing before the first show, because the bar does not exist yet.
        level?.progress = voiceLevel
    }

    fun dismissDialog() {
        dialog?.dismiss()
        // Cleared so that a second dismiss does nothing.
        dialog = null
    }
}
