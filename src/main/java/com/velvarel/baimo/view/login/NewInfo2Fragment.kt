/*
 * Collects the last profile fields of a sign-up flow (QQ and WeChat accounts, height, weight,
 * skills and a self-introduction) into the shared `info` object, then submits it. Pickers and a
 * skill bottom sheet are built on first use and cached in fields, so later taps reopen the same
 * instance. The register button validates the inputs and calls `upOther`, which chains three
 * requests, caches their results and opens `MainActivity`. The skill sheet, its adapter and the
 * chip row all mutate the same `skillProgramSelect` list, which keeps the choices between openings
 * and caps them at three.
 */
package com.velvarel.baimo.view.login

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.view.OptionsPickerView
import com.callenia.utils.utils.ActivityManager
import com.callenia.utils.utils.SPUtil
import com.callenia.utils.utils.asResColor
import com.callenia.utils.utils.getTxt
import com.callenia.utils.utils.gson
import com.callenia.utils.utils.logE
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.R
import com.velvarel.baimo.basex.BaseFragment
import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.model.IntroduceModel
import com.velvarel.baimo.utils.setType
import com.velvarel.baimo.utils.toPx
import com.velvarel.baimo.view.main.MainActivity
import com.velvarel.network.model.TypeModel
import com.velvarel.network.model.UpInfo
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.QMUIFloatLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import kotlinx.android.synthetic.main.activity_new_info2.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NewInfo2Fragment : BaseFragment() {
    /**
     * Skills ticked in the sheet. It outlives each sheet opening, so earlier picks reappear as
     * checked chips.
     */
    private val skillProgramSelect = ArrayList<TypeModel>()
    private val weightList = ArrayList<String>()
    private val heightList = ArrayList<String>()
    private var weightPickerView: OptionsPickerView<String>? = null
    private var heightPickerView: OptionsPickerView<String>? = null
    private var skillSheetTheme: QMUIBottomSheet? = null
    /**
     * Must be set before the register tap passes validation, because `upOther` dereferences it
     * with `!!`. While it is null, every `info?.` update here is silently skipped.
     */
    var info: UpInfo? = null

    override fun layoutId(): Int {
        return R.layout.activity_new_info2
    }

    override fun initView() {
        top.setTitle("完善资料")
        // Alpha 0 makes the bar's background fully transparent.
        top.setBackgroundAlpha(0)
        top.addLeftBackImageButton().setOnClickListener { popBackStack() }
    }

    override fun initData() {
    }

    override fun initListener() {
        herself.setOnClickListener {
            startActivity(Intent(act, IntroduceActivity::class.java))
        }
        height.setOnClickListener { choiceHeight() }
        weight.setOnClickListener { choiceWeight() }
        register.setOnClickListener {
            if (qq.getTxt().isEmpty()) {
                showToast("QQ不能为空")
                return@setOnClickListener
            }
            if (wx.getTxt().isEmpty()) {
                showToast("微信不能为空")
                return@setOnClickListener
            }
            // The account list is rebuilt from scratch once both account fields are filled, even
            // if a later check fails. Clearing it first stops repeated taps from adding duplicate
            // entries.
            info?.thirdPartyAccounts = info?.thirdPartyAccounts ?: ArrayList()
            info?.thirdPartyAccounts?.clear()
            info?.thirdPartyAccounts?.add(UpInfo.ThirdPartyAccounts().apply {
                // Type 1 tags the QQ account and type 2 tags the WeChat account.
                type = 1
                account = qq.getTxt()
            })
            info?.thirdPartyAccounts?.add(UpInfo.ThirdPartyAccounts().apply {
                type = 2
                account = wx.getTxt()
            })
            if (height.getTxt().isEmpty()) {
                showToast("身高不能为空")
                return@setOnClickListener
            }
            if (weight.getTxt().isEmpty()) {
                showToast("体重不能为空")
                return@setOnClickListener
            }
            if (skill.getTxt().isEmpty()) {
                showToast("技能不能为空")
                return@setOnClickListener
            }
            upOther()
        }
        skill.setOnClickListener {
            getSkills()
        }
    }

    /**
     * The skill list is fetched only until a sheet exists. If the result is null, no sheet is
     * stored and the next tap fetches again.
     */
    private fun getSkills() {
        if (skillSheetTheme == null) {
            showTipDialog()
            DataRetrofit.typeList("skill").onResult {
                // The loading dialog is hidden before the null check, so it also closes when
                // nothing is returned.
                hideTipDialog()
                it?.let { list ->
                    skillSheetTheme = sheet(
                        "还未选择技能",
                        list, skillProgramSelect, skill,3
                    )
                    skillSheetTheme?.show()
                }
            }
        } else {
            skillSheetTheme?.show()
        }
    }

    /**
     * Each request starts only after the previous one emits. The `commonInfo` result goes into
     * `Cache.commonInfoVo`, and the `simpleInfo` result becomes `Cache.userInfo` before
     * navigation.
     */
    private fun upOther() {
        info.logE()
        showTipDialog()
        // Serialises the whole `info` object as the JSON request body.
        val body = RequestBody.create(MediaType.parse("application/json"), info!!.gson())
        DataRetrofit.initInfo(body).flatMap {
            DataRetrofit.commonInfo()
        }.flatMap {
            Cache.commonInfoVo = it
            DataRetrofit.simpleInfo()
        }.onResult {
            hideTipDialog()
            it?.let { info ->
                Cache.userInfo = info
                showToast("注册成功")
                // Stores status 3 before `MainActivity` starts.
                SPUtil.put("status", 3)
                startActivity(Intent(act, MainActivity::class.java))
                // Called only after `MainActivity` has been launched.
                ActivityManager.clearAll()
            }
        }
    }


    /**
     * The values 35 to 100 give 66 entries. Selection index 15 is the value "50", so the picker
     * opens at 50 kg.
     */
    private fun choiceWeight() {
        if (weightList.isEmpty()) {
            for (i in 35..100) {
                weightList.add(i.toString())
            }
        }
        // The picker is built only once, but `setPicker` runs again on every call with the same
        // list.
        weightPickerView = weightPickerView ?: setType(
            OptionsPickerBuilder(act) { options1: Int, _: Int, _: Int, _: View? ->
                info?.weight = weightList[options1]
                // `info` keeps the bare number, while the label shows it with the unit.
                weight.text = "${weightList[options1]}kg"
            }, "选择体重"
        ).setSelectOptions(15).setLabels("kg", "", "").build()
        weightPickerView!!.setPicker(weightList)
        weightPickerView!!.show()
    }

    /**
     * The values 120 to 240 give 121 entries. Index 50 is the value "170", which is the initial
     * selection.
     */
    private fun choiceHeight() {
        if (heightList.isEmpty()) {
            for (i in 120..240) {
                heightList.add(i.toString())
            }
        }
        heightPickerView = heightPickerView ?: setType(
            OptionsPickerBuilder(act) { options1: Int, _: Int, _: Int, _: View? ->
                info?.height = heightList[options1]
                height.text = "${heightList[options1]}cm"
            }, "选择身高"
        ).setSelectOptions(50).setLabels("cm", "", "").build()
        heightPickerView!!.setPicker(heightList)
        heightPickerView!!.show()
    }

    override fun initTop(top: QMUITopBarLayout) {
    }

    override fun needTop(): Boolean {
        return false
    }

    override fun lazyLoad() {
    }

    override fun registerEvent(): Boolean {
        return true
    }

    /**
     * Receives `IntroduceModel` events on the main thread, copying the text into
     * `info.presentation` and onto the label.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun herself(introduce: IntroduceModel) {
        info?.presentation = introduce.introduce
        herself.text = introduce.introduce
    }


    /**
     * `type` decides which id field of `info` the confirm button fills.
     */
    private fun sheet(
        toast: String,
        data: List<TypeModel>,
        select: ArrayList<TypeModel>,
        tv: TextView,
        type: Int
    ): QMUIBottomSheet {
        val sheet = QMUIBottomSheet(act)
        sheet.setContentView(R.layout.sheet_choice)
        sheet.contentView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            sheet.dismiss()
        }
        sheet.contentView.findViewById<TextView>(R.id.add).setOnClickListener {
            // An empty selection shows the `toast` text and keeps the sheet open.
            if (select.isEmpty()) {
                showToast(toast)
            } else {
                // Builds a comma-separated id string and then drops the trailing comma. For ids 4
                // and 9, "4,9," becomes "4,9". The string has at least one character because
                // `select` is non-empty here.
                var ids = ""
                for (typeModel in select) {
                    ids += "${typeModel.id},"
                }
                // type: 1 expected types, 2 dating programs, 3 skills
                when (type) {
                    1 -> info?.expectedTypeIds = ids.subSequence(0, ids.length - 1).toString()
                    2 -> info?.datingProgramIds = ids.subSequence(0, ids.length - 1).toString()
                    3 -> info?.skillIds = ids.subSequence(0, ids.length - 1).toString()
                }

                // With several picks, the label shows the first name followed by a suffix. With a
                // single pick, it shows that name alone.
                if (select.size > 1) {
                    tv.text = "${select[0].name}..等"
                } else {
                    tv.text = select[0].name
                }
                sheet.dismiss()
            }
        }
        val floatLayout = sheet.contentView.findViewById<QMUIFloatLayout>(R.id.al)

        // Puts a chip in the float layout for each item already selected, so the chips match
        // `select` when the sheet is built.
        if (select.isNotEmpty()) {
            for (typeModel in select) {
                addItemToFloatLayout(floatLayout, typeModel.name)
            }
        }
        createAdapter(
            sheet.contentView.findViewById(R.id.tv),
            data,
            floatLayout,
            select
        )
        return sheet
    }

    private fun createAdapter(
        recyclerView: RecyclerView,
        data: List<TypeModel>,
        floatLayout: QMUIFloatLayout,
        select: ArrayList<TypeModel>
    ) {
        // `select` is handed to the adapter as well as being mutated in the click handler below.
        recyclerView.layoutManager = LinearLayoutManager(act)
        val adapter = EditInfoActivity.BottomAdapter(select)
        recyclerView.adapter = adapter
        adapter.setNewData(data)
        adapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.item_name) {
                val isChecked = (view as CheckBox).isChecked
                // On uncheck, only the first entry with a matching name is removed, and its chip
                // is removed by name.
                if (!isChecked) {
                    for (i in 0 until select.size) {
                        if (select[i].name == data[position].name) {
                            select.removeAt(i)
                            break
                        }
                    }
                    removeItemFromFloatLayout(floatLayout, data[position].name)
                } else {
                    // The chip count enforces the three-item cap. On overflow, the checkbox is
                    // reverted so its state matches `select`.
                    if (floatLayout.childCount >= 3) {
                        view.isChecked = false
                        showToast("最多添加三个")
                    } else {
                        select.add(data[position])
                        addItemToFloatLayout(
                            floatLayout, data[position].name
                        )
                    }
                }
            }

        }
    }

    private fun removeItemFromFloatLayout(floatLayout: QMUIFloatLayout, name: String) {
        val childCount = floatLayout.childCount
        // The loop bound is the child count before any removal. `ViewGroup.getChildAt` returns
        // null for indices past the current end, and those are skipped.
        for (i in 0 until childCount) {
            val childAt = floatLayout.getChildAt(i) ?: continue
            if ((childAt as TextView).text.toString() == name) {
                floatLayout.removeView(floatLayout.getChildAt(i))
            }
        }
    }

    private fun addItemToFloatLayout(floatLayout: QMUIFloatLayout, name: String) {
        // Repeats the three-chip cap for callers that add chips directly, such as the prefill in
        // `sheet`.
        if (floatLayout.childCount >= 3) {
            showToast("最多添加三个")
            return
        }
        val textView = TextView(act)
        // Padding is 4 converted to pixels. Height uses `QMUIDisplayHelper` to convert 26 dp.
        val padding = 4.toPx(act)
        textView.setPadding(padding, padding, padding, padding)
        textView.textSize = 13f
        textView.setTextColor(R.color.color_8A84E9.asResColor())
        textView.text = name
        textView.setBackgroundResource(R.drawable.item_shape_bottom)
        val height = QMUIDisplayHelper.dpToPx(26)
        val params = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            height
        )
        floatLayout.addView(textView, params)
    }

}
