/*
 * Shows another user's profile page: a collapsing header with a background video or image, an
 * optional voice intro, four tabbed fragments, a follow button with a like count, and a chat
 * button that may require payment. onCreate sets up the loading overlay, builds views and
 * listeners, then calls loadData, which fetches the follow state and the profile and fills the
 * header. A chat click runs unlockChat, which may open a dialog, then showSheet to order and pay,
 * then wakezfb on a worker thread, then myHandler, which opens the chat. The id, info, isAttention
 * and attentionNum fields are shared across these steps.
 */
package com.velvarel.baimo.view.coninfo

import android.annotation.SuppressLint
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.alipay.sdk.app.PayTask
import com.bumptech.glide.Glide
import com.dueeeke.videocontroller.StandardVideoController
import com.dueeeke.videoplayer.listener.OnVideoViewStateChangeListener
import com.dueeeke.videoplayer.player.VideoView
import com.callenia.utils.utils.asResColor
import com.callenia.utils.utils.asResDrawable
import com.callenia.utils.utils.glide
import com.callenia.utils.utils.showToast
import com.flyco.tablayout.SlidingTabLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.common.MediaPlayerManager
import com.velvarel.baimo.common.VipDialog1
import com.velvarel.baimo.listener_interface.MediaPlayerListener
import com.velvarel.baimo.utils.createSheet
import com.velvarel.baimo.utils.glide1
import com.velvarel.baimo.utils.toPx
import com.velvarel.baimo.view.InSquareFragment
import com.velvarel.baimo.view.SkillFragment
import com.velvarel.base.layout.ErrorCallback
import com.velvarel.base.layout.LoadingCallback
import com.velvarel.network.model.SimpleInfo
import com.velvarel.network.network.DataRetrofit
import com.velvarel.baimo.view.mine.AuthenticationActivity
import com.velvarel.baimo.view.mine.VipRechargeActivity
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.qmuiteam.qmui.layout.QMUILinearLayout
import com.qmuiteam.qmui.widget.QMUIRadiusImageView
import com.qmuiteam.qmui.widget.QMUICollapsingTopBarLayout
import com.qmuiteam.qmui.widget.QMUITopBar
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton

class ConInfoActivity : BaseActivity() {

    lateinit var rightTextButton: Button

    /**
     * Built lazily on the first unlockChat and reused after that, so setTopText is applied only
     * once, while the top, bottom and background settings are rewritten on each call.
     */
    var vipDialog: VipDialog1? = null

    /**
     * Current follow state for the viewed user: set by rightButtonStart and flipped by follow
     * after a successful request, and it picks which follow endpoint follow calls.
     */
    private var isAttention = false

    var id: String? = null

    /**
     * Filled by the first step of unlockChat and later passed to startChat, both directly and from
     * myHandler after a successful payment.
     */
    var info: SimpleInfo? = null

    /**
     * Cached after the first showSheet, so the price and callback captured by that first call stay
     * with the sheet for every later show.
     */
    private var sheet: QMUIBottomSheet? = null

    @SuppressLint("HandlerLeak")
    private val myHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // 200 is posted when a payment succeeds and 401 for any other result. info is non-null
            // here because payment can only start from a dialog opened after unlockChat has set
            // it.
            if (msg.what == 200) {
                App.app.startChat(this@ConInfoActivity, info!!)
            } else if (msg.what == 401) {
                showToast("支付失败")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the user retries from a LoadSir error state, the loading overlay is shown again and
        // loadData runs again.
        load = LoadSir.getDefault().register(this) {
            load.showCallback(LoadingCallback::class.java)
            loadData()
        }
        setStartBarWhite()
        // Defaults to an empty string, so the id!! calls elsewhere do not throw when the extra is
        // missing.
        id = intent.getStringExtra("id") ?: ""

        // initView must run before loadData: it builds fragments from id, and the load result casts
        // fragments[0] and writes to rightTextButton.
        initView()
        initListener()
        loadData()
    }

    /**
     * Requests run in a chain: profile (stored in info), then the caller's common info, which
     * configures the dialog, then the unlock request. A null unlock result opens the chat straight
     * away. A non-null result carries a price and shows the dialog with a paid option.
     */
    private fun unlockChat() {
        val button = findViewById<FloatingActionButton>(R.id.chat)
        // The button is disabled until the chained result reaches the onResult callback, so
        // repeated taps do not start parallel unlock chains.
        button.isClickable = false
        val z = DataRetrofit.userInfo(id!!).flatMap {
            info = it
            DataRetrofit.commonInfo()
        }.flatMap {
            vipDialog = vipDialog ?: VipDialog1(this).setTopText("解锁聊天")
            // Callers who are neither VIP nor video-certified get an upgrade prompt. permission
            // "2" points them to video certification and any other value to VIP recharge. Everyone
            // else gets a no-free-chats-left message.
            if (it.isVip != 1 && it.isVideoCert != 1) {
                if (it.permission == "2")
                    vipDialog?.setTop("视频认证 解锁聊天") {
                        startActivity(this, AuthenticationActivity::class.java)
                    }
                else
                    vipDialog?.setTop("开通会员 解锁聊天") {
                        startActivity(this, VipRechargeActivity::class.java)
                    }
                if (it.permission == "2")
                    vipDialog?.setBottomText("视频认证成功后可以立即发起与用户的聊天喔!")
                else
                    vipDialog?.setBottomText("成为会员后可以立即发起与用户的聊天喔!")
                vipDialog?.setTopBg(if (it.permission == "2") R.drawable.dialog_videocert_bg else R.drawable.dialog_vip_bg)
            } else {
                vipDialog?.setContent("你今天免费发起聊天的次数已经用完了喔!")
                vipDialog?.setTopBg(if (it.permission == "2") R.drawable.dialog_videocert_nomore else R.drawable.dialog_vip_nomore)
            }
            DataRetrofit.unlockChat(id!!)
        }
        onResult(z) {
            findViewById<FloatingActionButton>(R.id.chat).isClickable =
                true
            if (it == null) {
                App.app.startChat(this, info)
            } else {
                //付款成功后直接对话
                vipDialog?.setBottom("付费查看（${it.price.toInt()}元/次）") {
                    showSheet(it.price)
                }
                vipDialog?.show()
            }
        }
    }

    fun showSheet(price: Double) {
        // On a chosen pay type, an order is created for this user and price, then a payment is
        // requested for the returned order number. The resulting payOrder string goes to wakezfb.
        // A null result only hides the tip dialog.
        sheet = sheet ?: createSheet(this, price, "解锁聊天") { payType ->
            showTipDialog()
            val orderChat = DataRetrofit.orderChat(id!!, price.toString()).flatMap {
                DataRetrofit.pay(it.orderNo, payType)
            }
            onResult(orderChat) { payOrder ->
                hideTipDialog()
                payOrder?.let {
                    wakezfb(it.payOrder)
                }
            }
        }
        sheet!!.show()
    }

    /**
     * The argument is the payOrder string from the payment request, not an order number. PayTask
     * runs on a new thread, and only the handler message crosses back to the activity.
     */
    fun wakezfb(orderNo: String) {
        val payRunnable = Runnable {
            // 新建任务
            val alipay = PayTask(this)
            // 获取支付结果
            val result = alipay.payV2(orderNo, true)
            val resultCode = result["resultStatus"]
            // Only resultStatus "9000" counts as success. Any other value, including a missing
            // key, posts 401.
            if (resultCode == "9000") {
                myHandler.sendEmptyMessage(200)
            } else {
                myHandler.sendEmptyMessage(401)
            }
        }
        Thread(payRunnable).start()
    }

    /**
     * Releases both the shared voice player and the background video player when the page is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        MediaPlayerManager.release()
        findViewById<VideoView>(R.id.videoView).release()
    }

    lateinit var load: LoadService<Any>

    fun loadData() {
        // rightButtonStart runs first and adjusts attentionNum by one, but the count is then
        // replaced by userInfo.attentionNum once the profile arrives. Only the follow state and
        // icon from that first step remain.
        val userRequest = DataRetrofit.isAttention(id!!).flatMap {
            rightButtonStart(it.isAttention == 1)
            DataRetrofit.oneUserInfo(id!!)
        }
        onResult(userRequest) {
            it?.let { userInfo ->
                (fragments[0] as ConDetailsFragment).info(userInfo)
                findViewById<View>(R.id.include).let { include ->
                    val real =
                        include.findViewById<TextView>(R.id.real)
                    real.visibility = if (userInfo.isVideoCert == 1) View.VISIBLE else View.GONE
                    val linearLayout =
                        include.findViewById<LinearLayout>(R.id.linearLayout)
                    linearLayout.background =
                        asResDrawable(if (userInfo.sex == 1) R.drawable.man_bg else R.drawable.woman_bg)

                    attentionNum = userInfo.attentionNum
                    rightTextButton.text = "${attentionNum}喜欢"

                    // backgroundType "3" means a video background and hides the image. Any other
                    // value hides the video view and loads an image.
                    if (userInfo.backgroundType == "3") {
                        findViewById<ImageView>(R.id.img).visibility = View.GONE
                        initPlayer("http://video.media.example/${userInfo.backgroundUrl}")
                    } else {
                        findViewById<VideoView>(R.id.videoView).visibility = View.GONE
                        findViewById<ImageView>(R.id.img).glide1("http://image.media.example/${userInfo.backgroundUrl}")
                    }

                    val presentation =
                        include.findViewById<TextView>(R.id.presentation)
                    // Status 1 or 2 shows the submitted text. Any other status, including 0, shows
                    // a fixed not-approved message instead. The nickname below follows the same
                    // rule.
                    presentation.text = when (userInfo.presentationStatus) {
                        1 -> {
                            userInfo.presentation
                        }
                        2 -> {
                            userInfo.presentation
                        }
                        else -> "个人介绍审核未通过"
                    }
                    val nickName =
                        include.findViewById<TextView>(R.id.nick_name)
                    nickName.text = when (userInfo.nickNameStatus) {
                        1 -> {
                            userInfo.nickname
                        }
                        2 -> {
                            userInfo.nickname
                        }
                        else -> "昵称审核未通过"
                    }
                    include.findViewById<TextView>(R.id.age).text = userInfo.age.toString()
                    include.findViewById<TextView>(R.id.constellation).text =
                        userInfo.constellation
                    include.findViewById<QMUIRadiusImageView>(R.id.head_img)
                        .glide1(userInfo.url)
                    include.findViewById<TextView>(R.id.age).setCompoundDrawablesWithIntrinsicBounds(
                        asResDrawable(if (userInfo.sex == 1) R.drawable.man else R.drawable.woman),
                        null,
                        null,
                        null
                    )
                    // The ring image is picked from two flags: sex 1 gives the man variants and
                    // any other value the woman ones. isLogin 1 gives online and any other value
                    // offline, e.g. sex 2 with isLogin 0 gives offline_woman_img.
                    include.findViewById<QMUIRadiusImageView>(R.id.head_img_out)
                        .glide(
                            when (userInfo.sex) {
                                1 -> {
                                    when (userInfo.isLogin) {
                                        1 -> {
                                            R.drawable.online_man_img
                                        }
                                        else -> {
                                            R.drawable.offline_man_img
                                        }
                                    }
                                }
                                else -> {
                                    when (userInfo.isLogin) {
                                        1 -> {
                                            R.drawable.online_woman_img
                                        }
                                        else -> {
                                            R.drawable.offline_woman_img
                                        }
                                    }
                                }
                            }
                        )
                    // A null cityName falls back to a fixed city name.
                    include.findViewById<TextView>(R.id.city).text = userInfo.cityName ?: "上海市"

                    findViewById<QMUILinearLayout>(R.id.lin).visibility = View.GONE

                    // The voice bar is shown only when a voiceUrl exists. If the anim_iv
                    // background is not an AnimationDrawable, or playSound throws, the error is
                    // printed, and the bar stays visible with no animation set.
                    if (userInfo.voiceUrl.isNullOrEmpty()) {
                        findViewById<QMUILinearLayout>(R.id.lin).visibility = View.GONE
                    } else {
                        findViewById<QMUILinearLayout>(R.id.lin).visibility = View.VISIBLE
                        try {// 获得动画对象
                            animationDrawable = findViewById<ImageView>(R.id.anim_iv).background as AnimationDrawable

                            // The callback gets a duration in milliseconds and shows whole seconds
                            // through integer division, e.g. 65400 becomes 65.
                            MediaPlayerManager.playSound(
                                "http://video.media.example/${userInfo.voiceUrl}",
                                MediaPlayerListener(animationDrawable)
                            ) { duration ->
                                findViewById<QMUIRoundButton>(R.id.voice).text = "${duration / 1000}”"
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                load.showSuccess()
            } ?: load.showCallback(ErrorCallback::class.java)
        }
    }

    var animationDrawable: AnimationDrawable? = null
    override fun initListener() {
        super.initListener()

        // When the collapsing bar's scrim animation reports 0, the background video is paused.
        findViewById<QMUICollapsingTopBarLayout>(R.id.collapsing).setScrimUpdateListener {
            if (it.animatedValue == 0) {
                findViewById<VideoView>(R.id.videoView).pause()
            }
        }

        // Both the voice button and its animation icon restart the same playback.
        // animationDrawable is null until a voice URL has been loaded, so the animation call does
        // nothing before that.
        findViewById<QMUIRoundButton>(R.id.voice).setOnClickListener {
            animationDrawable?.start()
            MediaPlayerManager.start()
        }
        findViewById<ImageView>(R.id.anim_iv).setOnClickListener {
            animationDrawable?.start()
            MediaPlayerManager.start()
        }
        findViewById<VideoView>(R.id.videoView).setOnVideoViewStateChangeListener(
            ChangeListener(findViewById<QMUILinearLayout>(R.id.lin))
        )
        findViewById<FloatingActionButton>(R.id.chat).setOnClickListener {
            unlockChat()
        }
    }

    /**
     * Keeps the video and the voice intro from showing together. Play state 3 pauses the voice
     * player and hides its bar, and every other state shows the bar again.
     */
    class ChangeListener(private val view: View) : OnVideoViewStateChangeListener {
        override fun onPlayerStateChanged(playerState: Int) {

        }

        override fun onPlayStateChanged(playState: Int) {
            if (playState == 3) {
                MediaPlayerManager.pause()
                view.visibility = View.GONE
            } else {
                view.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Only sets the URL and a controller whose thumbnail Glide loads from the same URL as a
     * bitmap. No playback is started here.
     */
    fun initPlayer(url: String) {
        val controller = StandardVideoController(this).apply {
            Glide.with(thumb).asBitmap().load(url).into(thumb)
        }
        (findViewById<VideoView>(R.id.videoView)).apply {
            setUrl(url) // 设置视频地址
            setVideoController(controller) // 设置控制器
        }
    }

    override fun onPause() {
        super.onPause()
        (findViewById<VideoView>(R.id.videoView)).pause()
    }

    override fun onResume() {
        super.onResume()
        (findViewById<VideoView>(R.id.videoView)).resume()
    }

    override fun onBackPressed() {
        // The video view gets the back press first. The activity handles it only when the video
        // view returns false.
        if (!findViewById<VideoView>(R.id.videoView).onBackPressed()) {
            super.onBackPressed()
        }
    }

    val fragments = arrayListOf<Fragment>()

    override fun initView() {
        super.initView()

        findViewById<QMUITopBar>(R.id.top).addLeftBackImageButton()
            .setOnClickListener { finish() }
        // rightTextButton is lateinit and assigned only here, so loadData, follow and
        // rightButtonStart all depend on initView having run.
        rightTextButton =
            findViewById<QMUITopBar>(R.id.top).addRightTextButton("", R.id.rightButton)
        rightTextButton.setCompoundDrawablesWithIntrinsicBounds(
            null,
            null, asResDrawable(R.drawable.unfollow),
            null
        )
        rightTextButton.compoundDrawablePadding = 15
        rightTextButton.textSize = 13f
        rightTextButton.setTextColor(asResColor(R.color.white))

        rightTextButton.setOnClickListener {
            follow()
        }

        // Titles must stay in the same order as fragments. loadData casts fragments[0] to ConDetailsFragment,
        // so that fragment must stay first.
        val titles = arrayOf("资料", "相册", "动态", "技能")

        // Each tab fragment gets the viewed user's id.
        fragments.add(ConDetailsFragment.newInstance(id))
        fragments.add(ConAlbumFragment.newInstance(id))
        fragments.add(InSquareFragment.newInstance(id))
        fragments.add(SkillFragment.newInstance(id))

        findViewById<View>(R.id.include).findViewById<SlidingTabLayout>(R.id.tab)
            .setViewPager(findViewById<ViewPager>(R.id.pager), titles, this, fragments)


        findViewById<QMUILinearLayout>(R.id.lin).setRadiusAndShadow(10.toPx(this), 0, 1f)
    }

    var attentionNum = 0
    /**
     * The button is disabled until the request returns. On a non-null result the state is flipped
     * and the count moves by one, e.g. 10 unfollowed becomes 11 followed, and following again
     * cancels back to 10. A null result leaves state and count unchanged.
     */
    fun follow() {
        val followRequest = if (isAttention) {
            DataRetrofit.attentionCancelHome(id!!)
        } else {
            DataRetrofit.attentionDetermine(id!!)
        }
        rightTextButton.isClickable = false
        onResult(followRequest) {
            rightTextButton.isClickable = true
            it?.let {
                isAttention = !isAttention
                rightButtonStart(isAttention)
            }
        }
    }

    /**
     * Sets the state, moves attentionNum up by one when following and down by one otherwise, then
     * updates the label and the follow or unfollow icon.
     */
    fun rightButtonStart(attention: Boolean) {
        isAttention = attention

        if (isAttention) {
            attentionNum++
        } else {
            attentionNum--
        }

        rightTextButton.text = "${attentionNum}喜欢"

        rightTextButton.setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            if (attention) asResDrawable(R.drawable.follow) else asResDrawable(R.drawable.unfollow),
            null
        )
    }


    override fun getContextViewId(): Int = R.layout.activity_con_info
}
