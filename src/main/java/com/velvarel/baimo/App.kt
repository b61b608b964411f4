/*
 * Sets up process-wide singletons at start and restores the login session from SPUtil. token,
 * userId and status live in three places kept in step: these fields, SPUtil under the same keys,
 * and DataRetrofit.token. onCreate, saveUserInfo and deleteInfo each set all three together. The
 * remaining methods feed RongIM: initRY forwards incoming messages and unread counts over
 * EventBus, while setUserInfo, updateUserInfo and startChat refresh the cached name and picture it
 * shows for a user.
 */
package com.velvarel.baimo

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Process
import com.callenia.utils.utils.SPUtil
import com.callenia.utils.utils.Utils
import com.previewlibrary.ZoomMediaLoader
import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.velvarel.base.BaseApplication
import com.velvarel.baimo.common.CommonImageLoader
import com.velvarel.baimo.listener_interface.MyConversationClickListener
import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.model.MessageNum
import com.velvarel.network.model.LoginModel
import com.velvarel.network.model.SimpleInfo
import com.velvarel.network.network.DataRetrofit
import io.rong.imkit.RongIM
import io.rong.imlib.model.UserInfo
import org.greenrobot.eventbus.EventBus
import org.litepal.LitePal
import java.net.URI

class App : BaseApplication() {
    companion object {
        /**
         * Set in onCreate; reading it before then throws.
         */
        lateinit var app: App

        fun getCurProcessName(context: Context): String? {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Null when the process list is unavailable or when no entry has this process's pid.
            return manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
        }
    }

    var token = ""
    var userId = ""
    /**
     * As the tests check, this is 1 after registering, 2 once the sex is chosen and 3 once the
     * profile is complete.
     */
    var status = 0

    /**
     * Qiniu uploads go to the server that `baimo.server` names; without it the SDK's own zone stays.
     */
    val config: Configuration by lazy {
        val server = System.getProperty("baimo.server")
        val builder = Configuration.Builder()
        // The zone takes only the authority of the value. For a value with scheme, host host, port
        // 8080 and a path, the zone holds host:8080. A put threshold of Int.MAX_VALUE means no
        // file exceeds it, so uploads never switch to the SDK's chunked mode.
        if (server != null) builder.zone(FixedZone(arrayOf(URI(server).authority))).useHttps(false).putThreshhold(Int.MAX_VALUE)
        builder.build()
    }

    override fun onCreate() {
        super.onCreate()
        // Both references are set before anything else runs, so any later code that reads App.app
        // or Utils.app finds them in place.
        app = this
        Utils.app = this
        initBase()
        LitePal.initialize(this)
        ZoomMediaLoader.getInstance().init(CommonImageLoader())
        token = SPUtil.getString("token")
        userId = SPUtil.getString("userId")
        status = SPUtil.getInt("status")
        // Network calls from here on carry the restored token.
        DataRetrofit.token = token
    }

    fun saveUserInfo(model: LoginModel) {
        token = model.token
        userId = model.userId
        status = model.status
        SPUtil.put("token", token)
        SPUtil.put("userId", userId)
        SPUtil.put("status", status)
        // Without this step, requests would keep the previous session's token until the next
        // start.
        DataRetrofit.token = token
    }

    fun deleteInfo() {
        token = ""
        userId = ""
        status = 0
        SPUtil.clear("token")
        SPUtil.clear("userId")
        SPUtil.clear("status")
        // These are the same values the fields start with.
        DataRetrofit.token = ""
    }

    /**
     * Called once the chat token has arrived, before connecting.
     */
    fun initRY() {
        RongIM.setConversationClickListener(MyConversationClickListener())
        RongIM.setOnReceiveMessageListener { message, _ ->
            EventBus.getDefault().post(message)
            false
        }
        RongIM.getInstance().addObserver {
            // Each time the observer fires, the current total unread count goes out as a
            // MessageNum event.
            EventBus.getDefault().post(MessageNum().apply { num = RongIM.getInstance().totalUnreadCount })
        }
    }

    fun setUserInfo() {
        // Does nothing until Cache.userInfo is loaded. The picture URI is the image host followed
        // by the stored url.
        Cache.userInfo?.let {
            RongIM.getInstance().refreshUserInfoCache(UserInfo(it.id, it.nickname, Uri.parse("http://image.chat.example/" + it.url)))
        }
    }

    /**
     * Reloads my profile after it changed, so the chat shows the new name and picture.
     */
    fun updateUserInfo() {
        DataRetrofit.simpleInfo().subscribe({
            Cache.userInfo = it
            // The error handler is empty, so a failed reload keeps the old cache and the chat's
            // old info.
            setUserInfo()
        }, {})
    }

    fun startChat(context: Context, info: SimpleInfo?) {
        // A null profile opens no chat.
        info ?: return
        // The info is cached before the chat opens, so the chat screen already has the partner's
        // name and picture.
        RongIM.getInstance().refreshUserInfoCache(UserInfo(info.id, info.nickname, Uri.parse("http://image.chat.example/" + info.url)))
        RongIM.getInstance().startPrivateChat(context, info.id, info.nickname)
    }
}
