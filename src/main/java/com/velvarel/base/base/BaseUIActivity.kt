/*
 * Adds a reusable loading tip dialog and a two-button confirm dialog to an AppCompatActivity. It
 * keeps one reference to each so they can be hidden later and dismissed in onDestroy.
 */
package com.velvarel.base.base

import androidx.appcompat.app.AppCompatActivity
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog

abstract class BaseUIActivity : AppCompatActivity() {

    private var tipDialog: QMUITipDialog? = null
    private var messageDialog: QMUIDialog? = null
    /**
     * Message of the cached tipDialog, used to decide whether it can be shown again instead of
     * being rebuilt.
     */
    private var tipMsg = ""

    /**
     * Example: showTipDialog("A") builds and shows a dialog; after hideTipDialog,
     * showTipDialog("A") shows that same instance again, and showTipDialog("B") builds a new one.
     * While a dialog is showing, that one is returned whatever msg is.
     */
    fun showTipDialog(msg: String = "请稍等"): QMUITipDialog {
        if (tipDialog?.isShowing == true) {
            return tipDialog!!
        }
        if (tipMsg != msg) {
            tipDialog = QMUITipDialog.Builder(this)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord(msg)
                    .create().apply {
                        setCanceledOnTouchOutside(false)
                        show()
                    }
        } else {
            tipDialog!!.show()
        }
        tipMsg = msg
        return tipDialog!!
    }

    fun hideTipDialog() {
        if (tipDialog != null) {
            if (tipDialog!!.isShowing) {
                tipDialog!!.dismiss()
            }
        }

    }

    /**
     * Builds a new dialog on every call and replaces the stored reference; only the left
     * (positive) action runs the callback, after dismissing.
     */
    fun showChoiseAlertDialog(title: String, msg: String, leftStr: String, rightStr: String, left: () -> Unit) {
        messageDialog = QMUIDialog.MessageDialogBuilder(this)
                .setTitle(title)
                .setMessage(msg)

                .addAction(0, leftStr, QMUIDialogAction.ACTION_PROP_POSITIVE) { dialog, _ ->
                    dialog.dismiss()
                    left()
                }
                .addAction(0, rightStr, QMUIDialogAction.ACTION_PROP_NEGATIVE) { dialog, _ ->
                    dialog.dismiss()

                }

                .create()
        messageDialog!!.setCanceledOnTouchOutside(false)
        messageDialog!!.show()
    }

    fun hindeAlertDialog() {
        if (messageDialog != null) {
            if (messageDialog!!.isShowing) {
                messageDialog!!.dismiss()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps a showing dialog from outliving the destroyed activity's window.
        tipDialog?.dismiss()

        tipDialog = null
        messageDialog?.dismiss()
        messageDialog = null

    }
}
