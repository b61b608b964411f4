/*
 * Collects a user profile (nickname, city, birthday, job, dating programs, expected partner,
 * skills, QQ and WeChat accounts, height, weight, avatar, voice clip and introduction), then
 * uploads it either as a new registration or as an edit, chosen by isRegister. Pickers and bottom
 * sheets write their choices into the shared UpInfo and into the form's TextViews. saveInfo checks
 * those TextViews and starts a chain in which each step starts the next on success: upImg
 * (registration only), then upVideo, then upOther. Voice takes are counted by
 * mGetVoiceLevelRunnable on a worker thread and reported to MyHandler on the main thread, which
 * caps a take at 30 seconds; finishAudio then keeps or drops the take.
 */
package com.velvarel.baimo.view.login

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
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
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.callenia.utils.utils.ActivityManager
import com.callenia.utils.utils.FileUtil
import com.callenia.utils.utils.SPUtil
import com.callenia.utils.utils.asResColor
import com.callenia.utils.utils.asResString
import com.callenia.utils.utils.getTxt
import com.callenia.utils.utils.glide
import com.callenia.utils.utils.gson
import com.callenia.utils.utils.logE
import com.callenia.utils.utils.showToast
import com.google.gson.Gson
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.common.AudioManager
import com.velvarel.baimo.common.DialogRecorder
import com.velvarel.baimo.common.MediaPlayerManager
import com.velvarel.baimo.listener_interface.MediaPlayerListener
import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.model.IntroduceModel
import com.velvarel.baimo.model.JsonBean
import com.velvarel.baimo.utils.setType
import com.velvarel.baimo.utils.toPx
import com.velvarel.baimo.utils.upFile
import com.velvarel.baimo.view.main.MainActivity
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
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_edit_info.*

import okhttp3.MediaType
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray

/**
 * Registers with EventBus in onCreate and unregisters in onDestroy, so intr only gets events while
 * the activity is alive.
 */
class EditInfoActivity : BaseActivity() {
    /**
     * Qiniu upload manager built from the app config; upImg, upVideo and the edit-mode avatar
     * upload in onActivityResult all go through its upFile extension.
     */
    private val uploadManager = UploadManager(App.app.config)
    /**
     * Set first thing in onCreate; the counter runnable and onDestroy both use it, so neither may
     * run before onCreate.
     */
    private lateinit var mHandler: MyHandler
    /**
     * Overwritten from the "isRegister" intent extra in onCreate. It decides whether an avatar is
     * required, whether upImg runs, which endpoint upOther calls and what happens after success.
     */
    var isRegister = true
    /**
     * Local compressed path of the chosen avatar, empty until one is picked; saveInfo insists on
     * it only in register mode.
     */
    var headImg = ""
    /**
     * Seconds recorded in the current take, in 0.1 steps; finishAudio compares it with 3 and then
     * resets it to 0.
     */
    var mTime = 0f
    /**
     * Request body built up across the screen: pickers, intr, upload callbacks and saveInfo write
     * into it, and upOther serializes it with gson.
     */
    val info = UpInfo()
    /**
     * The background of anim_iv, cast in initView; started by the three listen views and handed to
     * MediaPlayerListener for playback.
     */
    lateinit var animationDrawable: AnimationDrawable
    /**
     * Cleared by MyHandler when the 30-second cap ends a take.
     */
    var isTime = true
    /**
     * Message codes for MyHandler: voice changed refreshes the level and checks the cap, audio
     * prepared shows the recording dialog, dialog cancel dismisses it.
     */
    private val MSG_VOICE_CHANGED = 0X111
    private val MSG_AUDIO_PREPARED = 0X110
    private val MSG_DIALOG_CANCEL = 0X112
    /**
     * Loop condition for the counter thread; finishAudio and onDestroy clear it.
     */
    var isRecording = false
    /**
     * Stays null until a recorder dialog is set; MyHandler uses safe calls, so messages arriving
     * with no dialog only run the time check.
     */
    var dialog: DialogRecorder? = null
    /**
     * Set from the permission check in initPermissions and updated by the callbacks in startAudio.
     */
    var canSartAudio = false
    /** The counter thread of the latest press; an older one still asleep stops when it wakes. */
    @Volatile
    var voiceThread: Thread? = null
    /**
     * Runs on a worker thread started for each press and stops once isRecording turns false or a
     * newer press has started its own thread. Each pass adds 0.1 to mTime every 100 ms, so the
     * 30-second cap in MyHandler is reached after about 300 ticks. mTime is written here and read
     * on the main thread in handleMessage.
     */
    val mGetVoiceLevelRunnable = object : Runnable {
        override fun run() {
            while (isRecording && voiceThread === Thread.currentThread()) {
                try {
                    Thread.sleep(100)
                    // A take that ended, or was replaced, while this thread slept counts no more.
                    if (!isRecording || voiceThread !== Thread.currentThread()) break
                    mTime += 0.1f
                    mHandler.sendEmptyMessage(MSG_VOICE_CHANGED)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Reaches the activity through a WeakReference, so queued messages do not keep a finished
     * activity reachable. The no-argument Handler binds to the Looper of the thread that builds
     * it, which is the main thread in onCreate.
     */
    class MyHandler(activity: EditInfoActivity) : Handler() {
        var mActivityReference = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            // Once the activity has been collected, every message is dropped.
            val activity = mActivityReference.get()
            if (activity != null) {
                when {
                    msg.what == activity.MSG_AUDIO_PREPARED -> activity.dialog?.showRecordingDialog()
                    msg.what == activity.MSG_VOICE_CHANGED -> {
                        activity.dialog?.updateVoiceLevel(AudioManager.getVoiceLevel())
                        // Example: after about 300 ticks mTime reaches 30, so the take is stopped
                        // here; because 30 > 3, finishAudio keeps it and plays it back.
                        if (activity.mTime >= 30) {
                            activity.isTime = false
                            showToast("最多录制30秒")
                            activity.finishAudio()
                        }
                    }
                    msg.what == activity.MSG_DIALOG_CANCEL -> activity.dialog?.dismissDialog()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mHandler = MyHandler(this)
        initView()
        initListener()
        // Read after the views and listeners are set up but before getData, which returns early in
        // register mode.
        isRegister = intent.getBooleanExtra("isRegister",true)
        // Lets intr receive the IntroduceModel posted for the introduction text.
        EventBus.getDefault().register(this)
        getData()
        initPermissions()

    }

    /**
     * Only records whether all three permissions are already granted; requesting them is left to
     * startAudio.
     */
    private fun initPermissions() {
        canSartAudio = PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    override fun initView() {
        super.initView()
        // Rounds the listen button with a 16 dp radius and gives it a light shadow.
        lis_btn.setRadiusAndShadow(16.toPx(this), 0, 1f)
        // The layout must give anim_iv an AnimationDrawable background, or this cast throws.
        animationDrawable = anim_iv.background as AnimationDrawable
    }


    fun getData() {
        // Register mode has no profile yet, and filling the form from an empty one would put
        // 1970-01-01, "cm" and "kg" in fields that saveInfo then takes as filled.
        if (isRegister) return
        // The wait dialog stays up until MyInfoLambda handles the profile returned by getUserInfo.
        showTipDialog("请稍等")
        DataRetrofit.getUserInfo()
                .onResult(MyInfoLambda(this))

    }

    /**
     * Checks the fields in a fixed order and stops at the first empty one with a toast. The
     * nickname and the two accounts are written into info here; the other values were stored by
     * their pickers. Example: with QQ filled and WeChat empty, info holds a fresh list with only
     * the QQ entry and the method returns. The next attempt rebuilds the list, so entries are not
     * duplicated.
     */
    private fun saveInfo() {
        if (nick_name.getTxt().isEmpty()) {
            showToast("请输入昵称")
            return
        }
        info.nickname = nick_name.getTxt()
        if (appointment_address.getTxt().isEmpty()) {
            showToast("请选择约会城市")
            return
        }

        if (birthday.getTxt().isEmpty()) {
            showToast("请选择生日")
            return
        }

        if (work.getTxt().isEmpty()) {
            showToast("请选择职业")
            return
        }
        if (appointment_theme.getTxt().isEmpty()) {
            showToast("请输入约会节目")
            return
        }
        if (expect_object.getTxt().isEmpty()) {
            showToast("请输入期望对象")
            return
        }
        if (isRegister) {
            if (headImg.isEmpty()) {
                showToast("请选择头像")
                return
            }
        }
        if (qq.getTxt().isEmpty()) {
            showToast("请填写qq号")
            return
        }
        // A new list on every call; the qq field goes in as type 1 and the wx field as type 2.
        info.thirdPartyAccounts = ArrayList()
        val qqAccount = UpInfo.ThirdPartyAccounts()
        qqAccount.type = 1
        qqAccount.account = qq.getTxt()
        info.thirdPartyAccounts!!.add(qqAccount)
        if (wx.getTxt().isEmpty()) {
            showToast("请输入微信号")
            return
        }
        val wxAccount = UpInfo.ThirdPartyAccounts()
        wxAccount.type = 2
        wxAccount.account = wx.getTxt()
        info.thirdPartyAccounts!!.add(wxAccount)
        if (skill.getTxt().isEmpty()) {
            showToast("请选择技能")
            return
        }
        // These checks read the shown text, which the pickers suffix with "cm" or "kg";
        // info.height and info.weight hold the bare numbers.
        if (height.getTxt().isEmpty()) {
            showToast("请输入身高")
            return
        }
        if (weight.getTxt().isEmpty()) {
            showToast("请输入体重")
            return
        }
        showTipDialog("上传中")
                .setCancelable(false)

        // Upload chain: avatar (registration only), then the voice file, then the profile JSON.
        // Each step starts the next only on success. A failure hides the dialog and stops the
        // chain, leaving the previous fields in info; a retry replaces the uploaded avatar and
        // voice entries. When editing, the avatar was already uploaded in onActivityResult.
        if (isRegister)
            upImg()
        else
            upVideo()
    }


    /**
     * First step of the registration chain. The callback gets the uploaded URL or null; on success
     * the avatar is stored as a type 1 review before upVideo runs.
     */
    fun upImg() {
        uploadManager.upFile(disposable, "bmlg_img", headImg, {
            if (it != null) {
                if (info.reviews == null)
                    info.reviews = ArrayList()
                // A retried save replaces the avatar of an earlier attempt instead of adding one.
                info.reviews!!.removeAll { review -> review.type == 1 }
                val review = UpInfo.Reviews()
                review.type = 1
                review.url = it
                info.reviews!!.add(review)
                upVideo()
            } else {
                hideTipDialog()
                showToast("上传异常，请重试")
            }
        })
    }



    /**
     * Runs on the main thread for every IntroduceModel posted, replacing both the stored
     * presentation and the shown text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun intr(introduce: IntroduceModel) {
        info.presentation = introduce.introduce
        introduction_herself.text = introduce.introduce
    }

    private fun upVideo() {
        if (AudioManager.currentFilePath != null && !AudioManager.currentFilePath!!.contains("http://")) {
            uploadManager.upFile(disposable, "bmlg_video", AudioManager.currentFilePath!!, VideoUploadHandler(this))
        } else {
            upOther()
        }
    }



    /**
     * Last step of the chain: sends info as a JSON body to initInfo when registering or userInfo
     * when editing, then through FetchCommonInfo and SaveCommonInfo. A null result only hides the
     * dialog.
     */
    fun upOther() {
        info.logE()
        val body = RequestBody.create(MediaType.parse("application/json"), info.gson())
        val observable = if (isRegister)
            DataRetrofit.initInfo(body)
        else
            DataRetrofit.userInfo(body)
        observable
        .flatMap(FetchCommonInfo)
        .flatMap(SaveCommonInfo)
        .onResult {
            hideTipDialog()
            if (it != null) {
                // The returned profile replaces the cached user.
                Cache.userInfo = it
                    if (isRegister) {
                        showToast("注册成功")
                        // Registration stores status 3, opens MainActivity and clears the tracked
                        // activity stack through ActivityManager. Editing refreshes the app's user
                        // info, posts UpdateData and closes this screen.
                        SPUtil.put("status", 3)
                        startActivity(this, MainActivity::class.java)
                        ActivityManager.clearAll()
                    } else {
                        App.app.updateUserInfo()
                        EventBus.getDefault().post(UpdateData())
                        showToast("修改成功")
                        finish()
                    }
            }
        }
    }

    override fun initListener() {
        super.initListener()
        // Pressing and releasing the record button is handled by VoiceTouchListener.
        voice_btn.setOnTouchListener(VoiceTouchListener(this))
        // The listen button, the animation and the duration label all do the same thing: start the
        // animation and MediaPlayerManager's playback.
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
        back.setOnClickListener { finish() }
        add_head_img.setOnClickListener {
            getHeadImg()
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
        height.setOnClickListener { choiceHeight() }
        weight.setOnClickListener { choiceWeight() }
        // Removing the recorded clip is handled by DeleteAudioListener, and opening the
        // introduction editor by OpenIntroduceListener.
        audio_delete.setOnClickListener(DeleteAudioListener(this))
        save_info.setOnClickListener { saveInfo() }
        introduction_herself.setOnClickListener(OpenIntroduceListener(this))
        skill.setOnClickListener {
            getSkills()
        }

    }

    /**
     * Ends a take, from the 30-second cap in MyHandler or from a caller elsewhere. Example: mTime
     * 2.5 is 3 or less, so the file is cancelled and a too-short toast is shown. mTime 5.2 plays
     * the file and shows the listen button instead. The playback callback gets the length in ms,
     * so 5900 becomes "5”" through integer division.
     */
    fun finishAudio() {
        dialog?.dismissDialog()
        isRecording = false
        voice_btn.text = R.string.publish_voice.asResString()
        if (mTime > 3) {
            MediaPlayerManager.playSound(AudioManager.currentFilePath!!, MediaPlayerListener(animationDrawable)) {
                voice.text = (it / 1000).toString() + "”"
            }
            voice_btn.visibility = View.GONE
            lis_btn.visibility = View.VISIBLE
            AudioManager.release()
        } else {
            voice_btn.visibility = View.VISIBLE
            lis_btn.visibility = View.GONE
            AudioManager.cancel()
            showToast("录音时间太短")
            audio_delete.visibility = View.GONE
        }
        // Reset so the next take counts from zero.
        mTime = 0f
    }

    /**
     * Only requests the recording and storage permissions and stores the outcome in canSartAudio;
     * it does not start a recording.
     */
    @SuppressLint("WrongConstant")
    fun startAudio() {
        PermissionUtils.permission(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).callback(object : PermissionUtils.SimpleCallback {
            override fun onGranted() {
                canSartAudio = true
            }

            override fun onDenied() {
                canSartAudio = false
                showToast("无法获取权限，请手动开启")
            }
        })
                .request()
    }

    /**
     * Filled once with "35" to "100" (66 entries); setSelectOptions(15) preselects index 15, which
     * is "50".
     */
    private val weightList = ArrayList<String>()
    private var weightPickerView: OptionsPickerView<String>? = null
    private fun choiceWeight() {
        if (weightList.isEmpty()) {
            for (i in 35..100)
                weightList.add("$i")
        }
        // The picker is built on first use and reused, but setPicker is applied again before every
        // show.
        weightPickerView = weightPickerView ?: OptionsPickerBuilder(this, OnOptionsSelectListener { options1, option2, options3, v ->
            info.weight = weightList[options1]
            weight.text = weightList[options1] + "kg"
        })
                .setType("选择体重")
                .setSelectOptions(15)
                .setLabels("kg", "", "")
                .build<String>()
        weightPickerView!!.setPicker(weightList)
        weightPickerView!!.show()
    }

    /**
     * Filled once with "120" to "240" (121 entries); index 50 preselected below is "170".
     */
    private val heightList = ArrayList<String>()
    private var heightPickerView: OptionsPickerView<String>? = null
    private fun choiceHeight() {
        if (heightList.isEmpty()) {
            for (i in 120..240)
                heightList.add("$i")
        }
        heightPickerView = heightPickerView ?: OptionsPickerBuilder(this, OnOptionsSelectListener { options1, option2, options3, v ->
            info.height = heightList[options1]
            height.text = heightList[options1] + "cm"
        })
                .setType("选择身高")
                .setSelectOptions(50)
                .setLabels("cm", "", "")
                .build<String>()
        heightPickerView!!.setPicker(heightList)
        heightPickerView!!.show()
    }

    /**
     * Built on first open from typeList("skill"). If the request returns null, the sheet stays
     * null and the next tap asks again. Choices persist in skillProgramSelect between openings.
     */
    private var skillSheetTheme: QMUIBottomSheet? = null
    val skillProgramSelect = ArrayList<TypeModel>()

    private fun getSkills() {
        if (skillSheetTheme == null) {
            showTipDialog()
            DataRetrofit.typeList("skill")
                    .onResult {
                        hideTipDialog()
                        if (it != null) {
                            // The trailing number tells SheetItemClickListener which category is
                            // being applied: 3 skills, 1 expected partner, 2 dating programs.
                            skillSheetTheme = sheet("还未选择技能", it, skillProgramSelect, skill, 3)
                            skillSheetTheme?.show()
                        }
                    }
        } else {
            skillSheetTheme?.show()
        }
    }

    /**
     * Same lazy pattern as the skill sheet, loaded from typeList("expectedType").
     */
    private var objectSheetTheme: QMUIBottomSheet? = null
    val objectProgramSelect = ArrayList<TypeModel>()

    private fun choiceObject() {
        if (objectSheetTheme == null) {
            showTipDialog()
            DataRetrofit.typeList("expectedType")
                    .onResult {
                        hideTipDialog()
                        if (it != null) {
                            objectSheetTheme = sheet("还未选择期望对象", it, objectProgramSelect, expect_object, 1)
                            objectSheetTheme!!.show()
                        }
                    }
        } else {
            objectSheetTheme!!.show()
        }
    }

    /**
     * Same lazy pattern as the skill sheet, loaded from typeList("datingProgram").
     */
    private var datingSheetTheme: QMUIBottomSheet? = null
    val datingProgramSelect = ArrayList<TypeModel>()

    private fun choiceTheme() {
        if (datingSheetTheme == null) {
            showTipDialog()
            DataRetrofit.typeList("datingProgram")
                    .onResult {
                        hideTipDialog()
                        if (it != null) {
                            datingSheetTheme = sheet("还未选择约会节目", it, datingProgramSelect, appointment_theme, 2)
                            datingSheetTheme?.show()
                        }
                    }
        } else {
            datingSheetTheme?.show()
        }
    }

    /**
     * Builds a pick-up-to-three sheet. Cancel dismisses it; apply hands the selection, the
     * empty-selection toast, the type and the target TextView to SheetItemClickListener. Chips for
     * current selections are added first, so reopening shows earlier picks.
     */
    private fun sheet(toast: String, types: List<TypeModel>, select: ArrayList<TypeModel>, tv: TextView,type: Int): QMUIBottomSheet {
        val sheet = QMUIBottomSheet(this)
        sheet.setContentView(R.layout.sheet_choice)
        sheet.contentView.findViewById<TextView>(R.id.cancel).setOnClickListener(SheetDismissListener(sheet))
        sheet.contentView.findViewById<TextView>(R.id.apply).setOnClickListener(SheetItemClickListener(sheet, this, select, toast, type, tv, types))
        val layout = sheet.contentView.findViewById<QMUIFloatLayout>(R.id.float_layout)
        if (select.isNotEmpty()) {
            for (selected in select) {
                addItemToFloatLayout(layout, selected.name)
            }
        }
        val recyclerView = sheet.contentView.findViewById<RecyclerView>(R.id.recyclerView)
        createAdapter(recyclerView, types, layout,select)
        return sheet
    }

    /**
     * Finds chips by their text, so two chips with the same name would both match.
     */
    private fun removeItemFromFloatLayout(layout: QMUIFloatLayout, name: String) {
        for (i in 0 until layout.childCount) {
            layout.getChildAt(i)?.let {
                if ((it as TextView).text.toString() == name)
                    layout.removeView(layout.getChildAt(i))
            }
        }
    }

    /**
     * Adds a chip with 4 dp padding, 13 sp text, wrapped width and 26 dp height; once three chips
     * exist it refuses with a toast.
     */
    private fun addItemToFloatLayout(floatLayout: QMUIFloatLayout, name: String) {
        if (floatLayout.childCount >= 3) {
            showToast("最多添加三个")
            return
        }
        val textTitle = TextView(this)
        4.toPx(this).let {
            textTitle.setPadding(it, it, it, it)
        }
        textTitle.textSize = 13f
        textTitle.setTextColor(R.color.color_8A84E9.asResColor())
        textTitle.text = name
        textTitle.setBackgroundResource(R.drawable.item_shape_bottom)
        val size = QMUIDisplayHelper.dpToPx(26)
        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size)
        floatLayout.addView(textTitle, layoutParams)
    }

    /**
     * Lists the options as checkboxes; the list it receives is the same select list the click
     * handler changes.
     */
    class BottomAdapter(private val select: ArrayList<TypeModel>) : BaseQuickAdapter<TypeModel, BaseViewHolder>(R.layout.item_type_buttom) {
        override fun convert(helper: BaseViewHolder?, item: TypeModel?) {
            item?.let {
                helper!!.setText(R.id.item_name, it.name)
                        .addOnClickListener(R.id.item_name)
                val checkBox = helper.getView<CheckBox>(R.id.item_name)
                // Rows are recycled, so every bind sets the box from select: checked only when the
                // item's id is in it.
                checkBox.setChecked(select.any { item.id == it.id })
            }
        }
    }

    /**
     * Checking a box adds the item to select and a chip; with three chips already present the box
     * is unchecked again and a toast shown. Unchecking removes the first selected entry with the
     * same name and its chip.
     */
    private fun createAdapter(recyclerView: RecyclerView, data: List<TypeModel>, floatLayout: QMUIFloatLayout,select: ArrayList<TypeModel>) {
        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = BottomAdapter(select)
        recyclerView.adapter = adapter
        adapter.setNewData(data)
        adapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.item_name -> if ((view as CheckBox).isChecked) {
                    if (floatLayout.childCount >= 3) {
                        view.setChecked(false)
                        showToast("最多添加三个")
                    } else {
                        select.add(data[position])
                        addItemToFloatLayout(floatLayout, data[position].name)
                    }
                } else {
                    for (i in select.indices) {
                        if (select[i].name == data[position].name) {
                            select.removeAt(i)
                            break
                        }
                    }
                    removeItemFromFloatLayout(floatLayout,data[position].name)
                }
            }
        }
    }

    /**
     * workPickerView is filled in by WorkPickerLambda from the typeList() response; until that
     * happens, every tap requests again.
     */
    private fun choiceWork() {
        if (workPickerView == null) {
            showTipDialog()
            DataRetrofit.typeList()
                    .onResult(WorkPickerLambda(this))
            } else {
                workPickerView!!.show()
            }
    }


    var workPickerView: OptionsPickerView<WorkTypeModel>? = null

    /**
     * Rebuilt on every call, unlike the other pickers.
     */
    private var pvTime: TimePickerView? = null
    private fun choiceDay() {
        pvTime = TimePickerBuilder(this, OnTimeSelectListener { date, v ->
            if (date.time >= System.currentTimeMillis() - 86400000) {
                showToast("生日不能必须小于当前时间")
            } else {
                birthday.text = TimeUtils.date2String(date, "yyyy-MM-dd")
                info.birthday = date.time
            }
        })
                .setType(booleanArrayOf(true, true, true, false, false, false))
                .setType()
                .setLabel("年", "月", "日", "时", "分", "秒")
                .isCenterLabel(false)
                .isDialog(false)
                .build()
        pvTime!!.show()
    }

    /**
     * Set by CityPickerLambda once the province data is parsed; until then each tap parses again.
     */
    var cityPicker: OptionsPickerView<Any>? = null

    /**
     * Provinces from province.json, with options2Items holding each province's city names at the
     * same index.
     */
    var options1Items: List<JsonBean> = ArrayList()
    val options2Items = ArrayList<ArrayList<String>>()
    private fun choiceCity() {
        if (cityPicker == null) {
            // The asset text is read when just is called, on the calling thread; only the parsing
            // in map runs on the io scheduler.
            val observable = Observable.just(FileUtil.assetsToString("province.json"))
                    .map {
                        val jsonBean = ArrayList<JsonBean>()
                        try {
                            val data = JSONArray(it)
                            for (i in 0 until data.length()) {
                                val entity = Gson().fromJson(data.optJSONObject(i).toString(), JsonBean::class.java)
                                jsonBean.add(entity)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        options1Items = jsonBean
                        // Used only for its side effect: each province appends its list of city
                        // names to options2Items, in order.
                        jsonBean.map {
                            val cityList = ArrayList<String>()
                            val provinceAreaList = ArrayList<ArrayList<String>>()
                            for (i in 0 until it.cityList.size) {
                                cityList.add(it.cityList[i].name)
                                val cityAreaList = ArrayList<String>()
                                cityAreaList.addAll(it.cityList[i].area)
                                provinceAreaList.add(cityAreaList)
                            }
                            options2Items.add(cityList)
                        }
                        ""
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            observable.onResult(CityPickerLambda(this))
        } else {
            cityPicker!!.show()
        }
    }

    /**
     * Gallery, camera and cancel actions are handled by GalleryClickListener, CameraClickListener
     * and DismissClickListener.
     */
    @SuppressLint("WrongConstant")
    private fun getHeadImg() {
        // The chooser sheet is built on first use and reused. Gallery and camera both use request
        // code PictureConfig.CHOOSE_REQUEST, which onActivityResult matches.
        sheet = sheet ?: QMUIBottomSheet(this).apply {
            setContentView(R.layout.sheet_choise)
            contentView.findViewById<TextView>(R.id.picture).setOnClickListener(GalleryClickListener(this, this@EditInfoActivity))
            contentView.findViewById<TextView>(R.id.photo).setOnClickListener(CameraClickListener(this, this@EditInfoActivity))
            contentView.findViewById<TextView>(R.id.cancel).setOnClickListener(DismissClickListener(this))
        }

        sheet?.show()
    }

    private var sheet: QMUIBottomSheet? = null
    /**
     * Acts only on RESULT_OK with CHOOSE_REQUEST and uses the first selected item; any other
     * result leaves the form as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    val selectList = PictureSelector.obtainMultipleResult(data)
                    add_head_img.visibility = View.GONE
                    head_img.visibility = View.VISIBLE
                    head_img.glide(selectList[0].compressPath)
                    // compressPath is used because the gallery and camera requests enable
                    // compression. When editing, the avatar is uploaded right away and set as the
                    // head portrait by HeadUploadHandler. When registering, it waits for saveInfo.
                    headImg = selectList[0].compressPath
                    if (!isRegister) {
                        showTipDialog("上传中")
                        uploadManager.upFile(disposable, "bmlg_img", headImg, HeadUploadHandler(this))
                    }
                }
            }
        }
    }

    /**
     * Unregisters from EventBus, deletes PictureSelector's cached image files and releases the
     * media player.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        PictureFileUtils.deleteCacheDirFile(this, PictureMimeType.ofImage())
        // Ends the counter thread of a recording still under way, so it does not loop on holding
        // the activity, and drops pending voice-level and dialog messages so none reach a
        // destroyed activity.
        isRecording = false
        mHandler.removeCallbacksAndMessages(null)
        MediaPlayerManager.release()
    }

    /**
     * Posted after a successful edit; head stays false here.
     */
    class UpdateData() {
        var head = false
    }
    /**
     * Layout inflated by BaseActivity for this screen.
     */
    override fun getContextViewId(): Int = R.layout.activity_edit_info
}
