/*
 * Builds a fixed, centred dialog from the dialog_vip layout and lets callers fill in its title,
 * message and up to three buttons. The layout is inflated once when the object is built, so the
 * setters can run before show(). Each button is shown only when its setter is called. A click
 * first dismisses the dialog and then runs the caller's action.
 */
package com.velvarel.baimo.common

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.velvarel.baimo.R
import com.velvarel.baimo.utils.toPx

/**
 * width goes through toPx before it becomes the window width, and touches outside the dialog do
 * not cancel it.
 */
class VipDialog constructor(context: Context, width: Int = 241) : Dialog(context, R.style.MyDialog) {

    private val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_vip, null, false)

    init {
        setContentView(view)
        setCanceledOnTouchOutside(false)
        initDialog(width)
    }

    fun setTitle(title: String) {
        view.findViewById<TextView>(R.id.title1).text = title
    }

    fun setMsg(msg: String) {
        view.findViewById<TextView>(R.id.msg).text = msg
    }

    fun setTop(bt1: String, top: () -> Unit) {
        view.findViewById<Button>(R.id.button).run {
            visibility = View.VISIBLE
            text = bt1
            setOnClickListener {
                dismiss()
                top()
            }
        }
    }

    fun setCenter(bt2: String, center: () -> Unit) {
        // Looks the button up through the dialog rather than the inflated view; this finds it
        // because setContentView already ran in init.
        findViewById<Button>(R.id.button1).run {
            visibility = View.VISIBLE
            text = bt2
            setOnClickListener {
                dismiss()
                center()
            }
        }
    }

    fun setBottom(price: String, button: () -> Unit) {
        findViewById<Button>(R.id.button2).run {
            visibility = View.VISIBLE
            text = price
            setOnClickListener {
                dismiss()
                button()
            }
        }
    }

    fun setBottom1(button: () -> Unit) {
        findViewById<Button>(R.id.button2).run {
            visibility = View.VISIBLE
            // This is the same button as setBottom but with a fixed label, so whichever of the two
            // runs last sets the label and the click action.
            text = "立即查看"
            setOnClickListener {
                dismiss()
                button()
            }
        }
    }

    private fun initDialog(widthPx: Int) {
        val window = window
        if (window != null) {
            val attributes = window.attributes
            //宽高
            val width = widthPx.toPx(context)
            attributes.width = width
            //居中显示
            attributes.gravity = Gravity.CENTER
            //应用到对话框
            window.attributes = attributes
        }
    }

}
