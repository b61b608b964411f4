/*
 * Drives the Mine tab's screens the way a user would, against a BackendServer whose state each
 * test sets up and inspects. Each test registers users through the AppTest helpers, cold-starts
 * the app with mineTab, taps through menu rows, dialogs and lists, and checks what the screens
 * show against what the server recorded. Every read or write of server state is wrapped in
 * synchronized(server), because the server answers the app from other threads. Tests that need a
 * failing load break one server record, run the load through failed, and then repair the record
 * before retrying. Taps go through tap, which waits out the app's double-tap guard and then lets
 * the main looper run.
 */
package com.velvarel.baimo

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.callenia.utils.utils.SPUtil
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.suke.widget.SwitchButton
import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.view.FlashScreenActivity
import com.velvarel.baimo.view.InSquareFragment
import com.velvarel.baimo.view.coninfo.ConInfoActivity
import com.velvarel.baimo.view.h5.ServiceDetailActivity
import com.velvarel.baimo.view.login.WelcomeActivity
import com.velvarel.baimo.view.main.MainActivity
import com.velvarel.baimo.view.main.fragment.MineFragment
import com.velvarel.baimo.view.mine.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.BackendServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** The jobs of the Mine tab, driven through its screens against the backend stand-in. */
class MineJobsTest : AppTest() {

    // ------------------------------------------------------------ helpers

    private fun menu(mine: MineFragment, title: String) = tapText(mine.requireView().findViewById(R.id.rv), title)

    /** Cold start with the stored session, then the "我的" tab. */
    private fun mineTab(): Pair<MainActivity, MineFragment> {
        // FlashScreenActivity reads the stored session and starts the next screen; MainActivity is
        // then built from that exact intent so any extras it carries reach it.
        val flash = Robolectric.buildActivity(FlashScreenActivity::class.java).setup().get()
        // Captured inside the waitFor condition, because nextStartedActivity removes the intent
        // from the queue and can only be read once.
        var next: Intent? = null
        waitFor("main") { shadowOf(flash).nextStartedActivity?.also { next = it } != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Child 3 of the bottom bar is the tab that holds MineFragment; single() below fails if
        // the tap did not attach exactly one.
        tap((main.findViewById<ViewGroup>(R.id.bottom)).getChildAt(3))
        val mine = main.supportFragmentManager.fragments.filterIsInstance<MineFragment>().single()
        // The menu list is filled only after the server answers, so the rows cannot be tapped
        // until it is non-empty.
        waitFor("menu") { mine.list.isNotEmpty() }
        return main to mine
    }

    /** Taps as a user does: the app drops taps within 333 ms of the last one. */
    private fun tap(v: View) {
        // 350 ms is just over the 333 ms window in which the app ignores a second tap; without the
        // sleep, back-to-back taps would be dropped.
        Thread.sleep(350)
        // performClick returns false when the view has no click listener, so a tap on the wrong
        // view fails here rather than silently doing nothing.
        assertTrue("tap on $v", v.performClick())
        // An always-true condition makes waitFor idle the main looper exactly once, so the work
        // posted by the click runs before the next step.
        waitFor { true }
    }

    /**
     * Walks the tree depth first and returns each TextView, which includes EditText and buttons,
     * in layout order. Other views yield nothing.
     */
    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The view showing this text, or its nearest clickable parent. */
    private fun tapText(root: View, text: String) {
        // Matches the whole text exactly, so "手机号" does not match a row that only contains it.
        var v: View = texts(root).firstOrNull { it.text.toString() == text } ?: throw AssertionError("no \"$text\"")
        // Rows often put the listener on a container rather than on the label, so this climbs
        // parents until it reaches one with a click listener.
        while (!v.hasOnClickListeners()) v = v.parent as View
        tap(v)
    }

    private fun row(rv: RecyclerView, i: Int): View {
        // Rows arrive after the server replies; the adapter must hold more than i items before
        // position i can be bound.
        waitFor("row $i") { rv.adapter!!.itemCount > i }
        // A RecyclerView binds only the rows that fit. Width 1080 exactly and height up to 20000
        // lets every row of these short lists be laid out, so the next line finds a holder instead
        // of null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, rv.measuredWidth, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Scrolls a list to its top, then to its end, where its SmartRefreshLayout loads more. */
    private fun loadMore(rv: RecyclerView) {
        // A fixed height of 100 is smaller than the content, so the list can scroll and reach its
        // end.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 100)
        // Going to the top first makes the next scroll a fresh arrival at the end. Repeating
        // loadMore after a failure then triggers a second load-more.
        rv.scrollBy(0, -100_000)
        waitFor { true }
        rv.scrollBy(0, 100_000)
        waitFor { true }
    }

    /** Runs a load that the stand-in answers with an error ("参数错误"), and waits for that answer. */
    private fun failed(load: () -> Unit) {
        // The count is taken before the load so that an identical toast from earlier in the test
        // cannot satisfy the wait.
        val shown = ShadowToast.shownToastCount()
        load()
        // Both checks are needed: the count proves a new toast appeared, and the text proves it
        // was this error.
        waitFor("failed load") { ShadowToast.shownToastCount() > shown && ShadowToast.getTextOfLatestToast() == "参数错误" }
    }

    private fun <T : Activity> opened(from: Activity, type: Class<T>): T {
        // nextStartedActivity pops the oldest started intent, so calls must follow the order in
        // which the screens were opened.
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing opened from $from")
        // Compares the component's class name; the !! throws if the intent has no explicit
        // component.
        assertEquals(type.name, intent.component!!.className)
        // Building from the captured intent passes its extras to the new screen, as the real start
        // would.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * The most recently created dialog, which may already have been dismissed; callers check
     * isShowing where that matters.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()


    /** What the picker hands back for one chosen file. */
    private fun pick(from: Activity, file: File, compressed: Boolean) {
        // Screens started elsewhere share the queue; the picker is the start with a request code.
        val request = generateSequence { shadowOf(from).nextStartedActivityForResult }.firstOrNull { it.requestCode >= 0 }
            ?: throw AssertionError("no picker")
        // compressPath is set only for compressed picks, matching the compressed flag on the same
        // media entry.
        val media = LocalMedia().apply { path = file.path; isCompressed = compressed; if (compressed) compressPath = file.path }
        // Delivers RESULT_OK with the one chosen entry to the activity that asked, as the picker
        // would.
        shadowOf(from).receiveResult(request.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(media)))
    }

    /**
     * Files go in the app's cache dir, which the app can read under Robolectric; an empty byte
     * array gives a zero-length file.
     */
    private fun file(name: String, bytes: ByteArray) = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(bytes) }

    /**
     * Granted up front so the screens' runtime permission checks pass and they go straight to the
     * picker.
     */
    private fun grant(vararg p: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*p)

    /** Another user orders n chat unlocks from me (20 yuan each), which the test then marks paid. */
    private fun paidIncome(me: BackendServer.User, buyer: BackendServer.User, n: Int) {
        // server.tokens maps each token to a user id, so the buyer's session is found by value;
        // first throws if the buyer has no token.
        val token = synchronized(server) { server.tokens.entries.first { it.value == buyer.id }.key }
        // Twelve orders at 20 yuan each give a balance of 240; one order gives 20.
        repeat(n) { call("POST", "order/chat", token, form = mapOf("sellerId" to me.id, "totalAmount" to 20)) }
        // Marks every order sold by me as paid, including orders from earlier calls, so only paid
        // income counts toward the balance.
        synchronized(server) { server.orders.values.filter { it.seller == me.id }.forEach { it.paid = true } }
    }

    // ------------------------------------------------------------ jobs

    @Test
    fun mineTabShowsMyCardMenuAndMyPosts() {
        // A woman's profile: the menu checked below has "认证" and no "会员", unlike the man's menu in
        // the VIP test.
        newUser(sex = 2, nickname = "小美")
        (1..8).forEach { call("POST", "dynamic/addDynamic", App.app.token, form = mapOf("content" to "第${it}条")) }
        val (main, mine) = mineTab()
        val v = mine.requireView()
        assertEquals("小美", v.findViewById<TextView>(R.id.nick_name).text.toString())
        assertEquals("摩羯座", v.findViewById<TextView>(R.id.constellation).text.toString())
        assertEquals("上海市", v.findViewById<TextView>(R.id.city).text.toString())
        assertEquals(listOf("钱包", "设置", "相册", "关注", "认证", "客服"), mine.list.map { it.title })
        assertEquals(6, v.findViewById<RecyclerView>(R.id.rv).adapter!!.itemCount)
        val posts = mine.childFragmentManager.fragments.filterIsInstance<InSquareFragment>().single()
        assertEquals(v.findViewById<View>(R.id.dynamic_list), posts.requireView().parent)
        // The first page holds 6 of the 8 posts; the remaining 2 arrive only after scrolling to
        // the end.
        waitFor("my posts") { posts.adapter.data.size == 6 }
        // Laid out in the window, my posts take their height under the menu, newest first.
        val rows = posts.getRv()
        // The window's layout gives the list its children; six children with positive height prove
        // the post list is not collapsed under the menu.
        waitFor("rows") { rows.childCount == 6 }
        assertTrue((0 until 6).all { rows.getChildAt(it).height > 0 })
        // Newest first: posts 8 down to 3 make the first page of six.
        assertEquals((8 downTo 3).map { "第${it}条" }, posts.adapter.data.map { it.content })
        // Scrolled to its end, the tab loads my older posts, and the status bar follows the scroll.
        // A load that fails (the stand-in chokes on a post without author) keeps the cursor.
        val scroll = v.findViewById<ScrollView>(R.id.scroll)
        // A Post with no fields set; the server fails the whole page when it serves this one.
        val broken = BackendServer.Post()
        synchronized(server) { server.posts[0] = broken }
        // The failed load must leave the paging cursor unchanged, or the retry below would skip
        // posts 2 and 1.
        failed { scroll.scrollTo(0, 100_000) }
        // Once the broken post is removed, the retry can succeed.
        synchronized(server) { server.posts.remove(0) }
        // Scrolling back to the top first lets the next scroll to the end start a new load-more.
        scroll.scrollTo(0, 0)
        waitFor { true }
        scroll.scrollTo(0, 100_000)
        // With the cursor kept, the retry brings posts 2 and 1, making the full list of eight.
        waitFor("older posts") { posts.adapter.data.size >= 8 }
        assertEquals((8 downTo 1).map { "第${it}条" }, posts.adapter.data.map { it.content })
        val decor = main.window.decorView
        // Scrolled down, the light status bar flag is set; back at the top it is cleared, so the
        // flag follows the scroll position.
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        scroll.scrollTo(0, 0)
        // Checked right after scrollTo with no looper idle, so the flag must change synchronously
        // in the scroll callback.
        assertEquals(0, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
    }

    /**
     * Recreating the activity restores the fragments, and this checks the restored Mine tab does
     * not attach a second post list or lose the one it has.
     */
    @Test
    fun mineTabRecreatedKeepsOnePostList() {
        newUser()
        val flash = Robolectric.buildActivity(FlashScreenActivity::class.java).setup().get()
        var next: Intent? = null
        waitFor("main") { shadowOf(flash).nextStartedActivity?.also { next = it } != null }
        // The controller is kept rather than get(), because recreate needs it.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        tap((main.get().findViewById<ViewGroup>(R.id.bottom)).getChildAt(3))
        main.recreate()
        waitFor { true }
        val mine = main.get().supportFragmentManager.fragments.filterIsInstance<MineFragment>().single()
        // single() fails on both outcomes: zero restored post lists or duplicated ones.
        val posts = mine.childFragmentManager.fragments.filterIsInstance<InSquareFragment>().single()
        assertEquals(mine.requireView().findViewById<View>(R.id.dynamic_list), posts.requireView().parent)
    }

    @Test
    fun buyVipGoesToAlipayAndStaysNonVipUntilPaidThenRenew() {
        // A man's menu has "会员" first and no "认证".
        val me = newUser(sex = 1)
        val (main, mine) = mineTab()
        assertEquals(listOf("会员", "钱包", "设置", "相册", "关注", "客服"), mine.list.map { it.title })
        menu(mine, "会员")
        val vip = opened(main, VipRechargeActivity::class.java)
        val rv = vip.findViewById<RecyclerView>(R.id.rv)
        // Three plans are expected from the server; the label below shows the count of 3 next to a
        // string resource.
        waitFor("plans") { rv.adapter!!.itemCount == 3 }
        assertEquals("${vip.getString(R.string.jskcsjfs)}(3次)", vip.findViewById<TextView>(R.id.tv).text.toString())
        // Row 1 selects the second plan, whose price on the pay sheet is 151.2.
        tap(row(rv, 1))
        tap(vip.findViewById(R.id.sure))
        val sheet = dialog()
        assertEquals("151.2", sheet.findViewById<TextView>(R.id.pat_num).text.toString())
        tap(sheet.findViewById(R.id.pay))
        // Placing the order is the server-side effect of pay, and it happens before Alipay is
        // called.
        waitFor("order") { synchronized(server) { server.orders.values.any { it.buyer == me.id } } }
        // Under Robolectric the Alipay call does not succeed, so the app shows "支付失败" in a dialog.
        waitFor("Alipay answers") { texts(dialog().window!!.decorView).any { it.text.toString() == "支付失败" } }
        synchronized(server) {
            val order = server.orders.values.single { it.buyer == me.id }
            assertEquals("vip", order.kind)
            assertEquals(151.2, order.amount, 0.001)
            assertFalse(order.paid)
        }
        // An unpaid order must not make the user a VIP, either in the cached profile or on the
        // server.
        assertEquals(0, Cache.userInfo!!.isVip)
        assertEquals(0, call("GET", "my/commonInfo", App.app.token)["data"].asJsonObject["isVip"].asInt)

        // 90 days in ms is 90 × 24 × 3600 × 1000 = 7,776,000,000, beyond Int's maximum; the L
        // suffix keeps the product in Long.
        val until = System.currentTimeMillis() + 90L * 24 * 3600 * 1000
        synchronized(server) { server.orders.values.single { it.buyer == me.id }.paid = true; me.vipUntil = until }
        // A fresh cold start reloads the profile, so the menu now routes to the renewal screen
        // instead.
        val (main2, mine2) = mineTab()
        menu(mine2, "会员")
        val again = opened(main2, AgainVipRechargeActivity::class.java)
        waitFor("expiry") { again.findViewById<TextView>(R.id.times).text.startsWith("截止到") }
        // The expiry is formatted in local time with the same pattern, so the day shown matches
        // the day of vipUntil.
        assertEquals(SimpleDateFormat("截止到yyyy年MM月dd日").format(Date(until)), again.findViewById<TextView>(R.id.times).text.toString())
        assertEquals("立即续费享8折优惠", again.findViewById<TextView>(R.id.sure).text.toString())
        tap(again.findViewById(R.id.sure))
        // Renewing goes back to the regular plan screen.
        opened(again, VipRechargeActivity::class.java)
    }

    @Test
    fun walletBindAlipayWithdrawAndPageTheHistory() {
        // The buyer is registered but not signed in, so the app keeps my session; the server still
        // holds the buyer's token.
        val buyer = newUser(signIn = false)
        val me = newUser()
        paidIncome(me, buyer, 12)
        val (main, mine) = mineTab()
        menu(mine, "钱包")
        val wallet = opened(main, WalletActivity::class.java)
        // 12 paid chat orders at 20 yuan each give 240.0.
        waitFor("balance") { wallet.findViewById<TextView>(R.id.money).text.toString() == "240.0元" }
        // The withdrawable figure matches 95% of the balance: 240 × 0.95 = 228.0.
        assertEquals("228.0", wallet.findViewById<TextView>(R.id.price).text.toString())

        // With no Alipay account bound, the withdraw button first asks to bind; "确定" opens the
        // bind form.
        tap(wallet.findViewById(R.id.bt))
        tapText(dialog().window!!.decorView, "确定")
        val bind = dialog()
        bind.findViewById<EditText>(R.id.zfb_edit_account).setText("me@example.com")
        bind.findViewById<EditText>(R.id.zfb_edit_name).setText("张三")
        tap(bind.findViewById(R.id.bind_bt))
        waitForToast("绑定成功")
        assertEquals("me@example.com", synchronized(server) { me.aliAccount })

        // Once an account is bound, the same button opens the withdrawal form instead.
        tap(wallet.findViewById(R.id.bt))
        val propose = dialog()
        assertEquals("228.0", propose.findViewById<TextView>(R.id.money_num).text.toString())
        propose.findViewById<EditText>(R.id.zfb_edit_money).setText("20")
        tap(propose.findViewById(R.id.bind_bt))
        waitForToast("提现成功")
        // Withdrawing 20 records a transfer of 19.0 actually paid out, the same 95% as the
        // displayed figure.
        synchronized(server) { assertEquals(19.0, server.transfers.single { it.user == me.id }.realMoney, 0.001) }
        val result = opened(wallet, ProposeMoneyActivity::class.java)
        tap(result.findViewById(R.id.complete))
        // Closing the result screen makes the wallet reload: 240 − 20 = 220.0.
        waitFor("new balance") { wallet.findViewById<TextView>(R.id.money).text.toString() == "220.0元" }
        tap(wallet.findViewById(R.id.bt))
        // 220 × 0.95 = 209.0.
        assertEquals("209.0", dialog().findViewById<TextView>(R.id.money_num).text.toString())
        tap(dialog().findViewById(R.id.close))
        // Ten more transfers through the API make eleven withdrawals in all, one more than a page
        // of ten.
        repeat(10) { call("POST", "wallet/transfer", App.app.token, form = mapOf("beforeMoney" to 2, "afterMoney" to 1.9)) }

        tap(wallet.findViewById(R.id.rightButton))
        val detailed = opened(wallet, DetailedActivity::class.java)
        val income = detailed.supportFragmentManager.fragments.filterIsInstance<InTouchBalanceFragment>().single()
        val rv = income.requireView().findViewById<RecyclerView>(R.id.rv)
        // Twelve income records with ten per page, so two are left for the second page.
        waitFor("first page") { rv.adapter!!.itemCount == 10 }
        // A load-more that fails (the stand-in chokes on a record without kind) keeps the cursor.
        val oldest = synchronized(server) { server.orders.values.first { it.seller == me.id }.also { it.kind = null } }
        failed { loadMore(rv) }
        synchronized(server) { oldest.kind = "chat" }
        loadMore(rv)
        waitFor("second page") { rv.adapter!!.itemCount >= 12 }
        val rows = (rv.adapter as InTouchBalanceFragment.TouchBalanceAdapter).data
        // Exactly 12 with 12 distinct addTime values means the failed load added nothing and the
        // retry did not repeat any record.
        assertEquals(12, rows.size)
        assertEquals(12, rows.map { it.addTime }.distinct().size)
        // The newest record's source label for a chat order.
        assertEquals("支付聊天", texts(row(rv, 0)).single { it.id == R.id.from }.text.toString())

        // Page 1 of the pager holds the withdrawal list, which loads once it is shown.
        detailed.findViewById<ViewPager>(R.id.vp).currentItem = 1
        val out = detailed.supportFragmentManager.fragments.filterIsInstance<InUserTransferVoFragment>().single()
        val rv2 = out.requireView().findViewById<RecyclerView>(R.id.rv)
        waitFor("withdrawals") { rv2.adapter!!.itemCount == 10 }
        // A Transfer with no user makes the server fail the next page.
        val stray = BackendServer.Transfer()   // no user: the stand-in fails the request
        synchronized(server) { server.transfers.add(stray) }
        failed { loadMore(rv2) }
        synchronized(server) { server.transfers.remove(stray) }
        loadMore(rv2)
        waitFor("older withdrawals") { rv2.adapter!!.itemCount >= 11 }
        // After the ten direct withdrawals, the 20-yuan one made from the wallet is the oldest and
        // comes alone on the second page.
        assertEquals(11, rv2.adapter!!.itemCount)
        // The oldest withdrawal shows its 19.0 payout as a negative amount.
        assertEquals("-19.0", texts(row(rv2, 10)).single { it.id == R.id.money }.text.toString())
    }

    @Test
    fun albumAddPhotoWithPriceChangeItsPriceAndDelete() {
        val me = newUser()
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val (main, mine) = mineTab()
        menu(mine, "相册")
        val album = opened(main, AlbumActivity::class.java)
        val rv = album.findViewById<RecyclerView>(R.id.rv)
        // An empty album shows 9 slots to fill.
        waitFor("empty slots") { rv.adapter!!.itemCount == 9 }
        tap(row(rv, 0).findViewById(R.id.img))
        // The slot opens a chooser dialog; its picture option starts the picker, whose result pick
        // then supplies.
        tap(dialog().findViewById(R.id.picture))
        val photo = file("photo.jpg", "a photo".toByteArray())
        pick(album, photo, compressed = true)

        val set = opened(album, SetPriceActivity::class.java)
        tap(set.findViewById(R.id.lin))
        // The price list runs 0元 to 10元, as the last test checks, so item 5 is 5 yuan.
        ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).clickOnItem(5) }
        assertEquals("5元", set.findViewById<TextView>(R.id.price).text.toString())
        tap(set.findViewById(R.id.sub))
        waitForToast("上传成功")
        val item = synchronized(server) { server.album.values.single { it.owner == me.id } }
        assertEquals(5.0, item.price, 0.0)
        // The blob under the item's key holds the exact bytes of the picked file, so the upload
        // sent the file itself.
        assertEquals("a photo", String(synchronized(server) { server.blobs[item.url]!!.data }))
        // After the upload the album reloads and the first slot shows the price without the unit.
        waitFor("album reloaded") { texts(row(rv, 0)).single { it.id == R.id.price }.text.toString() == "5" }

        // Tapping a filled slot edits its price instead of opening the chooser.
        tap(row(rv, 0).findViewById(R.id.img))
        val edit = opened(album, SetPriceActivity::class.java)
        // The editor starts from the current price.
        assertEquals("5", edit.findViewById<TextView>(R.id.price).text.toString())
        tap(edit.findViewById(R.id.lin))
        // Item 8 is 8 yuan.
        ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).clickOnItem(8) }
        tap(edit.findViewById(R.id.sub))
        waitForToast("设置成功")
        assertEquals(8.0, synchronized(server) { item.price }, 0.0)

        tap(row(rv, 0).findViewById(R.id.delete))
        tapText(dialog().window!!.decorView, "确定")
        waitForToast("删除成功")
        assertTrue(synchronized(server) { server.album.values.none { it.owner == me.id } })
        // After deletion the album is back to its 9 empty slots.
        assertEquals(9, rv.adapter!!.itemCount)

        // An upload that fails closes the progress dialog and says so.
        tap(row(rv, 0).findViewById(R.id.img))
        tap(dialog().findViewById(R.id.picture))
        // A zero-length video makes the upload fail.
        pick(album, file("empty.mp4", ByteArray(0)), compressed = false)
        tap(opened(album, SetPriceActivity::class.java).findViewById(R.id.sub))
        waitForToast("上传异常，请重试")
        // The dialog checked is the latest one created, the upload progress dialog, which must be
        // dismissed on failure.
        assertFalse(dialog().isShowing)

        tap(row(rv, 0).findViewById(R.id.img))
        tap(dialog().findViewById(R.id.picture))
        // Submitted without choosing a price, so the item gets the default price checked below.
        pick(album, file("clip.mp4", "a clip".toByteArray()), compressed = false)
        tap(opened(album, SetPriceActivity::class.java).findViewById(R.id.sub))
        waitForToast("上传成功")
        synchronized(server) {
            val video = server.album.values.single { it.owner == me.id }
            // Type 2 marks a video; photos were added with type 1.
            assertEquals(2, video.type)
            // With no price picked, a video is saved at 1 yuan.
            assertEquals(1.0, video.price, 0.0)
            assertEquals("a clip", String(server.blobs[video.url]!!.data))
        }
    }

    @Test
    fun videoCertificationShowsCodeUploadsVideoAndStatus() {
        val me = newUser(sex = 2)
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (main, mine) = mineTab()
        menu(mine, "认证")
        val auth = opened(main, AuthenticationActivity::class.java)
        // The screen shows the code the server generated for this user; the user must show it in
        // the video.
        waitFor("code") { auth.findViewById<TextView>(R.id.tv1).text.toString() == "百陌 " + synchronized(server) { me.videoCode } }
        tap(auth.findViewById(R.id.img))
        pick(auth, file("me.mp4", "my video".toByteArray()), compressed = false)
        // The delete button appears only once a video has been picked.
        assertEquals(View.VISIBLE, auth.findViewById<View>(R.id.delete_photo).visibility)
        // With no upload token (the stand-in has no video storage for a while) the progress dialog
        // closes and says so.
        withoutStorage("bmlg_video") {
            tap(auth.findViewById(R.id.sub))
            // showedToast checks every toast shown so far, so a later toast cannot hide this one.
            waitFor("upload failure said") { ShadowToast.showedToast("上传异常，请重试") }
        }
        // The progress dialog the activity holds must be closed after a failed upload.
        assertFalse(auth.dialog!!.isShowing)
        // The bucket is back, so the same pick uploads this time.
        tap(auth.findViewById(R.id.sub))
        waitForToast("上传成功")
        // A successful upload closes the certification screen.
        assertTrue(auth.isFinishing)
        synchronized(server) {
            // Status 1 means under review, which the next fresh screen shows in its lin section.
            assertEquals(1, me.certStatus)
            assertEquals("my video", String(server.blobs[me.certVideo]!!.data))
        }
        val review = Robolectric.buildActivity(AuthenticationActivity::class.java).setup().get()
        waitFor("under review") { review.findViewById<View>(R.id.lin).visibility == View.VISIBLE }

        // Status 2 means certified; a fresh screen shows lin4, hides the submit button, and
        // updates the cached profile.
        synchronized(server) { me.certStatus = 2 }
        val done = Robolectric.buildActivity(AuthenticationActivity::class.java).setup().get()
        waitFor("certified") { done.findViewById<View>(R.id.lin4).visibility == View.VISIBLE }
        assertEquals(View.GONE, done.findViewById<View>(R.id.sub).visibility)
        assertEquals(1, Cache.userInfo!!.isVideoCert)
        // The Mine tab from the first cold start also shows the certified mark, so the change
        // reaches the already-open tab.
        assertEquals(View.VISIBLE, mine.requireView().findViewById<View>(R.id.real).visibility)
    }

    @Test
    fun followListUnfollowFollowAndOpenProfileThroughQuota() {
        val her = newUser(sex = 2, signIn = false, nickname = "小红")
        val me = newUser()
        call("POST", "attention", App.app.token, form = mapOf("targetId" to her.id))
        val (main, mine) = mineTab()
        menu(mine, "关注")
        val follows = opened(main, FollowListActivity::class.java)
        val rv = follows.findViewById<RecyclerView>(R.id.rv)
        waitFor("row") { rv.adapter!!.itemCount == 1 }
        assertEquals("小红", texts(row(rv, 0)).single { it.id == R.id.name }.text.toString())
        fun following() = synchronized(server) { server.follows.any { it.from == me.id && it.to == her.id } }
        // Starting from following, three taps go off, on, off; each wait needs both the server and
        // the row's data to agree.
        for (expected in listOf(false, true, false)) {
            tap(row(rv, 0).findViewById(R.id.img))
            waitFor("following = $expected") { following() == expected && (rv.adapter as FollowListActivity.Adapter).data[0].isattention == expected }
        }

        tap(row(rv, 0))
        // The tap on the row shows a quota dialog before the profile opens; the wait needs its
        // button to be on screen.
        waitFor("quota dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.bottom_bt)?.isShown == true }
        val quota = dialog()
        // The daily profile-view quota shows 2 views left.
        assertEquals("立即查看（今天剩余2次查看机会）", quota.findViewById<TextView>(R.id.bottom_bt).text.toString())
        tap(quota.findViewById(R.id.bottom_bt))
        val intent = shadowOf(follows).nextStartedActivity
        assertEquals(ConInfoActivity::class.java.name, intent.component!!.className)
        assertEquals(her.id, intent.getStringExtra("id"))
        // Her id is added to Cache.ids after the profile is opened through the quota.
        assertTrue(Cache.ids.contains(her.id))
    }

    @Test
    fun settingsPushPreferences() {
        val me = newUser()
        val (main, mine) = mineTab()
        menu(mine, "设置")
        val setting = opened(main, SettingActivity::class.java)
        tapText(setting.window.decorView, "系统推送设置")
        val push = opened(setting, PushSetActivity::class.java)
        // Every SwitchButton under the decor view, in layout order: 0 for chat pushes, 1 for post
        // pushes.
        val switches = all(push.window.decorView).filterIsInstance<SwitchButton>()
        // The switches are on once the server's preferences have loaded; the waits treat a
        // disabled switch as a change still in flight.
        waitFor("preferences") { switches.all { it.isChecked && it.isEnabled } }
        // false turns off the animation; the change goes straight to the server.
        switches[0].toggle(false)
        // 2 is the off value on the server for both preferences.
        waitFor("chat pushes off") { synchronized(server) { me.intimityType } == 2 }
        switches[1].toggle(false)
        waitFor("post pushes off") { synchronized(server) { me.dynamicType } == 2 }
        // A change the server refuses (here the session has ended) sets the switch back.
        synchronized(server) { server.tokens.remove(App.app.token) }
        // Waits until the post switch's request has finished before making the refused change.
        waitFor("answers") { switches.all { it.isEnabled } }
        // Switch 0 is off, so toggling turns it on; the refusal must put it back off.
        switches[0].toggle(false)
        waitFor("refused") { switches[0].isEnabled }
        assertFalse(switches[0].isChecked)
        assertEquals(2, synchronized(server) { me.intimityType })
    }


    @Test
    fun settingsChangePhoneWithSmsCode() {
        val me = newUser()
        val (main, mine) = mineTab()
        menu(mine, "设置")
        val setting = opened(main, SettingActivity::class.java)
        // The settings screen shows my current number with a note beside it.
        waitFor("my phone") { texts(setting.window.decorView).any { it.text.toString() == "${me.phone}(仅自己可见)" } }
        tapText(setting.window.decorView, "手机号")
        val update = opened(setting, UpdatePhoneActivity::class.java)
        val phone = newPhone()
        update.findViewById<EditText>(R.id.admin).setText(phone)
        // Asks the server for a code for the new number; the phone change uses code type "5",
        // where registration uses "2".
        tap(update.findViewById(R.id.yzm_btn))
        waitForToast("发送成功")
        // The code is read from the server's record for that number and type.
        update.findViewById<EditText>(R.id.yzm).setText(server.smsCode(phone, "5"))
        tap(update.findViewById(R.id.sure))
        waitForToast("修改成功")
        assertEquals(phone, synchronized(server) { me.phone })
        // After the change the settings screen shows the new number.
        waitFor("new phone shown") { texts(setting.window.decorView).any { it.text.toString() == "$phone(仅自己可见)" } }
    }

    @Test
    fun settingsChangePassword() {
        val me = newUser()
        val (main, mine) = mineTab()
        menu(mine, "设置")
        val setting = opened(main, SettingActivity::class.java)
        tapText(setting.window.decorView, "修改密码")
        val pwd = opened(setting, UpdatePwdActivity::class.java)
        pwd.findViewById<EditText>(R.id.pwd).setText("newpass123")
        // The two entries differ by one character, so the first submit is refused before anything
        // is sent.
        pwd.findViewById<EditText>(R.id.re_pwd).setText("newpass124")
        tap(pwd.findViewById(R.id.sure))
        waitForToast("两次密码不一致")
        pwd.findViewById<EditText>(R.id.re_pwd).setText("newpass123")
        tap(pwd.findViewById(R.id.sure))
        waitForToast("修改成功")
        // Code 200 on a password login with the new password proves the server stored it.
        assertEquals(200, call("POST", "user/pwdLogin", form = mapOf("userTel" to me.phone, "userPwd" to "newpass123"))["code"].asInt)
    }

    @Test
    fun settingsClearCacheReadAgreementsAndLogOut() {
        val me = newUser()
        val (main, mine) = mineTab()
        menu(mine, "设置")
        val setting = opened(main, SettingActivity::class.java)
        // Without tearDown, Glide would keep the cache dir of an earlier test's App, and clearing
        // would miss this file.
        Glide.tearDown()   // Glide outlives each test's App, and with it the cache dir
        // A file placed where Glide keeps its disk cache; clearing must delete it.
        val cached = File(setting.cacheDir, "image_manager_disk_cache/old.0").apply { parentFile!!.mkdirs(); writeText("img") }
        tapText(setting.window.decorView, "清除图片缓存")
        waitForToast("清除成功")
        // Deleting can finish after the toast, so the check waits.
        waitFor("image cache cleared") { !cached.exists() }

        tapText(setting.window.decorView, "用户使用协议")
        val agreement = opened(setting, AgreementActivity::class.java)
        // Each agreement row opens the detail screen with the WebView loading that row's page.
        for ((row, url) in listOf("百陌APP许可及服务协议" to "http://app.example/user.html", "百陌APP隐私政策" to "http://app.example/privacy.html")) {
            tapText(agreement.window.decorView, row)
            val page = opened(agreement, ServiceDetailActivity::class.java)
            assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        }

        // Kept before logout to check afterwards that the server dropped it.
        val token = App.app.token
        tap(setting.findViewById(R.id.exit))
        tapText(dialog().window!!.decorView, "确定")
        waitForToast("退出成功")
        // Logging out goes to the welcome screen and clears the stored token and status.
        assertEquals(WelcomeActivity::class.java.name, shadowOf(setting).nextStartedActivity.component!!.className)
        assertEquals("", App.app.token)
        assertEquals(0, SPUtil.getInt("status"))
        assertFalse(synchronized(server) { server.tokens.containsKey(token) })
        // Only the session ends; the account remains and can log in with its password again.
        assertEquals(me.id, call("POST", "user/pwdLogin", form = mapOf("userTel" to me.phone, "userPwd" to "password1"))["data"].asJsonObject["userId"].asString)
    }

    @Test
    fun customerServiceOpensThroughQiyu() {
        newUser()
        val (_, mine) = mineTab()
        menu(mine, "客服")
        // Under the test the customer-service chat cannot open, so the app shows this alert
        // instead.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("在线客服暂不可用", shadowOf(dialog).message.toString())
        assertEquals("客服", shadowOf(dialog).title.toString())
    }

    // ------------------------------------------------------------ rules

    @Test
    fun withdrawalNeedsOneYuanAndTheServerChecksTheBalance() {
        val buyer = newUser(signIn = false)
        val me = newUser()
        // One paid order gives 20 yuan.
        paidIncome(me, buyer, 1)
        call("POST", "wallet/bindAli", App.app.token, form = mapOf("account" to "me@example.com", "realName" to "张三"))
        // This transfer takes 19.5 of the 20, leaving 0.5, and is the only transfer on record for
        // me.
        call("POST", "wallet/transfer", App.app.token, form = mapOf("beforeMoney" to 19.5, "afterMoney" to 18.52))
        val (main, mine) = mineTab()
        menu(mine, "钱包")
        val wallet = opened(main, WalletActivity::class.java)
        waitFor("balance") { wallet.findViewById<TextView>(R.id.money).text.toString() == "0.5元" }
        tap(wallet.findViewById(R.id.bt))
        val propose = dialog()
        propose.findViewById<EditText>(R.id.zfb_edit_money).setText("0.5")
        tap(propose.findViewById(R.id.bind_bt))
        // 0.5 is below the 1-yuan minimum, and the check happens before the balance is compared.
        waitForToast("最小提现不许大于1元")
        propose.findViewById<EditText>(R.id.zfb_edit_money).setText("30")
        tap(propose.findViewById(R.id.bind_bt))
        // 30 is over the balance, so the request is refused.
        waitForToast("余额不足")
        // With more than one yuan to draw, an amount below one yuan, or none, is still refused.
        synchronized(server) { me.money = 20.0 }
        val again = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        waitFor("balance") { again.findViewById<TextView>(R.id.money).text.toString() == "20.5元" }
        tap(again.findViewById(R.id.bt))
        val low = dialog()
        // Below the minimum, empty, and a bare dot: each must be refused with the same
        // minimum-amount toast, never reaching the server.
        for (amount in listOf("0.5", "", ".")) {
            val shown = ShadowToast.shownToastCount()
            low.findViewById<EditText>(R.id.zfb_edit_money).setText(amount)
            tap(low.findViewById(R.id.bind_bt))
            // The count check makes each pass wait for its own toast and not the previous one.
            waitFor("refused \"$amount\"") { ShadowToast.shownToastCount() > shown && ShadowToast.getTextOfLatestToast() == "最小提现不许大于1元" }
        }
        // Still only the transfer made through the API at the start.
        assertEquals(1, synchronized(server) { server.transfers.count { it.user == me.id } })
    }

    @Test
    fun albumPriceKeepsUntilPickedAndRunsFromZeroToTenYuan() {
        val me = newUser()
        val key = server.upload("bmlg_img", "free photo".toByteArray())
        // The photo is added with a price of 3 directly through the API.
        call("POST", "album", App.app.token, json = mapOf("url" to key, "type" to 1, "price" to 3))
        val album = Robolectric.buildActivity(AlbumActivity::class.java).setup().get()
        val rv = album.findViewById<RecyclerView>(R.id.rv)
        waitFor("item") { rv.adapter!!.itemCount == 9 }
        tap(row(rv, 0).findViewById(R.id.img))
        // Submitting without picking keeps the stored price of 3.
        tap(opened(album, SetPriceActivity::class.java).findViewById(R.id.sub))
        waitForToast("设置成功")
        assertEquals(3.0, synchronized(server) { server.album.values.single { it.owner == me.id }.price }, 0.0)

        tap(row(rv, 0).findViewById(R.id.img))
        val edit = opened(album, SetPriceActivity::class.java)
        tap(edit.findViewById(R.id.lin))
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        val items = shadowOf(picker).items.map { it.toString() }
        // The list offers 0元 to 10元, eleven items, so the item index equals the price in yuan.
        assertEquals((0..10).map { "${it}元" }, items)
        shadowOf(picker).clickOnItem(0)
        tap(edit.findViewById(R.id.sub))
        // Item 0 sets a price of 0.
        waitFor("free") { synchronized(server) { server.album.values.single { it.owner == me.id }.price } == 0.0 }
    }
}
