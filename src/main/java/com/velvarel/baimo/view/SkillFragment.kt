/*
 * Shows the skills for one id as rounded, coloured labels in a float layout. newInstance puts the
 * id in the arguments, and onCreate reads it back, using an empty string if it is absent. lazyLoad
 * asks DataRetrofit for the list only while isRefresh is true. A non-empty list adds one label per
 * skill, and an empty one shows the loading layout's EmptyCallback.
 */
package com.velvarel.baimo.view

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseFragment
import com.velvarel.baimo.utils.toPx
import com.velvarel.base.layout.EmptyCallback
import com.velvarel.network.model.HomeList
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.widget.QMUIFloatLayout

class SkillFragment : BaseFragment() {
    /**
     * Set to false after the first non-null response, so later lazyLoad calls do not fetch again
     * or add duplicate labels.
     */
    var isRefresh = true
    private var id = ""
    override fun lazyLoad() {
        if (isRefresh)
            getData()
    }

    private fun getData() {
        onResult(DataRetrofit.getSkillList(id)) {
            if (it != null) {
                isRefresh = false
                if (it.isNotEmpty()) skills(it) else {
                    // The empty notice stays; showSuccess below would replace it.
                    loadFragment.showCallback(EmptyCallback::class.java)
                    return@onResult
                }
            }
            // Also reached with a null result. isRefresh then stays true, so a later lazyLoad
            // fetches again.
            loadFragment.showSuccess()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        id = arguments?.getString("id") ?: ""
    }

    fun skills(info: List<HomeList.Skill>) {
        for (skill in info) {
            val skillView =
                LayoutInflater.from(requireView().findViewById<QMUIFloatLayout>(R.id.floatLayout).context)
                    .inflate(R.layout.skill_text, null, false)
            skillView.findViewById<TextView>(R.id.skill_tv).text = skill.name
            val drawable = GradientDrawable()
            drawable.cornerRadius = 15.toPx(act).toFloat()
            // skill.color must be a string that Color.parseColor accepts, such as "#RRGGBB";
            // otherwise it throws.
            drawable.setColor(Color.parseColor(skill.color))

            skillView.background = drawable
            requireView().findViewById<QMUIFloatLayout>(R.id.floatLayout).addView(skillView)
        }
    }

    companion object {
        fun newInstance(id: String?): SkillFragment {
            val skillFragment = SkillFragment()
            val args = Bundle().apply { putString("id", id) }
            skillFragment.arguments = args
            return skillFragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_skill
    }

    override fun isLoadSir(): Boolean {
        return true
    }
}
