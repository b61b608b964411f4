/*
 * Builds the square screen: embeds an InSquareFragment in the fl container and sets up the top bar
 * with a title and a publish button that opens PushDynamicActivity. All setup happens in initView,
 * and lazyLoad does nothing.
 */
package com.velvarel.baimo.view.main.fragment

import com.callenia.utils.utils.asResColor
import com.callenia.utils.utils.asResDrawable
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseFragment
import com.velvarel.baimo.view.InSquareFragment
import com.velvarel.baimo.view.dynamic.PushDynamicActivity
import com.qmuiteam.qmui.widget.popup.QMUIListPopup
import kotlinx.android.synthetic.main.fragment_square.*

class SquareFragment : BaseFragment() {
    companion object {
        fun newInstance(): SquareFragment {
            return SquareFragment()
        }
    }

    // Holds the embedded child, whether it was found or newly created.
    var instance: InSquareFragment? = null
    var mListPopup: QMUIListPopup? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_square
    }

    override fun lazyLoad() {
    }

    override fun initView() {
        super.initView()
        // The child fragment is added into the fl container and owns the square content; one the
        // child manager kept (view rebuilt, activity recreated) is reused rather than stacked.
        instance = childFragmentManager.findFragmentById(R.id.fl) as? InSquareFragment
            ?: InSquareFragment.newInstance(null).also {
                // commit only schedules the add, so the child is attached asynchronously rather
                // than before this method returns.
                childFragmentManager.beginTransaction()
                    .add(R.id.fl, it)
                    .commit()
            }
        top.setTitle(R.string.square)
        val button = top.addRightTextButton("发布", R.id.rightButton)
        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.square_release_icon.asResDrawable(), null, null, null)
        // Gap between the icon and the text, in pixels.
        button.compoundDrawablePadding = 15
        button.textSize = 13f
        button.setTextColor(R.color.color_8B87EB.asResColor())
        // Tapping the button opens the publish screen.
        button.setOnClickListener {
            startActivity(PushDynamicActivity::class.java)
        }
    }
}
