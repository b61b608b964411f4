/*
 * Robolectric tests that take each account job through the real screens. WelcomeActivity hands off
 * to BaiMoActivity, whose fragment in R.id.base is the current login, register or sign-up step,
 * and the tests type and click by view id as a user would. Replies come back asynchronously, so
 * each step waits with waitFor before reading the next screen or toast. Each test then checks both
 * sides: the shared server's records (byPhone, tokens, smsCode, blobs) and the app's stored
 * session in SPUtil, DataRetrofit.token and Cache.userInfo.
 */
package com.velvarel.baimo

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaRecorder
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.callenia.utils.utils.SPUtil
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.velvarel.baimo.common.AudioManager
import com.velvarel.baimo.view.BaiMoActivity
import com.velvarel.baimo.view.FlashScreenActivity
import com.velvarel.baimo.view.login.NewChoiceSexFragment
import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.view.login.EditInfoActivity
import com.velvarel.baimo.view.login.IntroduceActivity
import com.velvarel.baimo.view.login.NewInfo1Fragment
import com.velvarel.baimo.view.login.NewInfo2Fragment
import com.velvarel.baimo.view.login.NewLoginFragment
import com.velvarel.baimo.view.login.NewRegisterFragment
import com.velvarel.baimo.view.login.WelcomeActivity
import com.velvarel.baimo.view.main.MainActivity
import com.velvarel.network.model.Base401
import com.velvarel.network.model.BaseError
import com.velvarel.network.network.DataRetrofit
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import stubserver.BackendServer

/** The account jobs, driven from the welcome screen through the app's own screens. */
class AccountJobsTest : AppTest() {

    /** Welcome → login (type 0) or register (type 1): the BaiMoActivity the button opens. */
    private fun fromWelcome(button: Int): BaiMoActivity = hostOf(button).get()

    /**
     * Returns the controller rather than the activity so a test can recreate it. The host gets the
     * exact intent the welcome button started, extras included, just as a real tap would.
     */
    private fun hostOf(button: Int): ActivityController<BaiMoActivity> {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.findViewById<View>(button).performClick()
        return Robolectric.buildActivity(BaiMoActivity::class.java, shadowOf(welcome).nextStartedActivity).setup()
    }

    /**
     * The step on screen: whichever fragment now fills the R.id.base container.
     */
    private fun BaiMoActivity.top(): Fragment? = supportFragmentManager.findFragmentById(R.id.base)

    /**
     * Pops the next started intent, so each call consumes one. Inside waitFor, every poll drops an
     * intent that does not match, and null means nothing more was started.
     */
    private fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity

    /**
     * Both helpers throw if the fragment has no view yet.
     */
    private fun Fragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)
    private fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick()


    /** Clicks the view showing this text inside a dialog, as a finger would. */
    private fun Dialog.clickText(text: String) = texts(window!!.decorView, text).first().performClick()

    /** A user registered on the stand-in (status 1); with sex, past the sex step (status 2). */
    private fun registered(sex: Int? = null): String {
        val phone = newPhone()
        // Code type 2 is the register code; the reset form uses type 3, as resetForgottenPassword
        // shows.
        call("GET", "sms/smsCode?codeType=2&userTel=$phone")
        // Registers through the API with the code the server recorded and with password1, the
        // password that login() types. The token is read from data.token of the reply.
        val token = call("POST", "user/register", form = mapOf("identifyCode" to server.smsCode(phone, "2")!!,
                "userTel" to phone, "userPwd" to "password1", "jPushId" to "")).getAsJsonObject("data")["token"].asString
        // Choosing the sex with that token moves the user to status 2, so logging in opens profile
        // step 1 instead of the sex step.
        if (sex != null) call("PUT", "user/sex", token, form = mapOf("sex" to sex))
        // Only the phone is returned; tests then log in again through the screens.
        return phone
    }

    private fun login(phone: String): BaiMoActivity {
        val host = fromWelcome(R.id.login)
        val form = host.top() as NewLoginFragment
        form.type(R.id.admin, phone)
        // password1 is also what newUser accounts start with, as the last check of
        // resetForgottenPassword shows.
        form.type(R.id.pwd, "password1")
        // Returns right after the tap. The login reply is asynchronous, so callers wait for the
        // screen it leads to.
        form.click(R.id.login)
        return host
    }

    /** A real small file in the app's cache, as the picker hands it back: compressed only when the request asked for it. */
    private fun picked(name: String) = LocalMedia().apply {
        // The file's content is its own name, so a test can compare an uploaded blob against that
        // name, for example avatar.png.
        val f = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeText(name) }
        path = f.path
        // Reads the selection config the app set when it opened the picker, so a compressed path
        // appears only when the app asked for compression.
        if (PictureSelectionConfig.getInstance().isCompress) {
            compressPath = f.path
            isCompressed = true
        }
    }

    /** Picks a row of the latest list picker. */
    private fun pick(row: Int) {
        // Rows count from zero. The values noted beside each call are what the app's lists hold at
        // that row.
        waitFor("picker") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row)
    }

    /** Ticks these names in the latest choice sheet, then confirms with its button. */
    private fun choose(confirm: Int, vararg names: String) {
        waitFor("sheet") { (ShadowDialog.getLatestDialog() as? QMUIBottomSheet)?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog() as QMUIBottomSheet
        // Rows fill in after the sheet shows, so this waits for at least one checkbox.
        waitFor("sheet rows") { views<CheckBox>(sheet.window!!.decorView).isNotEmpty() }
        // Checkboxes are looked up again for each name, because a click may rebind rows. A name
        // that is not on screen throws.
        names.forEach { name -> views<CheckBox>(sheet.window!!.decorView).first { it.text.toString() == name }.performClick() }
        // The confirm button's id differs by sheet: sure for the choices on step 1, add for the
        // skills on step 2.
        sheet.contentView.findViewById<View>(confirm).performClick()
    }

    @Test
    fun registerWithPhoneCodeAndPassword() {
        // a rotation restores the one register form; it stacks no second copy on it
        val host = hostOf(R.id.register).recreate().get()
        // A single back stack entry after recreate shows the form was restored, not added a second
        // time.
        assertEquals(1, host.supportFragmentManager.backStackEntryCount)
        val form = host.top() as NewRegisterFragment
        val phone = newPhone()
        form.type(R.id.admin, phone)
        form.click(R.id.yzm_btn)
        // The code is read from the server's record of type 2 once the request has reached it.
        waitFor("sms") { server.smsCode(phone, "2") != null }
        form.type(R.id.yzm, server.smsCode(phone, "2")!!)
        form.type(R.id.pwd, "password1")
        form.click(R.id.register)
        waitFor("sex step") { host.top() is NewChoiceSexFragment }
        // Registering alone gives status 1, both on the server and in SPUtil.
        assertEquals(1, server.byPhone(phone).status)
        assertEquals(1, SPUtil.getInt("status"))
        // The app holds the one token the server issued for this user; single fails if there are
        // none or several.
        assertEquals(server.tokens.entries.single { it.value == server.byPhone(phone).id }.key, DataRetrofit.token)
    }

    @Test
    fun logInWithPhoneAndPassword() {
        // With signIn = false, the account exists on the server but the app stores no session for
        // it.
        val me = newUser(signIn = false)
        val host = login(me.phone)
        waitFor("main") { host.next()?.component?.className == MainActivity::class.java.name }
        // Status 3, a finished profile, is why this login goes to MainActivity.
        assertEquals(3, SPUtil.getInt("status"))
        assertEquals(me.phone, SPUtil.getString("phone"))
        assertEquals(me.nickname, Cache.userInfo!!.nickname)
        // the stored session opens main on the next start
        val flash = Robolectric.buildActivity(FlashScreenActivity::class.java).setup().get()
        // A new FlashScreenActivity reads the stored session and goes straight to main.
        waitFor("main again") { flash.next()?.component?.className == MainActivity::class.java.name }
    }

    @Test
    fun resetForgottenPassword() {
        val me = newUser(signIn = false)
        val host = fromWelcome(R.id.login)
        (host.top() as NewLoginFragment).click(R.id.forget_pwd)
        // The forgotten-password link reuses NewRegisterFragment, relabelled, as the reset form.
        waitFor("reset form") { host.top() is NewRegisterFragment }
        val form = host.top() as NewRegisterFragment
        assertEquals("修改密码", form.requireView().findViewById<TextView>(R.id.register).text.toString())
        form.type(R.id.admin, me.phone)
        form.click(R.id.yzm_btn)
        // The reset flow asks for code type 3.
        waitFor("sms") { server.smsCode(me.phone, "3") != null }
        form.type(R.id.yzm, server.smsCode(me.phone, "3")!!)
        form.type(R.id.pwd, "newpassword")
        form.click(R.id.register)
        // After a reset the app logs in and opens main.
        waitFor("main") { host.next()?.component?.className == MainActivity::class.java.name }
        // Checked directly against the API: the new password logs in with 200, and the old one is
        // refused with 400.
        assertEquals(200, call("POST", "user/pwdLogin", form = mapOf("userTel" to me.phone, "userPwd" to "newpassword"))["code"].asInt)
        assertEquals(400, call("POST", "user/pwdLogin", form = mapOf("userTel" to me.phone, "userPwd" to "password1"))["code"].asInt)
    }

    @Test
    fun chooseSexOnce() {
        val phone = registered()
        val host = login(phone)
        waitFor("sex step") { host.top() is NewChoiceSexFragment }
        val sex = host.top()!!
        // Confirming with no sex picked only shows a toast and stays on this step.
        sex.click(R.id.determine)
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast())
        sex.click(R.id.sex_woman)
        sex.click(R.id.determine)
        // The confirmation dialog must be accepted before the choice is sent.
        ShadowDialog.getLatestDialog().clickText("确定")
        waitFor("profile step 1") { host.top() is NewInfo1Fragment }
        // The woman button is stored as sex 0.
        assertEquals(0, server.byPhone(phone).sex)
        // Choosing the sex raises the status from 1 to 2.
        assertEquals(2, server.byPhone(phone).status)
    }

    @Test
    fun completeProfileInTwoSteps() {
        // Granted up front so no permission request interrupts the picking, filming or recording
        // steps.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With sex = 1 the sex step is skipped, and login lands on profile step 1.
        val phone = registered(sex = 1)
        val host = login(phone)
        waitFor("profile step 1") { host.top() is NewInfo1Fragment }
        val step1 = host.top()!!
        // avatar: the gallery, then the picked file as the picker hands it back
        step1.click(R.id.head_img)
        (ShadowDialog.getLatestDialog() as QMUIBottomSheet).contentView.findViewById<View>(R.id.picture).performClick()
        // The gallery option starts the picker activity; its result is handed back below the way
        // the picker would return it.
        val picker = host.next()!!
        assertEquals(PictureSelectorActivity::class.java.name, picker.component!!.className)
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(picked("avatar.png"))))
        step1.type(R.id.nick_name, "小明")
        step1.click(R.id.appointment_address)
        waitFor("city picker") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        pick(1); pick(0)   // 浙江省, 杭州市
        step1.click(R.id.birthday)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1995, 4, 20) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        step1.click(R.id.work)
        waitFor("job picker") { (ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true) }
        pick(0); pick(0)   // 互联网, 程序员
        step1.click(R.id.appointment_theme)
        // Two themes are ticked; they reach the server as ids 1,4.
        choose(R.id.sure, "看电影", "唱K")
        step1.click(R.id.expect_object)
        // This choice is stored as expectedTypeIds 3.
        choose(R.id.sure, "阳光开朗")
        // a voice introduction, held for more than three seconds
        val voiceBtn = step1.requireView().findViewById<View>(R.id.voice_btn)
        // Pressing the button starts recording; the lift below stops it.
        voiceBtn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // AudioManager's recorder is private, so reflection fetches it now, while it exists, so
        // its state can be checked after it is released.
        val recorder = AudioManager::class.java.getDeclaredField("mMediaRecorder").apply { isAccessible = true }.get(AudioManager) as MediaRecorder
        // Waits past the three-second minimum with 0.2 s to spare, using the fragment's own timer.
        waitFor("over three seconds") { (step1 as NewInfo1Fragment).mTime > 3.2f }
        // Puts known bytes in the recording file so the uploaded voice blob can be compared at the
        // end.
        File(AudioManager.currentFilePath!!).writeBytes("#!AMR\n voice".toByteArray())
        voiceBtn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).state)   // the microphone is let go
        step1.click(R.id.sure)
        waitFor("profile step 2") { host.top() is NewInfo2Fragment }
        val step2 = host.top()!!
        // The qq and wx values end up as the user's third-party accounts, in this order.
        step2.type(R.id.qq, "123456")
        step2.type(R.id.wx, "wx_xiaoming")
        step2.click(R.id.height)
        pick(55)   // 175
        step2.click(R.id.weight)
        pick(30)   // 65
        step2.click(R.id.skill)
        // The skill sheet confirms with add; 旅行 is stored as skill id 4.
        choose(R.id.add, "旅行")
        step2.click(R.id.herself)
        // The introduction is edited in its own activity, built from the intent that step 2
        // started.
        val intro = Robolectric.buildActivity(IntroduceActivity::class.java, host.next()).setup().get()
        intro.findViewById<EditText>(R.id.introduce).setText("喜欢旅行")
        intro.findViewById<View>(R.id.rightButton).performClick()
        // The text comes back as a result and must show on step 2 before the form is sent.
        waitFor("introduction") { step2.requireView().findViewById<TextView>(R.id.herself).text.toString() == "喜欢旅行" }
        // Submitting step 2 finishes the profile and opens main.
        step2.click(R.id.register)
        waitFor("main") { host.next()?.component?.className == MainActivity::class.java.name }
        val me = server.byPhone(phone)
        // A complete profile is status 3 on both sides.
        assertEquals(3, me.status)
        assertEquals(3, SPUtil.getInt("status"))
        // Each choice arrives as its stored value: the city name, job id 11, height 175, weight
        // 65, themes 1,4, type 3 and skill 4.
        assertEquals(listOf("小明", "杭州市", "11", "175", "65", "1,4", "3", "4", "喜欢旅行"), listOf(me.nickname, me.datingCity,
                me.professionIds, me.height, me.weight, me.datingProgramIds, me.expectedTypeIds, me.skillIds, me.presentation))
        assertEquals("1995-05-20", TimeUtils.millis2String(me.birthday, "yyyy-MM-dd"))
        assertEquals(listOf("123456", "wx_xiaoming"), me.thirdParty.map { it.account })
        // Both uploads reached the server with the bytes written earlier: the avatar file holds
        // its own name, and the voice file holds the header text.
        assertEquals("avatar.png", String(server.blobs[me.avatar]!!.data))
        assertEquals("#!AMR\n voice", String(server.blobs[me.voice]!!.data))
    }

    @Test
    fun aScrolledChoiceListShowsOnlyTheTickedItemAsTicked() {
        // a list longer than its sheet, so rows scrolled away are bound again for other items
        val more = (6..30).map { i -> BackendServer.Type().apply { id = i; name = "节目$i" } }
        // The server's list is changed under its lock, as are the other server edits in these
        // tests.
        synchronized(server) { server.datingPrograms.addAll(more) }
        try {
            val host = login(registered(sex = 1))
            waitFor("profile step 1") { host.top() is NewInfo1Fragment }
            host.top()!!.click(R.id.appointment_theme)
            waitFor("sheet rows") { (ShadowDialog.getLatestDialog() as? QMUIBottomSheet)?.let { views<CheckBox>(it.window!!.decorView).isNotEmpty() } == true }
            val sheet = ShadowDialog.getLatestDialog() as QMUIBottomSheet
            // Only 看电影 is ticked.
            views<CheckBox>(sheet.window!!.decorView).first { it.text.toString() == "看电影" }.performClick()
            val list = sheet.contentView.findViewById<RecyclerView>(R.id.recyclerView)
            // After 3000 px down, the rows on screen are reused ones, and none of them may show a
            // tick.
            list.scrollBy(0, 3000)
            assertEquals(listOf<String>(), views<CheckBox>(list).filter { it.isChecked }.map { it.text.toString() })
            // Scrolling 6000 px up goes back past the top, where 看电影 must be the only ticked row.
            list.scrollBy(0, -6000)
            assertEquals(listOf("看电影"), views<CheckBox>(list).filter { it.isChecked }.map { it.text.toString() })
        } finally {
            // The extra programs are removed again so other tests see the default list.
            synchronized(server) { server.datingPrograms.removeAll(more) }
        }
    }

    @Test
    fun editMyProfile() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Signed in with a known nickname, so the value the edit screen loads can be recognised.
        val me = newUser(nickname = "旧名字")
        val flash = Robolectric.buildActivity(FlashScreenActivity::class.java).setup().get()
        // peek leaves the intent in place, so flash.next() below still gets it.
        waitFor("main") { shadowOf(flash).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, flash.next()).setup().get()
        (texts(main.window.decorView, "我的").single().parent as View).performClick()
        Thread.sleep(350)   // the app drops a tap within 333 ms of the last one
        // Opens EditInfoActivity; its intent is picked up on the next line.
        main.findViewById<View>(R.id.edit_info).performClick()
        val edit = Robolectric.buildActivity(EditInfoActivity::class.java, main.next()).setup().get()
        val field = { id: Int -> edit.findViewById<TextView>(id).text.toString() }
        // The form fills in asynchronously, so waiting on the nickname means the profile has
        // loaded.
        waitFor("stored profile") { field(R.id.nick_name) == "旧名字" }
        // The other fields show newUser's stored values, formatted for display, such as 170cm,
        // 55kg, and wx followed by the phone.
        assertEquals(listOf("杭州市", "1990-01-01", "程序员", "170cm", "55kg", "唱歌", "10001", "wx${me.phone}"),
                listOf(R.id.appointment_address, R.id.birthday, R.id.work, R.id.height, R.id.weight, R.id.skill, R.id.qq, R.id.wx).map(field))
        // a new picture from the camera goes up at once
        edit.findViewById<View>(R.id.head_img).performClick()
        (ShadowDialog.getLatestDialog() as QMUIBottomSheet).contentView.findViewById<View>(R.id.photo).performClick()
        // The camera option's result goes back to the edit screen, which uploads it without
        // waiting for save.
        shadowOf(edit).receiveResult(edit.next(), Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(picked("camera.png"))))
        waitFor("avatar") { ShadowToast.getTextOfLatestToast() == "上传成功" }
        // The avatar blob now holds camera.png, the file's content.
        assertEquals("camera.png", String(server.blobs[me.avatar]!!.data))
        edit.findViewById<EditText>(R.id.nick_name).setText("新名字")
        edit.findViewById<View>(R.id.appointment_address).performClick()
        pick(0); pick(1)   // 广东省, 深圳市
        // Saving sends the new name and city, then finishes the screen.
        edit.findViewById<View>(R.id.save_info).performClick()
        waitFor("saved") { edit.isFinishing }
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        // Fields left untouched keep their ids: skill 1 and job 11.
        assertEquals(listOf("新名字", "深圳市", "1", "11"), listOf(me.nickname, me.datingCity, me.skillIds, me.professionIds))
        // The cached profile is refreshed as well.
        assertEquals("新名字", Cache.userInfo!!.nickname)
    }

    @Test
    fun expiredSessionLogsOutToWelcome() {
        val me = newUser()
        // Removing every token of this user makes the server treat the next call as logged out.
        synchronized(server) { server.tokens.values.removeAll { it == me.id } }
        val flash = Robolectric.buildActivity(FlashScreenActivity::class.java).setup().get()
        // The splash screen's first call fails, so it goes to welcome.
        waitFor("welcome") { flash.next()?.component?.className == WelcomeActivity::class.java.name }
        assertEquals("登录信息过期，请重新登录", ShadowToast.getTextOfLatestToast())
        // The session is cleared on the client: no token and status 0.
        assertEquals("", DataRetrofit.token)
        assertEquals(0, SPUtil.getInt("status"))
    }

    @Test
    fun bannedAccountShowsTheBanDialog() {
        val me = newUser(signIn = false)
        // The flags are set under the server's lock, before the login asks for the account.
        synchronized(server) {
            me.banned = true
            me.closedReason = "发布违规内容"
        }
        val host = login(me.phone)
        // Waits until a showing dialog has text that starts with 账户已封禁.
        waitFor("ban dialog") { ShadowDialog.getLatestDialog()?.isShowing == true && ShadowDialog.getLatestDialog().window!!.decorView.let { texts(it).any { t -> t.startsWith("账户已封禁") } } }
        // The closed reason from the server appears in the dialog.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.startsWith("发布违规内容") })
        // Nothing was started, and no token was kept.
        assertNull(host.next())
        assertEquals("", DataRetrofit.token)
    }

    // ------------------------------------------------------------ rules and error paths

    @Test
    fun registerChecksPhoneCodeAndPassword() {
        val host = fromWelcome(R.id.register)
        val form = host.top()!!
        // With no phone at all, the code button only shows a toast.
        assertEquals("手机号不正确", said { form.click(R.id.yzm_btn) })
        // Seven digits still fail the phone check, even with a code and a valid password typed.
        form.type(R.id.admin, "1380013")
        form.type(R.id.yzm, "123456")
        form.type(R.id.pwd, "password1")
        assertEquals("手机号不正确", said { form.click(R.id.register) })
        val phone = newPhone()
        form.type(R.id.admin, phone)
        // Seven characters, one short of the 8 the rule needs.
        form.type(R.id.pwd, "pass777")
        assertEquals("密码长度为8到16位", said { form.click(R.id.register) })
        form.type(R.id.pwd, "password1")
        // An empty code fails the six-digit check.
        form.type(R.id.yzm, "")
        assertEquals("验证码是六位的数字", said { form.click(R.id.register) })
        form.click(R.id.yzm_btn)
        waitFor("sms") { server.smsCode(phone, "2") != null }
        // A code certain to differ from the one sent: 111111 if the sent code is 000000, otherwise
        // 000000.
        form.type(R.id.yzm, if (server.smsCode(phone, "2") == "000000") "111111" else "000000")
        // Cleared so waitForToast can only see the reply to this attempt.
        ShadowToast.reset()
        form.click(R.id.register)
        waitForToast("验证码错误")
        // A rejected code creates no user and leaves the form showing.
        assertNull(server.byPhone(phone))
        assertTrue(host.top() is NewRegisterFragment)
    }

    @Test
    fun loginChecksAccountAndPasswordThenShowsTheRefusal() {
        val me = newUser(signIn = false)
        val host = fromWelcome(R.id.login)
        val form = host.top()!!
        // Empty account.
        assertEquals("账号不能为空", said { form.click(R.id.login) })
        form.type(R.id.admin, me.phone)
        form.type(R.id.pwd, "pass777")
        // Password too short.
        assertEquals("密码长度为8到16位", said { form.click(R.id.login) })
        // Long enough, but not the account's password.
        form.type(R.id.pwd, "password2")
        ShadowToast.reset()
        form.click(R.id.login)
        waitForToast("手机号或密码错误")
        // The refusal also shows the error view on the form.
        assertEquals(View.VISIBLE, form.requireView().findViewById<View>(R.id.error).visibility)
        assertEquals("", DataRetrofit.token)
        assertNull(host.next())
    }

    @Test
    fun envelopeBecomesDataOrError() {
        val banned = newUser(signIn = false)
        // The ban and its reason are set under the server's lock before any call is made.
        synchronized(server) {
            banned.banned = true
            banned.closedReason = "违规"
        }
        // A registered user, used for the 409 and, once its token is removed, for the 401.
        val me = newUser()
        assertEquals("", outcome(DataRetrofit.voice()))   // 200 without data
        (outcome(DataRetrofit.smsCode("2", me.phone)) as BaseError).let {
            assertEquals(409, it.code)
            assertEquals("该手机号已注册", it.msg)
        }
        (outcome(DataRetrofit.pwdLogin(banned.phone, "password1", "")) as BaseError).let {
            // A banned login gives 405, with the closed reason carried in the error.
            assertEquals(405, it.code)
            assertEquals("违规", it.closeReason)
        }
        synchronized(server) { server.tokens.values.removeAll { it == me.id } }
        // Once the token is gone, the error arrives as a Base401.
        assertTrue(outcome(DataRetrofit.simpleInfo()) is Base401)
    }

    @Test
    fun signUpScreensShowErrorsAndLogOutOnExpiry() {
        val phone = registered(sex = 1)
        val host = login(phone)
        waitFor("profile step 1") { host.top() is NewInfo1Fragment }
        val step1 = host.top() as NewInfo1Fragment
        // showError maps codes to toasts: 403 and 500 each have their own text.
        assertEquals("参数错误", said { step1.showError(BaseError().apply { code = 403 }) })
        assertEquals("500错误", said { step1.showError(BaseError().apply { code = 500 }) })
        synchronized(server) { server.tokens.values.removeAll { it == server.byPhone(phone).id } }
        // Clicking work sends a request that meets the 401 and logs the user out.
        step1.click(R.id.work)
        waitFor("welcome") { host.next()?.component?.className == WelcomeActivity::class.java.name }
        assertEquals("", DataRetrofit.token)
        assertEquals(0, SPUtil.getInt("status"))
        // logged out already: a late 401 does nothing more
        step1.showError(Base401())
        // No second welcome screen is started.
        assertNull(host.next())
    }

    /**
     * Resets first, so null means the action showed no toast.
     */
    private fun said(action: () -> Unit): String? {
        ShadowToast.reset()
        action()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Waits for the call's value or error and returns whichever arrived. The call must emit one of
     * the two, because completion alone leaves done false.
     */
    private fun outcome(call: Observable<*>): Any? {
        var result: Any? = null
        var done = false
        call.subscribe({ result = it; done = true }, { result = it; done = true })
        waitFor("reply") { done }
        return result
    }

    /**
     * The text of every TextView under v.
     */
    private fun texts(v: View): List<String> = views<TextView>(v).map { it.text.toString() }

    /**
     * Only the TextViews whose text equals the given text exactly.
     */
    private fun texts(v: View, text: String) = views<TextView>(v).filter { it.text.toString() == text }

    /**
     * Keeps only the views of type T among those that all(v) yields under v.
     */
    private inline fun <reified T : View> views(v: View): List<T> = all(v).filterIsInstance<T>()

}
