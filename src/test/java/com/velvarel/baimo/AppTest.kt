package com.velvarel.baimo

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.callenia.utils.utils.SPUtil
import com.velvarel.baimo.common.AudioManager
import com.velvarel.baimo.model.Cache
import com.velvarel.network.model.LoginModel
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.BackendServer

/**
 * Runs the app under Robolectric against one backend stand-in per test JVM.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: BackendServer by lazy {
            BackendServer.start(0).also { System.setProperty("baimo.server", it.url()) }
        }
        private var phones = 0
        private val http = OkHttpClient()
    }

    /**
     * Robolectric makes a new App for each test, but the app's singletons outlive it: start each
     * test as a fresh install.
     */
    @Before
    fun freshInstall() {
        server
        com.blankj.utilcode.util.Utils.init(RuntimeEnvironment.getApplication())
        SPUtil.clear()
        App.app.deleteInfo()
        Cache.userInfo = null
        Cache.commonInfoVo = null
        Cache.ids.clear()
        AudioManager.currentFilePath = null
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /** A phone number no other test has used in this run. */
    fun newPhone() = "139" + String.format("%08d", ++phones)

    /** Lets the main looper run until the condition holds, as replies arrive from the stand-in. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    fun waitForToast(text: String) = waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    /** Runs the action while the stand-in has no such storage space, so upload tokens for it fail. */
    fun withoutStorage(bucket: String, action: () -> Unit) {
        @Suppress("UNCHECKED_CAST")
        val buckets = BackendServer::class.java.getDeclaredField("BUCKETS").apply { isAccessible = true }.get(null) as MutableList<String>
        val i = buckets.indexOf(bucket)
        synchronized(server) { buckets[i] = "gone" }
        try {
            action()
        } finally {
            synchronized(server) { buckets[i] = bucket }
        }
    }

    /** The view and everything below it. */
    fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /** Calls the stand-in directly, as another device would, and returns the envelope's data. */
    fun call(method: String, path: String, token: String? = null, form: Map<String, Any>? = null, json: Any? = null): JsonObject {
        val body = when {
            form != null -> FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v.toString()) } }.build()
            json != null -> RequestBody.create(MediaType.parse("application/json"), Gson().toJson(json))
            else -> if (method == "GET") null else RequestBody.create(null, ByteArray(0))
        }
        val request = Request.Builder().url(server.url() + path).method(method, body)
        if (token != null) request.header("token", token)
        val text = http.newCall(request.build()).execute().body()!!.string()
        return Gson().fromJson(text, JsonObject::class.java)
    }

    /**
     * Registers a user with a completed profile on the stand-in, as the account jobs leave one. With
     * signIn the app holds the session, as after a login.
     */
    fun newUser(sex: Int = 1, signIn: Boolean = true, nickname: String = "用户$phones"): BackendServer.User {
        val phone = newPhone()
        call("GET", "sms/smsCode?codeType=2&userTel=$phone")
        val login = call("POST", "user/register", form = mapOf("identifyCode" to server.smsCode(phone, "2"),
                "userTel" to phone, "userPwd" to "password1", "jPushId" to "")).getAsJsonObject("data")
        val token = login["token"].asString
        call("PUT", "user/sex", token, form = mapOf("sex" to sex))
        val avatar = server.upload("bmlg_img", phone.toByteArray())
        call("PUT", "user/initInfo", token, json = mapOf("nickname" to nickname, "datingCity" to "杭州市",
                "birthday" to 631152000000L, "height" to "170", "weight" to "55", "professionIds" to "11",
                "skillIds" to "1", "datingProgramIds" to "1", "expectedTypeIds" to "1",
                "reviews" to listOf(mapOf("type" to 1, "url" to avatar)),
                "thirdPartyAccounts" to listOf(mapOf("type" to 1, "account" to "10001"), mapOf("type" to 2, "account" to "wx$phone"))))
        if (signIn) App.app.saveUserInfo(LoginModel().apply {
            this.token = token
            userId = login["userId"].asString
            status = 3
        })
        return server.byPhone(phone)
    }
}
