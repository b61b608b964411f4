/*
 * Collects the first page of a profile form (avatar, nickname, dating city, birthday, profession,
 * dating programs, expected partner type and an optional voice clip) into the shared UpInfo
 * `info`. Each picker or bottom sheet writes both a label on screen and the matching field of
 * info. The confirm button checks the fields in order, then upImg uploads the avatar, upVideo
 * uploads any kept voice clip, and the filled info is handed to NewInfo2Fragment. A press on
 * voice_btn starts AudioManager and a counter thread that advances mTime and posts to MyHandler,
 * which stops the take at 30 seconds. Release or that limit calls finishAudio, which keeps takes
 * longer than 3 seconds; isRecording, isTime and voiceThread are the state the touch listener, the
 * counter thread and the handler share.
 */
package com.velvarel.baimo.view.login

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bigkoo.pickerview.view.TimePickerView
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.TimeUtils
import com.callenia.utils.utils.FileUtil
import com.callenia.utils.utils.asResColor
import com.callenia.utils.utils.asResDrawable
import com.callenia.utils.utils.asResString
import com.callenia.utils.utils.getTxt
import com.callenia.utils.utils.glide
import com.callenia.utils.utils.showToast
import com.google.gson.Gson
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.baimo.basex.BaseFragment
import com.velvarel.baimo.common.AudioManager
import com.velvarel.baimo.common.DialogRecorder
import com.velvarel.baimo.common.MediaPlayerManager
import com.velvarel.baimo.listener_interface.MediaPlayerListener
import com.velvarel.baimo.model.JsonBean
import com.velvarel.baimo.utils.setType
import com.velvarel.baimo.utils.toPx
import com.velvarel.baimo.utils.upFile
import com.velvarel.network.model.TypeModel
import com.velvarel.network.model.UpInfo
import com.velvarel.network.model.WorkTypeModel
import com.velvarel.network.network.DataRetrofit
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.tools.PictureFileUtils
import com.qiniu.android.storage.UploadManager
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.QMUIFloatLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.fragment_new_info1.*
import me.jessyan.autosize.internal.CustomAdapt
import org.json.JSONArray

/**
 * Implements CustomAdapt so AndroidAutoSize scales this screen by the rule given in isBaseOnWidth
 * and getSizeInDp rather than the app default.
 */
class NewInfo1Fragment : BaseFragment(), CustomAdapt {

    /**
     * Frame animation taken from anim_iv's background in initView; every click handler that starts
     * it relies on initView having run first.
     */
    private lateinit var animationDrawable: AnimationDrawable
    /**
     * True once record-audio and both storage permissions are held; each press on voice_btn reads
     * it to choose between recording and asking for permission.
     */
    var canSartAudio = false

    override fun initTop(top: QMUITopBarLayout) {
        top.setBackground(asResDrawable(R.drawable.shape_new_info))
        top.addLeftBackImageButton().setOnClickListener {
            this.popBackStack()
        }
    }

    override fun layoutId(): Int = R.layout.fragment_new_info1

    /**
     * Besides the title, this adds a back button to the `top` view, gives lis_btn a 16 dp corner
     * radius, and takes the animation that plays while a clip is replayed.
     */
    override fun initView() {
        setStartBarWhite()
        top.setBackground(asResDrawable(R.drawable.shape_new_info))
        top.setTitle("完善资料").setTextColor(asResColor(R.color.white))
        top.addLeftBackImageButton().setOnClickListener {
            this.popBackStack()
        }
        lis_btn.setRadiusAndShadow(16.toPx(act), 0, 1f)
        // The cast requires anim_iv's background to be an AnimationDrawable, otherwise it throws
        // here.
        animationDrawable = anim_iv.background as AnimationDrawable
    }

    override fun initData() {
        // Handler() binds to the looper of the thread running initData, so the counter thread's
        // messages are handled there; mHandler is lateinit and must exist before the first
        // recording press starts that thread.
        mHandler = MyHandler(this)
        initPermissions()
    }

    private fun initPermissions() {
        // isGranted is true only when all three permissions are held, so one missing permission
        // sends the next press down the request path.
        canSartAudio = PermissionUtils.isGranted(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }

    override fun initListener() {
        voice_btn.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (canSartAudio) {
                            voice_btn.text = "松开结束录音"
                            // One DialogRecorder is created on the first recording press and
                            // reused for every later press.
                            dialog = dialog ?: DialogRecorder(act)
                            dialog!!.showRecordingDialog()
                            isRecording = true
                            // Recordings go under the external storage root in a folder named
                            // after the package; the lambda shows the delete button only if the
                            // file at currentFilePath exists.
                            AudioManager.prepareAudio(Environment.getExternalStorageDirectory().absolutePath + "/" +
                                    App.app.packageName + "/"
                            ) {
                                AudioManager.currentFilePath?.let { path ->
                                    if (File(path).exists()) {
                                        audio_delete.visibility = View.VISIBLE
                                    } else {
                                        audio_delete.visibility = View.INVISIBLE
                                    }
                                }
                            }
                            // The new thread is stored in voiceThread before it starts, so it sees
                            // itself as the latest, and any older counter thread still asleep
                            // quits when it next checks.
                            Thread(mGetVoiceLevelRunnable).also { voiceThread = it }.start()
                            isTime = true
                        } else {
                            // This press only asks for the permission; its release finishes
                            // nothing.
                            isTime = false
                            startAudio()
                        }
                    }
                    // Only finishes a recording this press started and the 30-second limit has
                    // not already finished. isTime is set back to true on the next press that
                    // records.
                    MotionEvent.ACTION_UP -> if (isTime) finishAudio()
                    // A cancelled gesture discards the take outright: the counter stops, mTime
                    // resets and the delete button is hidden.
                    MotionEvent.ACTION_CANCEL -> {
                        dialog?.dismissDialog()
                        isRecording = false
                        mTime = 0f
                        voice_btn.text = asResString(R.string.publish_voice)
                        AudioManager.cancel()
                        audio_delete.visibility = View.GONE
                        showToast("您取消了录音")
                    }
                }
                // Returning true consumes every event, which is what makes the view keep receiving
                // the release and cancel of the same gesture.
                return true
            }
        })

        // These three views replay the kept clip through MediaPlayerManager, which finishAudio
        // prepared with playSound.
        lis_btn.setOnClickListener {
            animationDrawable.start()
            MediaPlayerManager.start()
        }
        anim_iv.setOnClickListener {
            animationDrawable.start()
            MediaPlayerManager.start()
        }
        voice.setOnClickListener {
            animationDrawable.start()
            MediaPlayerManager.start()
        }
        // Nothing happens when no path is set. Only a successful file delete cancels AudioManager
        // and brings back the record button; a failed delete leaves the clip in place.
        audio_delete.setOnClickListener {
            AudioManager.currentFilePath?.let { path ->
                if (File(path).delete()) {
                    AudioManager.cancel()
                    voice_btn.visibility = View.VISIBLE
                    lis_btn.visibility = View.GONE
                    audio_delete.visibility = View.GONE
                } else {
                    showToast("删除失败")
                    audio_delete.visibility = View.VISIBLE
                }
            }
        }

        head_img.setOnClickListener {
            getHeadImg()
        }
        appointment_address.setOnClickListener {
            choiceCity()
        }
        birthday.setOnClickListener {
            choiceDay()
        }
        work.setOnClickListener {
            choiceWork()
        }
        appointment_theme.setOnClickListener {
            choiceTheme()
        }
        expect_object.setOnClickListener {
            choiceObject()
        }
        // Checks run in order and stop at the first empty field with its own toast. The nickname
        // is copied into info before the later checks, so it stays set even when one of them
        // fails. The other fields were already written into info when they were picked.
        sure.setOnClickListener {
            if (headImg.isEmpty()) {
                showToast("请选择头像")
                return@setOnClickListener
            } else if (nick_name.getTxt().isEmpty()) {
                showToast("昵称不能为空")
                return@setOnClickListener
            }
            info.nickname = nick_name.getTxt()
            if (appointment_address.getTxt().isEmpty()) {
                showToast("约会城市不能为空")
                return@setOnClickListener
            } else if (birthday.getTxt().isEmpty()) {
                showToast("生日不能为空")
                return@setOnClickListener
            } else if (work.getTxt().isEmpty()) {
                showToast("职业不能为空")
                return@setOnClickListener
            } else if (appointment_theme.getTxt().isEmpty()) {
                showToast("约会节目不能为空")
                return@setOnClickListener
            } else if (expect_object.getTxt().isEmpty()) {
                showToast("期望对象不能为空")
                return@setOnClickListener
            }

            // headImg is a local file path; the avatar is uploaded only now, after every check has
            // passed.
            upImg()
        }

    }

    /**
     * Uploads the avatar first and, if a voice path exists, chains into upVideo; the dialog stays
     * up until one of the callbacks hides it.
     */
    private fun upImg() {
        // Not cancelable, so the user cannot leave while an upload callback is still pending.
        showTipDialog("上传中").setCancelable(false)
        // 上传头像
        uploadManager.upFile(disposable, "bmlg_img", headImg, { hash ->
            if (hash != null) {
                // Keeps one review per type: an existing type-1 entry has its url replaced,
                // otherwise one is appended. For example, reviews holding only a type-2 entry get
                // a type-1 entry added, and a second submit replaces that url instead of adding a
                // duplicate.
                if (info.reviews == null) info.reviews = arrayListOf()
                var addNew = true
                info.reviews?.forEach {
                    if (it.type == 1) {
                        it.url = hash
                        addNew = false
                    }
                }
                if (addNew) {
                    val review = UpInfo.Reviews()
                    review.run {
                        type = 1
                        url = hash
                    }
                    info.reviews!!.add(review)
                }
                // 上传头像结束后
                if (AudioManager.currentFilePath.isNullOrEmpty()) {
                    // 未录制语音
                    hideTipDialog()
                    val fragment = NewInfo2Fragment()
                    fragment.info = info
                    startFragment(fragment)
                } else {
                    // 上传语音
                    upVideo()
                }
            } else {
                // A null hash means the avatar upload failed; the user stays on this page and can
                // submit again.
                hideTipDialog()
                showToast("上传异常，请重试")
            }
        })
    }


    /**
     * Uploads the kept voice clip under the "bmlg_video" prefix and merges its hash into reviews
     * as type 2, the same replace-or-append rule upImg uses for type 1.
     */
    private fun upVideo() {
        AudioManager.currentFilePath?.let {
            if (it.contains("http://")) return@let
            uploadManager.upFile(disposable, "bmlg_video", it, { hash ->
                if (hash == null) {
                    showToast("上传失败")
                    hideTipDialog()
                    return@upFile
                }
                if (info.reviews == null) info.reviews = arrayListOf()
                var addNew = true
                info.reviews?.forEach { review ->
                    if (review.type == 2) {
                        review.url = hash
                        addNew = false
                    }
                }
                if (addNew) {
                    val review = UpInfo.Reviews()
                    review.run {
                        type = 2
                        url = hash
                    }
                    info.reviews!!.add(review)
                }
                // 上传语音结束后
                hideTipDialog()
                // 去下个界面
                val fragment = NewInfo2Fragment()
                fragment.info = info
                startFragment(fragment)
            })
        }
    }

    /**
     * Asks for the same three permissions initPermissions checks. The result only updates
     * canSartAudio, so recording starts on the next press after permission is granted.
     */
    @SuppressLint("WrongConstant")
    internal fun startAudio() {
        PermissionUtils.permission(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        ).callback(object : PermissionUtils.SimpleCallback {
            override fun onGranted() {
                canSartAudio = true
            }

            override fun onDenied() {
                canSartAudio = false
                showToast("无法获取权限，请手动开启")
            }
        }).request()
    }

    /**
     * Called both from the release of a recording press and from MyHandler when the 30-second
     * limit is reached.
     */
    internal fun finishAudio() {
        dialog?.dismissDialog()
        isRecording = false
        voice_btn.text = asResString(R.string.publish_voice)
        // mTime grows by 0.1 per 100 ms tick. About 42 ticks (≈4.2) keep the take, while about 25
        // ticks (≈2.5) are under the threshold and the file is cancelled.
        if (mTime > 3) {
            // 3秒以上才保留录音
            MediaPlayerManager.playSound(
                AudioManager.currentFilePath!!,
                MediaPlayerListener(animationDrawable)
            ) {
                // The callback value is divided by 1000 with integer division, so a 4200 ms clip
                // is shown as "4”".
                voice.text = "${it / 1000}”"
            }
            voice_btn.visibility = View.GONE
            lis_btn.visibility = View.VISIBLE
            // The recorder is released only after the file path has been handed to playSound.
            AudioManager.release()
        } else {
            voice_btn.visibility = View.VISIBLE
            lis_btn.visibility = View.GONE
            AudioManager.cancel()
            // 长度没达到设定要求直接删除
            showToast("录音时间太短")
            audio_delete.visibility = View.GONE
        }
        // Reset for every outcome, so the next press counts from zero.
        mTime = 0f
    }

    /**
     * These lists outlive the sheets and are passed into them, so a reopened sheet shows the
     * earlier picks; they hold at most three items because of the cap in createAdapter.
     */
    private val objectProgramSelect = arrayListOf<TypeModel>()
    private val datingProgramSelect = arrayListOf<TypeModel>()

    private var objectSheetTheme: QMUIBottomSheet? = null
    /**
     * The type list is fetched only on the first tap and the built sheet is reused afterwards. A
     * null response leaves objectSheetTheme null, so the next tap fetches again.
     */
    private fun choiceObject() {
        if (objectSheetTheme == null) {
            showTipDialog()
            onResult(DataRetrofit.typeList("expectedType")) {
                hideTipDialog()
                if (it != null) {
                    objectSheetTheme =
                        sheet("还未选择期望对象", it, objectProgramSelect, expect_object, 1)
                    objectSheetTheme!!.show()
                }
            }
        } else {
            objectSheetTheme!!.show()
        }
    }

    private var datingSheetTheme: QMUIBottomSheet? = null
    /**
     * Same fetch-once flow as choiceObject, for the "datingProgram" list; its picks go to
     * datingProgramIds.
     */
    private fun choiceTheme() {
        if (datingSheetTheme == null) {
            showTipDialog()
            onResult(DataRetrofit.typeList("datingProgram")) {
                hideTipDialog()
                if (it != null) {
                    datingSheetTheme =
                        sheet("还未选择约会节目", it, datingProgramSelect, appointment_theme, 2)
                    datingSheetTheme?.show()
                }
            }
        } else {
            datingSheetTheme?.show()
        }
    }

    /**
     * Builds a multi-select sheet. The confirm button writes the selected ids into the info field
     * chosen by type (1 expectedTypeIds, 2 datingProgramIds, 3 skillIds) and a summary label into
     * tv. With nothing selected it shows the toast and stays open.
     */
    private fun sheet(
        toast: String,
        items: List<TypeModel>,
        select: ArrayList<TypeModel>,
        tv: TextView,
        type: Int
    ): QMUIBottomSheet {
        val sheet = QMUIBottomSheet(act)
        sheet.setContentView(R.layout.sheet_choice)
        sheet.contentView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            sheet.dismiss()
        }
        sheet.contentView.findViewById<TextView>(R.id.sure).setOnClickListener {
            if (select.isEmpty()) {
                showToast(toast)
            } else {
                // The ids are joined with a trailing comma that the substring drops. For example,
                // ids 3 and 7 build "3,7," and store "3,7".
                val ids = StringBuffer()
                select.iterator().forEach {
                    ids.append(it.id).append(",")
                }
                when (type) {
                    1 -> {
                        info.expectedTypeIds = ids.substring(0, ids.length - 1)
                    }
                    2 -> {
                        // 约会节目
                        info.datingProgramIds = ids.substring(0, ids.length - 1)
                    }
                    3 -> {
                        // 技能
                        info.skillIds = ids.substring(0, ids.length - 1)
                    }
                }
                // Several picks show the first name followed by "..等"; a single pick shows its
                // name alone.
                if (select.size > 1) {
                    tv.text = select[0].name + "..等"
                } else {
                    tv.text = select[0].name
                }
                sheet.dismiss()
            }
        }
        val floatLayout = sheet.contentView.findViewById<QMUIFloatLayout>(R.id.float_layout)
        // Chips for earlier selections are added when the sheet is built, so the float layout
        // matches select from the start.
        if (select.isNotEmpty()) {
            select.iterator().forEach {
                addItemToFloatLayout(floatLayout, it.name)
            }
        }
        val recyclerView = sheet.contentView.findViewById<RecyclerView>(R.id.recyclerView)
        createAdapter(recyclerView, items, floatLayout, select)
        return sheet
    }

    /**
     * Wires the list of options to the shared select list and the chip layout. Checking adds to
     * both and unchecking removes from both, so the two stay in step.
     */
    private fun createAdapter(
        recyclerView: RecyclerView,
        data: List<TypeModel>,
        floatLayout: QMUIFloatLayout,
        select: ArrayList<TypeModel>
    ) {
        recyclerView.layoutManager = LinearLayoutManager(act)
        val adapter = EditInfoActivity.BottomAdapter(select)
        recyclerView.adapter = adapter
        adapter.setNewData(data)
        adapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.item_name) {
                val box = view as CheckBox
                // isChecked is read as the state after the click, so an unchecked box means the
                // item is being deselected.
                if (!box.isChecked) {
                    // 取消选中时同步移除已选项
                    for (i in 0 until select.size) {
                        // Items are matched by name, and only the first match is removed from
                        // select.
                        if (select[i].name == data[position].name) {
                            select.removeAt(i)
                            break
                        }
                    }
                    removeItemFromFloatLayout(floatLayout, data[position].name)
                    return@setOnItemChildClickListener
                }
                // The cap of three counts the chips in the float layout; a fourth check is undone
                // on the box itself so the list does not show it as selected.
                if (floatLayout.childCount >= 3) {
                    box.isChecked = false
                    showToast("最多添加三个")
                } else {
                    select.add(data[position])
                    addItemToFloatLayout(floatLayout, data[position].name)
                }
            }
        }
    }

    /**
     * Removes every chip whose text equals name. getChildAt can return null once a removal has
     * shortened the layout, and ?.let skips those slots.
     */
    private fun removeItemFromFloatLayout(layout: QMUIFloatLayout, name: String) {
        for (i in 0 until layout.childCount) {
            layout.getChildAt(i)?.let {
                if (((it as TextView).text.toString()) == name)
                    layout.removeView(layout.getChildAt(i))
            }
        }
    }


    /**
     * The same three-chip cap is checked here too, so prefilling from select can never add a
     * fourth chip.
     */
    private fun addItemToFloatLayout(floatLayout: QMUIFloatLayout, name: String) {
        if (floatLayout.childCount >= 3) {
            showToast("最多添加三个")
            return
        }
        val tView = TextView(act)
        val padding = 4.toPx(act)
        tView.setPadding(padding, padding, padding, padding)
        tView.textSize = 13f
        tView.setTextColor(asResColor(R.color.color_8A84E9))
        tView.text = name
        tView.setBackgroundResource(R.drawable.item_shape_bottom)
        // Chips are 26 dp high and as wide as their text, with 4 dp padding on each side.
        val height = QMUIDisplayHelper.dpToPx(26)
        val lp: ViewGroup.LayoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            height
        )
        floatLayout.addView(tView, lp)
    }

    var workPickerView: OptionsPickerView<WorkTypeModel>? = null
    /**
     * The profession picker is built once, from the first non-null response, and reused
     * afterwards.
     */
    private fun choiceWork() {
        if (workPickerView == null) {
            showTipDialog()
            onResult(DataRetrofit.typeList()) {
                hideTipDialog()
                if (it != null) {
                    // Each top-level type's childList becomes its second-level column, in the same
                    // order, so the two selected indices address it[options1].childList[options2].
                    val list = mutableListOf<List<WorkTypeModel>>()
                    it.forEach { type ->
                        list.add(type.childList)
                    }
                    // Built for each response, so the listener reads the list the picker shows.
                    workPickerView = setType(
                        OptionsPickerBuilder(act, object : OnOptionsSelectListener {
                            override fun onOptionsSelect(
                                options1: Int,
                                options2: Int,
                                options3: Int,
                                v: View?
                            ) {
                                // Only the second-level id is stored, as a string, and its name is
                                // shown.
                                info.professionIds = it[options1].childList[options2].id.toString()
                                work.text = it[options1].childList[options2].name
                            }
                        }), "选择职业"
                    ).setLabels(
                        "",
                        "",
                        ""
                    ).build()
                    workPickerView!!.setPicker(it, list.toList())
                    workPickerView!!.show()
                }
            }
        } else {
            workPickerView!!.show()
        }

    }

    // 生日
    private var pvTime: TimePickerView? = null
    /**
     * A new picker is built on every call. The boolean array shows only year, month and day, so
     * the time fields are never shown.
     */
    private fun choiceDay() {
        pvTime = setType(
            TimePickerBuilder(act, OnTimeSelectListener { date, v ->
                if (date.time >= System.currentTimeMillis() - 24 * 60 * 60 * 1000) {
                    showToast("生日不能必须小于当前时间")
                    return@OnTimeSelectListener
                }
                birthday.text = TimeUtils.date2String(date, "yyyy-MM-dd")
                // Stored as epoch milliseconds, while the label uses yyyy-MM-dd.
                info.birthday = date.time
            }).setType(booleanArrayOf(true, true, true, false, false, false))
        ).setLabel("年", "月", "日", "时", "分", "秒")
            .isCenterLabel(false)
            .isDialog(false)
            .build()

        pvTime?.show()
    }

    /**
     * options1Items holds the provinces and options2Items holds one list of city names per
     * province, in the same order, as the picker's two columns.
     */
    var options1Items: List<JsonBean> = arrayListOf()
    val options2Items: ArrayList<ArrayList<String>> = arrayListOf()
    var cityPicker: OptionsPickerView<Any>? = null
    private fun choiceCity() {
        if (cityPicker == null) {
            // The asset is read when the Observable is created on this thread; the parsing in map
            // runs on the io scheduler.
            val observable = Observable.just(FileUtil.assetsToString("province.json"))
                .map {
                    val data = arrayListOf<JsonBean>()
                    try {
                        val arr = JSONArray(it)
                        for (i in 0 until arr.length()) {
                            // Each object is parsed on its own. A parse failure ends the loop and
                            // keeps the provinces parsed before it.
                            data.add(Gson().fromJson(arr.optJSONObject(i).toString(), JsonBean::class.java))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace() // 解析异常
                    }
                    // Both lists are filled on the background thread and read in onResult only
                    // after the main-thread emission.
                    this.options1Items = data
                    options1Items.forEach {
                        val cityList: ArrayList<String> = arrayListOf() //该省的城市列表（第二级）
                        // 省份所有的城市列表
                        val value: ArrayList<ArrayList<Any>> = arrayListOf()
                        for (i in 0 until it.cityList.size) {//遍历该省份的所有城市
                            cityList.add(it.cityList[i].name) //添加城市
                            val cityAreaList: ArrayList<Any> = ArrayList() //该城市的所有地区列表
                            cityAreaList.addAll(it.cityList[i].area)
                            value.add(cityAreaList) //添加该省所有地区数据
                        }
                        options2Items.add(cityList)
                    }
                    ""
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
            onResult(observable) {
                // The elvis keeps a picker that already exists instead of building a second one.
                cityPicker = cityPicker ?: setType(
                    OptionsPickerBuilder(act, object : OnOptionsSelectListener {
                        override fun onOptionsSelect(
                            options1: Int,
                            options2: Int,
                            options3: Int,
                            v: View?
                        ) {
                            // The two indices pick a province and then a city within it; only the
                            // city name is shown and stored.
                            appointment_address.text = options1Items[options1].cityList[options2].name
                            info.datingCity = options1Items[options1].cityList[options2].name
                        }
                    }), "选择城市"
                ).setLabels(
                    "",
                    "",
                    ""
                ).build()
                cityPicker!!.setPicker(options1Items, options2Items.toList())
                cityPicker!!.show()
            }
        } else {
            cityPicker!!.show()
        }
    }

    /**
     * Avatar source sheet, built on the first tap and reused.
     */
    private var sheet: QMUIBottomSheet? = null
    private lateinit var mHandler: MyHandler
    /**
     * Local path of the chosen avatar after compression; empty until a pick returns, which is what
     * the confirm check tests.
     */
    private var headImg = ""
    @SuppressLint("WrongConstant")
    private fun getHeadImg() {
        // The sheet's views and listeners are set up only when sheet is still null.
        sheet ?: run {
            sheet = QMUIBottomSheet(act)
            sheet?.setContentView(R.layout.sheet_choise)
            sheet?.contentView?.findViewById<TextView>(R.id.picture)?.setOnClickListener {
                sheet?.dismiss()
                PermissionUtils.permission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                ).callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        // Single image, cropped 1:1 and compressed. Images under 100 KB are left
                        // uncompressed. The request code PictureConfig.CHOOSE_REQUEST must match onActivityResult.
                        PictureSelector.create(this@NewInfo1Fragment)
                            .openGallery(PictureMimeType.ofImage())
                            .theme(R.style.picture_style)
                            .maxSelectNum(1)// 最大图片选择数量
                            .minSelectNum(1)// 最小选择数量 int
                            .glideOverride(480, 800)// int glide 加载宽高，越小图片列表越流畅，但会影响列表图片浏览的清晰度 int
                            .imageSpanCount(4).selectionMode(PictureConfig.SINGLE)
                            .previewImage(false).isCamera(false)// 是否显示拍照按钮 true or false
                            .imageFormat(PictureMimeType.PNG)// 拍照保存图片格式后缀,默认jpeg
                            .isZoomAnim(true)// 图片列表点击 缩放效果 默认true ture or false
                            .enableCrop(true)// 是否裁剪 true or false
                            .compress(true)// 是否压缩 true or false
                            .freeStyleCropEnabled(true)
                            .circleDimmedLayer(false)// 是否圆形裁剪 true or false
                            .showCropFrame(true)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
                            .showCropGrid(true)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
                            .withAspectRatio(1, 1)// int 裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                            .minimumCompressSize(100)// 小于100kb的图片不压缩
                            .synOrAsy(true) //同步true或异步false 压缩 默认同步
                            .rotateEnabled(false) // 裁剪是否可旋转图片 true or false
                            .scaleEnabled(true)// 裁剪是否可放大缩小图片 true or false
                            .isDragFrame(false)// 是否可拖动裁剪框(固定)
                            .forResult(PictureConfig.CHOOSE_REQUEST)
                    }

                    override fun onDenied() {
                        showToast("无法获取权限，请手动开启")
                    }
                }).request()

            }
            sheet?.contentView?.findViewById<TextView>(R.id.photo)?.setOnClickListener {
                sheet?.dismiss()
                PermissionUtils.permission(
                    Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                ).callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        PictureSelector.create(this@NewInfo1Fragment)
                            .openCamera(PictureMimeType.ofImage())
                            .enableCrop(true)// 是否裁剪 true or false
                            .compress(true)// 是否压缩 true or false
                            .circleDimmedLayer(false)// 是否圆形裁剪 true or false
                            .showCropFrame(true)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
                            .showCropGrid(true)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
                            .withAspectRatio(1, 1)// int 裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                            .freeStyleCropEnabled(true)// 裁剪框是否可拖拽 true or false
                            .minimumCompressSize(100)// 小于100kb的图片不压缩
                            .rotateEnabled(false) // 裁剪是否可旋转图片 true or false
                            .synOrAsy(true) //同步true或异步false 压缩 默认同步
                            .scaleEnabled(true)// 裁剪是否可放大缩小图片 true or false
                            .isDragFrame(false)// 是否可拖动裁剪框(固定)
                            .forResult(PictureConfig.CHOOSE_REQUEST)
                    }

                    override fun onDenied() {
                        showToast("无法获取权限，请手动开启")
                    }
                }).request()
            }
            sheet?.contentView?.findViewById<TextView>(R.id.cancel)?.setOnClickListener {
                sheet?.dismiss()
            }
        }
        sheet?.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result code, such as a cancelled pick, leaves headImg and the shown image
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Both the gallery and the camera use PictureConfig.CHOOSE_REQUEST. Because only one image can be chosen,
                // the first result is the one taken. compressPath is used because compression is
                // always on.
                PictureConfig.CHOOSE_REQUEST -> { // 图片选择结果回调
                    val selectList = PictureSelector.obtainMultipleResult(data)
                    head_img.glide(selectList[0].compressPath)
                    headImg = selectList[0].compressPath
                }
            }
        }
    }

    /**
     * Codes MyHandler switches on in handleMessage, which reads them through apply on the
     * fragment.
     */
    private val MSG_VOICE_CHANGED = 0x111
    private val MSG_AUDIO_PREPARED = 0x110
    private val MSG_DIALOG_CANCEL = 0x112
    /**
     * Qiniu UploadManager built from the app config; upFile uses it for both the avatar and the
     * voice upload.
     */
    private val uploadManager = UploadManager(App.app.config)
    /**
     * Roughly the elapsed seconds of the current take, advanced only by the counter thread.
     */
    var mTime = 0f  // 录音时间
    var dialog: DialogRecorder? = null
    /**
     * Written on the main thread and read by the counter thread's loop; setting it false stops
     * that loop at its next check.
     */
    var isRecording = false
    /**
     * The form state this page fills in; it is passed as the same object to NewInfo2Fragment.
     */
    val info = UpInfo()

    /**
     * 获得声音等级
     */
    val mGetVoiceLevelRunnable = Runnable {
        // Runs on its own thread while isRecording is true and it is the thread of the latest
        // press. Each 100 ms tick adds 0.1 to mTime, so mTime is roughly the elapsed seconds: 25
        // ticks give 2.5. Every tick posts MSG_VOICE_CHANGED so the level meter and the 30-second
        // limit are handled on the handler's thread.
        while (isRecording && voiceThread === Thread.currentThread()) {
            try {
                Thread.sleep(100)
                // A take that ended, or was replaced, while this thread slept counts no more.
                if (!isRecording || voiceThread !== Thread.currentThread()) break
                // mTime is written here on the counter thread and read and reset on the handler's
                // thread.
                mTime += 0.1f
                mHandler.sendEmptyMessage(MSG_VOICE_CHANGED)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Tells the release of a press whether it still has to call finishAudio; the handler sets it
     * false once the limit has already finished the take.
     */
    var isTime = true
    /** The counter thread of the latest press; an older one still asleep stops when it wakes. */
    @Volatile
    var voiceThread: Thread? = null

    /**
     * A nested class holding the fragment through a WeakReference, so a pending message does not
     * keep the fragment alive; once it has been collected, messages are ignored.
     */
    class MyHandler(activity: NewInfo1Fragment) : Handler() {
        var mActivityReference: WeakReference<NewInfo1Fragment> =
            WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val activity: NewInfo1Fragment? = mActivityReference.get()
            activity?.apply {
                when (msg.what) {
                    MSG_AUDIO_PREPARED -> {
                        //dialog在View中间显示
                        dialog?.showRecordingDialog()
                    }
                    MSG_VOICE_CHANGED -> {
                        //音频改变
                        dialog?.updateVoiceLevel(AudioManager.getVoiceLevel())
                        // The 30-second limit is checked on each tick, and isTime is cleared
                        // before finishAudio so the later release does not finish the take a
                        // second time.
                        if (mTime >= 30) {
                            isTime = false
                            showToast("最多录制30秒")
                            finishAudio()
                        }
                    }
                    MSG_DIALOG_CANCEL -> {
                        dialog?.dismissDialog()
                    }
                }
            }

        }
    }

    /**
     * For AndroidAutoSize, false means this screen is scaled by height, with 825 dp as the design
     * height.
     */
    override fun isBaseOnWidth(): Boolean = false

    override fun getSizeInDp() = 825f


    /**
     * Clears PictureSelector's cache files, stops any counter thread still running, drops pending
     * handler messages so finishAudio cannot run after destroy, and releases the player.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 清除缓存
        PictureFileUtils.deleteAllCacheDirFile(act)
        // 释放资源: a recording still under way stops its counter thread
        isRecording = false
        mHandler.removeCallbacksAndMessages(null)
        MediaPlayerManager.release()
    }

    override fun lazyLoad() {
    }


    override fun needTop(): Boolean = false
}
