/*
 * Shows toasts through the application context in Utils.app: a plain long toast, or a custom one
 * built from the toast_view layout, centered and short by default.
 */
package com.callenia.utils.utils

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

import com.callenia.utils.R

fun String.showToast(){
    Toast.makeText(Utils.app, this, Toast.LENGTH_LONG).apply {
        setText(this@showToast)
    }.show()
}
fun String.showToastGravity(gravity : Int = Gravity.CENTER, duration : Int = Toast.LENGTH_SHORT){
    val layoutInflater = Utils.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val inflate = layoutInflater.inflate(R.layout.toast_view, null)
    val toast = Toast(Utils.app)
    val textView = inflate.findViewById<TextView>(R.id.toast_tv)
    textView.setText(this)
    toast.setGravity(gravity, 0, 0)
    toast.view = inflate
    toast.duration = duration
    toast.show()
}

/**
 * Renamed on the JVM because this function and the String.showToast extension would both compile
 * to a static showToast(String).
 */
@JvmName("showToastOf")
fun showToast(msg: String) = msg.showToast()
