/*
 * Builds a centred dialog from the dialog_vip1 layout through chained setters that each return the
 * same dialog. The layout is inflated when the object is built, but it is attached to the window,
 * sized and wired to its close button only in onCreate, which Dialog runs on the first show(). The
 * setters only change views of the inflated layout, so they can be called before show(). Optional
 * parts stay as the layout declares them until their setter makes them visible. A click on a
 * button dismisses the dialog before running the caller's action.
 */
package com.velvarel.baimo.common

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.callenia.utils.utils.glide
import com.velvarel.baimo.R
import com.velvarel.baimo.utils.toPx
import com.qmuiteam.qmui.layout.QMUILinearLayout
import com.qmuiteam.qmui.util.QMUIDisplayHelper

class VipDialog1 constructor(context: Context, private val width: Int = 280) : Dialog(context, R.style.MyDialog) {

    private val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_vip1, null, false)

    fun setTopBg(@DrawableRes drawableId: Int): VipDialog1 {
        view.findViewById<ImageView>(R.id.bg_iv).glide(drawableId)
        return this
    }

    fun setTop(bt1: String, top: () -> Unit): VipDialog1 {
        view.findViewById<Button>(R.id.top_bt).run {
            visibility = View.VISIBLE
            text = bt1
            setOnClickListener {
                dismiss()
                top()
            }
        }
        return this
    }

    fun setContent(txt: String): VipDialog1 {
        // An empty string leaves the content text as the layout declares it.
        if (txt.isEmpty()) {
            return this
        }
        view.findViewById<TextView>(R.id.no_more_tv).run {
            visibility = View.VISIBLE
            text = txt
        }
        return this
    }

    fun setBottomText(txt: String): VipDialog1 {
        // Shows the whole bottom row, not only its text view.
        view.findViewById<View>(R.id.bottom_lin).visibility = View.VISIBLE

        view.findViewById<TextView>(R.id.bottom_lin_tv).text = txt
        return this
    }

    fun setTopText(txt: String): VipDialog1 {
        view.findViewById<View>(R.id.title_tv).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.title_tv).text = txt
        return this
    }


    fun setBottom(txt: String, button: () -> Unit): VipDialog1 {
        view.findViewById<Button>(R.id.bottom_bt).run {
            visibility = View.VISIBLE
            text = txt
            setOnClickListener {
                dismiss()
                button()
            }
        }

        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(view)
        initDialog(width)
        setCanceledOnTouchOutside(false)
        view.findViewById<View>(R.id.close).setOnClickListener { dismiss() }
        view.findViewById<QMUILinearLayout>(R.id.bottom_lin).run {
            // Gives the bottom row a 10 dp corner radius with no shadow elevation and a shadow
            // alpha of 1.
            setRadiusAndShadow(QMUIDisplayHelper.dp2px(this@VipDialog1.context, 10), 0, 1.0f)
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
