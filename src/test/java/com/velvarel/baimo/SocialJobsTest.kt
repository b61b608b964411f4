/*
 * Robolectric tests that drive the app's people list, profiles, follows, paid unlocks, chat,
 * square feed and push notices against the in-process backend `server`, arranging and checking its
 * state directly under its lock. Most tests build real activities, reach into their ViewPager
 * pages and RecyclerView adapter data through `page`, `rows` and `row`, then act with `tap`,
 * `opens` and `waitForDialog`. Paid flows share one pattern: the tap reaches a refused payment
 * through `payUnpaid`, the test marks the created order paid on the server, and the same tap is
 * repeated. Actions and their checks are ordered around the main looper: `settle` advances it, and
 * waits poll until the UI reflects a server answer.
 */
package com.velvarel.baimo

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cn.jpush.android.api.JPushInterface
import com.chad.library.adapter.base.BaseQuickAdapter
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.entity.LocalMedia
import com.previewlibrary.GPreviewActivity
import com.qmuiteam.qmui.widget.QMUITabSegment
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.velvarel.baimo.view.InSquareFragment
import com.velvarel.baimo.view.UserFragment
import com.velvarel.baimo.view.chat.ChatActivity
import com.velvarel.baimo.view.coninfo.ConInfoActivity
import com.velvarel.baimo.view.coninfo.VideoPlayerDetailedActivity
import com.velvarel.baimo.view.dynamic.PushDynamicActivity
import com.velvarel.baimo.view.main.MainActivity
import com.velvarel.baimo.view.main.fragment.DynamicFragment
import com.velvarel.baimo.view.main.fragment.MainFragment
import com.velvarel.baimo.view.main.fragment.SquareFragment
import com.velvarel.baimo.view.mine.VipRechargeActivity
import com.velvarel.network.model.HomeList
import com.velvarel.network.model.ServiceAllListModel
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import com.bumptech.glide.Glide
import org.junit.After
import stubserver.BackendServer
import java.io.File
import java.time.Duration

/** The social jobs: browsing people, profiles behind the view quota, follows, unlocks, chat, the square and notifications. */
class SocialJobsTest : AppTest() {
    /** Glide outlives the app as well: the next test's app gets its own, with its own cache folder. */
    @After
    fun dropGlide() = Glide.tearDown()

    /**
     * Runs `f` with the server as receiver while holding the server's own monitor, so any other
     * code that synchronizes on the same object is kept out while the test reads or changes its
     * users, orders, posts and tokens.
     */
    private fun <T> locked(f: BackendServer.() -> T) = synchronized(server) { server.f() }

    /**
     * Finds the token whose mapped value is this user's id; `first` throws NoSuchElementException
     * when the user holds no token, and with several tokens it returns the first in map iteration
     * order.
     */
    private fun tokenOf(u: BackendServer.User) = locked { tokens.entries.first { it.value == u.id }.key }

    /**
     * `setup()` takes MainActivity through create, start and resume with an empty intent, so its
     * fragments and views exist when this returns.
     */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** A profile, opened as the app opens one: the view quota is asked first. */
    private fun profile(u: BackendServer.User): ConInfoActivity {
        // The call's answer is ignored; the profile screen itself gets the user's id under the
        // "id" extra, and `App.app.token` is the token of whichever user is signed in.
        call("GET", "canWatchUserTimes?targetId=${u.id}", App.app.token)
        return Robolectric.buildActivity(ConInfoActivity::class.java, Intent().putExtra("id", u.id)).setup().get()
    }

    /**
     * Selects the page before fetching it so the returned fragment is the one on screen; the cast
     * throws ClassCastException if the pager's adapter is not a FragmentPagerAdapter.
     */
    private fun Fragment.page(i: Int): Fragment = requireView().findViewById<ViewPager>(R.id.vp).let {
        it.currentItem = i
        (it.adapter as androidx.fragment.app.FragmentPagerAdapter).getItem(i)
    }

    /**
     * `requireView()` throws IllegalStateException when the fragment's view has not been created
     * yet, which happens if a test reads a page too early.
     */
    private fun Fragment.rv(): RecyclerView = requireView().findViewById(R.id.rv)

    /**
     * The cast is unchecked, so a wrong `T` only fails when an element is used as `T`; the list
     * returned is the adapter's own data, so reading it again later sees rows loaded since.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Fragment.rows() = (rv().adapter as BaseQuickAdapter<T, *>).data

    /**
     * Advances the main looper's clock by 50 ms and runs every task due by then; it does not wait
     * for background threads.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * A RecyclerView only holds view holders for laid-out positions, so the row is scrolled in and
     * laid out first; otherwise `findViewHolderForAdapterPosition` returns null and `!!` throws.
     */
    private fun Fragment.row(position: Int): View {
        rv().scrollToPosition(position)
        settle()
        return rv().findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps wait out the app's guard against double taps. */
    private fun View.tap() {
        // The 350 ms is real time, not looper time, so each tap adds that much to a test's run.
        Thread.sleep(350)
        performClick()
    }

    /**
     * Collects the text of every visible TextView depth-first in child order; a hidden parent
     * drops its whole subtree, and blank texts are kept, so exact-list assertions count empty
     * labels too.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth-first search for the first TextView whose text equals `text` exactly; `asSequence`
     * stops at the first hit, and the result is null when none matches.
     */
    private fun View.find(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).find(text) }.firstOrNull()
        else -> null
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Only the latest dialog is checked, so an older dialog holding the text does not count; the
     * wait passes once that latest one is showing and contains the text somewhere in its window.
     */
    private fun waitForDialog(text: String): Dialog {
        waitFor("dialog $text") { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.window!!.decorView.find(text) != null } == true }
        return dialog()
    }

    /**
     * Throws a NullPointerException if no view in the dialog has exactly this text.
     */
    private fun Dialog.tap(text: String) = window!!.decorView.find(text)!!.performClick()

    /** The next screen the app starts after the action. */
    private fun Activity.opens(action: () -> Unit): Intent {
        while (shadowOf(this).nextStartedActivity != null);
        // The loop above drains every start already recorded, so the intent caught afterwards
        // belongs to this action alone.
        action()
        var next: Intent? = null
        // `nextStartedActivity` removes the intent it returns, so it is kept in `next` inside the
        // condition; a second read would find nothing.
        waitFor("next screen") { shadowOf(this).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    /** The preview screen the intent opens, and its page. */
    private fun previewPage(intent: Intent): UserFragment {
        // Fails unless the intent targets the preview screen; `single()` then throws unless that
        // screen holds exactly one UserFragment.
        assertEquals(GPreviewActivity::class.java.name, intent.component!!.className)
        val preview = Robolectric.buildActivity(GPreviewActivity::class.java, intent).setup().get()
        return preview.supportFragmentManager.fragments.filterIsInstance<UserFragment>().single()
    }

    /**
     * Taps the price option in the dialog showing it, then the pay button of the bottom sheet that
     * option opens; the cast fails if the latest dialog is not that sheet. The order created is
     * left unpaid, so the app is expected to report a refused payment.
     */
    private fun payUnpaid(price: String) {
        waitForDialog(price).tap(price)
        (dialog() as QMUIBottomSheet).contentView.findViewById<View>(R.id.pay).performClick()
    }

    /**
     * The ids the home list should show, in uid order: everyone but `me` with status 3 and not
     * banned, and, when `skill` is given, whose comma-separated skillIds holds that exact entry,
     * so "2" matches "1,2" but not "12".
     */
    private fun others(me: BackendServer.User, skill: String? = null) = locked {
        users.values.filter { it !== me && it.status == 3 && !it.banned && (skill == null || it.skillIds.split(",").contains(skill)) }
            .sortedBy { it.uid }.map { it.id }
    }

    @Test
    fun homeListsPeopleBySkillPageByPage() {
        // Eleven users plus the dancer gives the list at least twelve people besides `me`, more
        // than the first page of ten holds, so a second page is needed.
        repeat(11) { newUser(2, signIn = false) }
        val dancer = newUser(2, signIn = false).also { u -> locked { u.skillIds = "2" } }
        val me = newUser()
        val home = main().list[0] as MainFragment
        waitFor("skill tabs") { home.titles.size == 6 }
        val all = home.page(0)
        waitFor("first page") { all.rows<HomeList>().size == 10 }
        val expected = others(me)
        // The second page fails once (the stand-in breaks on a row it cannot describe); paging goes on from where it was.
        val broken = locked { users[expected[10]]!! }
        val skills = broken.skillIds
        locked { broken.skillIds = null }
        // Brings the tenth row into view first so the following large scroll reaches the end of
        // the list and asks for the next page.
        all.row(9)
        all.rv().scrollBy(0, 100_000)
        waitForToast("参数错误")
        locked { broken.skillIds = skills }
        // Moving back up and settling leaves the end of the list, so the loop's next scroll
        // reaches it again and asks for the failed page once more.
        all.rv().scrollBy(0, -300)
        settle()
        // Each pass scrolls to the last row and requires the row count to grow, so paging
        // continues until every expected person is shown.
        while (all.rows<HomeList>().size < expected.size) {
            val shown = all.rows<HomeList>().size
            all.row(shown - 1)
            all.rv().scrollBy(0, 100_000)
            waitFor("next page") { all.rows<HomeList>().size > shown }
        }
        // The exact list, order included, shows the retried page neither repeated rows nor skipped
        // any.
        assertEquals(expected, all.rows<HomeList>().map { it.id })
        val dance = home.page(2)
        waitFor("dancers") { dance.rows<HomeList>().isNotEmpty() }
        // Tab 2 must list exactly the people whose skills include "2", the extra dancer among
        // them.
        assertEquals(others(me, "2"), dance.rows<HomeList>().map { it.id })
        assertTrue(dance.rows<HomeList>().any { it.id == dancer.id })
    }

    @Test
    fun profileOpensWithinTheDailyQuotaThenOffersVip() {
        // Four people share skill "3", one more than the three views the quota dialog offers.
        val people = (1..4).map { newUser(2, signIn = false).also { u -> locked { u.skillIds = "3" } } }
        newUser()
        val main = main()
        val home = main.list[0] as MainFragment
        waitFor("skill tabs") { home.titles.size == 6 }
        val page = home.page(3)
        waitFor("people") { page.rows<HomeList>().size >= 4 }
        // Each pass resets the dialog record so the dialog found belongs to this tap; for i = 0,
        // 1, 2 the button reads 2, 1 and 0 views left (2 - i), and the fourth person meets the
        // exhausted-quota dialog instead.
        people.forEachIndexed { i, person ->
            ShadowDialog.reset()
            page.row(page.rows<HomeList>().indexOfFirst { it.id == person.id }).tap()
            if (i < 3) {
                val look = "立即查看（今天剩余${2 - i}次查看机会）"
                val open = main.opens { waitForDialog(look).tap(look) }
                assertEquals(ConInfoActivity::class.java.name, open.component!!.className)
                assertEquals(person.id, open.getStringExtra("id"))
            } else {
                waitForDialog("你今天免费查看用户的次数已经用完了喔!")
                // The exhausted-quota dialog must not offer the zero-left view button, only the
                // membership button that opens VipRechargeActivity.
                assertNull(dialog().window!!.decorView.find("立即查看（今天剩余0次查看机会）"))
                assertEquals(VipRechargeActivity::class.java.name, main.opens { dialog().tap("成为会员 不限次数") }.component!!.className)
            }
        }
    }

    @Test
    fun profileShowsDetailsSkillsAlbumAndPosts() {
        val other = newUser(2, signIn = false, nickname = "小雅")
        // The uploaded file serves both as the post's picture and as a free (price 0) album item
        // of type 1 for the album and posts pages.
        val photo = server.upload("bmlg_img", "photo".toByteArray())
        call("POST", "dynamic/addDynamic", tokenOf(other), form = mapOf("content" to "今天天气好", "picture" to photo))
        call("POST", "album", tokenOf(other), json = mapOf("type" to 1, "price" to 0, "url" to photo))
        val quiet = newUser(2, signIn = false)
        newUser()
        val info = profile(other)
        waitFor("profile") { info.findViewById<TextView>(R.id.nick_name).text.toString() == "小雅" }
        // The fragments line up with the pager's pages: 0 details, 1 album, 2 posts, 3 skills.
        assertEquals("170cm", info.fragments[0].requireView().findViewById<TextView>(R.id.height).text.toString())
        val pager = info.findViewById<ViewPager>(R.id.pager)
        pager.currentItem = 1
        waitFor("album") { info.fragments[1].rows<Any>().size == 1 }
        pager.currentItem = 2
        waitFor("posts") { info.fragments[2].rows<ServiceAllListModel>().map { it.content } == listOf("今天天气好") }
        pager.currentItem = 3
        waitFor("skills") { info.fragments[3].view?.let { texts(it) } == listOf("唱歌") }
        // A profile whose skills the server lists as none (only for this look: the home list shows no one without skills).
        locked { quiet.skillIds = "" }
        // The finally block puts skills back even if the wait fails, so later server reads in this
        // test see a skill on this user again.
        try {
            val bare = profile(quiet)
            bare.findViewById<ViewPager>(R.id.pager).currentItem = 3
            waitFor("no skills") { bare.fragments[3].view?.let { texts(it) } == listOf("暂无数据") }
        } finally {
            locked { quiet.skillIds = "1" }
        }
    }

    @Test
    fun followAndUnfollowFromAProfile() {
        val other = newUser(2, signIn = false)
        val me = newUser()
        val info = profile(other)
        // The right button's label carries the follower count; each click toggles the follow and
        // the count moves between 0 and 1.
        waitFor("profile") { info.rightTextButton.text.toString() == "0喜欢" }
        info.rightTextButton.performClick()
        waitFor("followed") { info.rightTextButton.text.toString() == "1喜欢" }
        assertTrue(locked { follows.any { it.from == me.id && it.to == other.id } })
        info.rightTextButton.performClick()
        waitFor("unfollowed") { info.rightTextButton.text.toString() == "0喜欢" }
        // Checks that no follow from `me` remains at all, not only the one to `other`.
        assertTrue(locked { follows.none { it.from == me.id } })
    }

    @Test
    fun socialAccountsStayLockedUnpaidAndOpenOncePaid() {
        val other = newUser(2, signIn = false)
        val me = newUser()
        val info = profile(other)
        val qq = info.fragments[0].requireView().findViewById<TextView>(R.id.qq)
        // Waits for the height field to fill so the profile has loaded before the account field is
        // clicked.
        waitFor("profile") { info.fragments[0].requireView().findViewById<TextView>(R.id.height).text.isNotEmpty() }
        qq.performClick()
        payUnpaid("付费查看（20元/次）")
        waitFor("payment refused") { ShadowToast.getTextOfLatestToast() == "支付失败" }
        assertEquals("", qq.text.toString())
        // The order looked up is the one the refused payment created; `first` throws if the click
        // created no order of kind "social".
        locked { orders.values.first { it.buyer == me.id && it.kind == "social" }.paid = true }
        qq.performClick()
        waitFor("account") { qq.text.toString() == "10001" }
    }

    @Test
    fun lockedAlbumItemStaysLockedUnpaidAndOpensOncePaid() {
        val other = newUser(2, signIn = false)
        // Price 6 is what the unlock dialog shows, which is why it is awaited by the text "6".
        call("POST", "album", tokenOf(other), json = mapOf("type" to 1, "price" to 6, "url" to server.upload("bmlg_img", "p6".toByteArray())))
        val me = newUser()
        val info = profile(other)
        info.findViewById<ViewPager>(R.id.pager).currentItem = 1
        val album = info.fragments[1]
        waitFor("album") { album.rows<com.velvarel.network.model.AlbumTargetVo>().size == 1 }
        album.row(0).tap()
        waitForDialog("6").tap("发红包查看")
        (dialog() as QMUIBottomSheet).contentView.findViewById<View>(R.id.pay).performClick()
        waitForDialog("支付失败")
        // A locked album item carries no url in the list's data.
        assertNull(album.rows<com.velvarel.network.model.AlbumTargetVo>()[0].url)
        locked { orders.values.first { it.buyer == me.id && it.kind == "imgOrVideo" }.paid = true }
        // The album is read again from a fresh profile screen, so the unlock must come from the
        // server's paid order, not from state left in the old screen.
        info.finish()
        val again = profile(other)
        again.findViewById<ViewPager>(R.id.pager).currentItem = 1
        waitFor("unlocked") { again.fragments[1].rows<com.velvarel.network.model.AlbumTargetVo>().firstOrNull()?.url != null }
    }

    @Test
    fun chatUnlockStaysShutUnpaidAndOpensTheConversationOncePaid() {
        val other = newUser(2, signIn = false, nickname = "阿静")
        val me = newUser()
        val info = profile(other)
        waitFor("profile") { info.findViewById<TextView>(R.id.nick_name).text.isNotEmpty() }
        info.findViewById<View>(R.id.chat).performClick()
        payUnpaid("付费查看（20元/次）")
        waitFor("payment refused") { ShadowToast.getTextOfLatestToast() == "支付失败" }
        // A refused payment must not start any screen.
        assertNull(shadowOf(info).nextStartedActivity)
        locked { orders.values.first { it.buyer == me.id && it.kind == "chat" }.paid = true }
        val chat = info.opens { info.findViewById<View>(R.id.chat).performClick() }
        // The chat screen receives the other user's id as the "targetId" query parameter of the
        // intent's data URI.
        assertEquals(other.id, chat.data!!.getQueryParameter("targetId"))
        val screen = Robolectric.buildActivity(ChatActivity::class.java, chat).setup().get()
        assertEquals("阿静", screen.findViewById<QMUITopBarLayout>(R.id.top).titleView!!.text.toString())
    }

    @Test
    fun unreadChatsShowOnTheBadgeAndTheListAndOpenTheConversation() {
        val friend = newUser(2, signIn = false, nickname = "阿静")
        val me = newUser()
        // Connects as the friend and sends one message to `me`, so the main screen starts with one
        // unread conversation.
        RongIM.connect(friend.id, object : RongIMClient.ConnectCallback() {
            override fun onTokenIncorrect() {}
            override fun onSuccess(userId: String) {}
            override fun onError(errorCode: RongIMClient.ErrorCode) {}
        })
        RongIM.getInstance().sendMessage(me.id, "你好")
        val main = main()
        // Child 2 of the bottom tab segment is the messages tab, and its second child is the
        // unread badge; a change in that view structure breaks this lookup.
        val badge = (main.findViewById<QMUITabSegment>(R.id.bottom).getChildAt(2) as ViewGroup).getChildAt(1) as TextView
        waitFor("badge") { badge.visibility == View.VISIBLE && badge.text.toString() == "1" }
        val list = (main.list[2] as DynamicFragment).page(0).requireView() as ListView
        // The conversation row is expected to read the friend's nickname followed by the unread
        // count 1.
        waitFor("conversation") { list.adapter.count == 1 && list.adapter.getItem(0) == "阿静 (1)" }
        val open = main.opens { list.performItemClick(null, 0, 0) }
        val chat = Robolectric.buildActivity(ChatActivity::class.java, open).setup().get()
        assertEquals("阿静", chat.findViewById<QMUITopBarLayout>(R.id.top).titleView!!.text.toString())
        assertTrue(texts(chat.window.decorView).contains("阿静: 你好"))
        // Opening the conversation must clear the unread count, hiding the badge.
        waitFor("badge cleared") { badge.visibility == View.GONE }
        // Tapping the friend's message opens the quota dialog with two views left, as any other
        // route to a profile does.
        chat.window.decorView.find("阿静: 你好")!!.let { (it.parent as ListView).performItemClick(it, 0, 0) }
        waitForDialog("立即查看（今天剩余2次查看机会）")
    }

    @Test
    fun squareLikesPreviewsPicturesAndOpensThePoster() {
        val poster = newUser(2, signIn = false)
        val photo = server.upload("bmlg_img", "square".toByteArray())
        call("POST", "dynamic/addDynamic", tokenOf(poster), form = mapOf("content" to "看海", "picture" to photo))
        val me = newUser()
        val main = main()
        // `instance` is the feed fragment inside the square tab; `!!` fails if it has not been
        // created.
        val square = (main.list[1] as SquareFragment).instance!!
        waitFor("feed") { square.rows<ServiceAllListModel>().firstOrNull()?.content == "看海" }
        // The row is looked up again after each tap because the holder may be rebound when the
        // like count changes.
        val count = square.row(0).findViewById<TextView>(R.id.count)
        count.tap()
        waitFor("liked") { square.row(0).findViewById<TextView>(R.id.count).text.toString() == "1" }
        assertTrue(locked { posts.values.first { it.author == poster.id }.likes.contains(me.id) })
        square.row(0).findViewById<TextView>(R.id.count).tap()
        waitFor("unliked") { square.row(0).findViewById<TextView>(R.id.count).text.toString() == "0" }
        // Tapping the first picture of the post's grid opens the preview; a long press on the
        // page's first child must offer the save dialog.
        val page = previewPage(main.opens { (square.row(0).findViewById<ViewGroup>(R.id.ngiv).getChildAt(0)).tap() })
        (page.requireView() as ViewGroup).getChildAt(0).performLongClick()
        waitForDialog("保存图片")
        // The poster's image leads to the quota dialog, like any profile opened from the feed.
        square.row(0).findViewById<View>(R.id.img).tap()
        waitForDialog("立即查看（今天剩余2次查看机会）")
    }

    @Test
    fun albumVideoPlaysFromThePreview() {
        val other = newUser(2, signIn = false)
        // Type 2 marks a video, uploaded to the video storage space rather than the image one.
        call("POST", "album", tokenOf(other), json = mapOf("type" to 2, "price" to 0, "url" to server.upload("bmlg_video", "v".toByteArray())))
        newUser()
        val info = profile(other)
        info.findViewById<ViewPager>(R.id.pager).currentItem = 1
        val album = info.fragments[1]
        waitFor("album") { album.rows<Any>().size == 1 }
        val page = previewPage(info.opens { album.row(0).tap() })
        val player = info.opens { (page.requireView() as ViewGroup).getChildAt(0).performClick() }
        assertEquals(VideoPlayerDetailedActivity::class.java.name, player.component!!.className)
        assertTrue(player.getStringExtra("url")!!.startsWith("http://video.photos.example/"))
        // Only checks that the player screen starts with this intent without throwing.
        Robolectric.buildActivity(VideoPlayerDetailedActivity::class.java, player).setup()
    }

    @Test
    fun deleteMyOwnPost() {
        val me = newUser(2)
        call("POST", "dynamic/addDynamic", App.app.token, form = mapOf("content" to "我的动态"))
        val main = main()
        val square = (main.list[1] as SquareFragment).instance!!
        waitFor("feed") { square.rows<ServiceAllListModel>().firstOrNull()?.content == "我的动态" }
        val more = square.row(0).findViewById<View>(R.id.more_iv)
        // The more button is visible on this post because the signed-in user wrote it.
        assertEquals(View.VISIBLE, more.visibility)
        more.tap()
        waitForDialog("是否删除当前动态？").tap("确定")
        waitFor("deleted") { ShadowToast.getTextOfLatestToast() == "删除成功" }
        assertTrue(locked { posts.values.none { it.author == me.id } })
        // The deleted post must be gone from the server and also from the adapter's rows without a
        // reload.
        assertTrue(square.rows<ServiceAllListModel>().none { it.content == "我的动态" })
    }

    @Test
    fun publishWithPicturesStaysShutUnpaidThenPostsOncePaid() {
        val me = newUser()
        val main = main()
        // With these permissions granted, tapping the add tile opens the picker directly rather
        // than a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val square = main.list[1] as SquareFragment
        val push = Robolectric.buildActivity(PushDynamicActivity::class.java,
                main.opens { square.requireView().find("发布")!!.performClick() }).setup().get()
        push.findViewById<EditText>(R.id.edit).setText("第一条动态")
        // Position 0 of the picture grid is the add tile; the intent it starts is answered below
        // as if the picker had returned.
        val picker = push.opens { push.findViewById<RecyclerView>(R.id.rv).findViewHolderForAdapterPosition(0)!!.itemView.performClick() }
        val file = File.createTempFile("pic", ".jpg").apply { writeBytes("picture bytes".toByteArray()) }
        // The picker's answer is one LocalMedia marked compressed, with the temp file as both its
        // path and its compressed path.
        shadowOf(push).receiveResult(picker, Activity.RESULT_OK, Intent().putParcelableArrayListExtra(PictureConfig.EXTRA_RESULT_SELECTION,
                arrayListOf(LocalMedia().apply { path = file.path; compressPath = file.path; isCompressed = true })))
        push.findViewById<View>(R.id.push).performClick()
        payUnpaid("付费发布（5元/次）")
        waitFor("payment refused") { ShadowToast.getTextOfLatestToast() == "支付失败" }
        assertTrue(locked { posts.values.none { it.author == me.id } })
        locked { orders.values.first { it.buyer == me.id && it.kind == "dynamic" }.paid = true }
        push.findViewById<View>(R.id.push).performClick()
        // A finishing screen means the post went through; the checks that follow read what the
        // server stored.
        waitFor("published") { push.isFinishing }
        val post = locked { posts.values.single { it.author == me.id } }
        assertEquals("第一条动态", post.content)
        // The stored picture's bytes must equal the temp file's bytes, so the upload sent the
        // chosen file.
        assertEquals("picture bytes", String(locked { blobs[post.picture]!!.data }))
        waitFor("square shows it") { square.instance!!.rows<ServiceAllListModel>().firstOrNull()?.content == "第一条动态" }
        // After publishing, the main screen must stay on tab 1, the square.
        assertEquals(1, main.findViewById<ViewPager>(R.id.vp).currentItem)
    }

    @Test
    fun systemNotificationsListWhatPushesLeft() {
        newUser()
        val app = RuntimeEnvironment.getApplication()
        // The notice arrives before the main screen exists, so the system page has to show it
        // without having been open when it came.
        app.sendBroadcast(Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).setPackage(app.packageName)
                .putExtra(JPushInterface.EXTRA_ALERT, "你的视频认证已通过").putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":1,\"uuid\":\"u1\"}"))
        settle()
        val main = main()
        val messages = main.list[2] as DynamicFragment
        // Opening the notification must switch the main pager to tab 2 and the messages pager to
        // page 1.
        app.sendBroadcast(Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.packageName))
        waitFor("system page") { main.findViewById<ViewPager>(R.id.vp).currentItem == 2 && messages.requireView().findViewById<ViewPager>(R.id.vp).currentItem == 1 }
        val system = messages.page(1)
        // The system page shows the notice's alert text followed by its time label, and no other
        // visible text.
        waitFor("notice") { system.view?.let { texts(it) } == listOf("你的视频认证已通过", "刚刚") }
    }
    @Test
    fun membersOpenProfilesAtOnceAndProfilesCountedTodayOpenAgainWithoutAsking() {
        // Two people with skill "4", listed on tab 4.
        val people = (1..2).map { newUser(2, signIn = false).also { u -> locked { u.skillIds = "4" } } }
        val me = newUser()
        val main = main()
        val home = main.list[0] as MainFragment
        waitFor("skill tabs") { home.titles.size == 6 }
        val page = home.page(4)
        waitFor("people") { page.rows<HomeList>().size >= 2 }
        fun card(u: BackendServer.User) = page.row(page.rows<HomeList>().indexOfFirst { it.id == u.id })
        card(people[0]).tap()
        waitForDialog("立即查看（今天剩余2次查看机会）").dismiss()
        // The second tap must open the profile straight away even though the first dialog was only
        // dismissed, and no dialog may be showing afterwards.
        assertEquals(people[0].id, main.opens { card(people[0]).tap() }.getStringExtra("id"))
        assertFalse(dialog().isShowing)
        // Membership runs 86,400,000 ms, one day, from now; the second person's profile must then
        // open at once without the quota dialog.
        locked { me.vipUntil = System.currentTimeMillis() + 86_400_000 }
        assertEquals(people[1].id, main.opens { card(people[1]).tap() }.getStringExtra("id"))
        assertFalse(dialog().isShowing)
    }

    @Test
    fun membersUnlockAccountsAndChatsWithoutPaying() {
        val other = newUser(2, signIn = false)
        // This signed-in user has certStatus 2 and must get the account and chat without any order
        // being created.
        val me = newUser(2).also { u -> locked { u.certStatus = 2 } }
        val info = profile(other)
        val qq = info.fragments[0].requireView().findViewById<TextView>(R.id.qq)
        waitFor("profile") { info.fragments[0].requireView().findViewById<TextView>(R.id.height).text.isNotEmpty() }
        qq.performClick()
        waitFor("account") { qq.text.toString() == "10001" }
        assertEquals(other.id, info.opens { info.findViewById<View>(R.id.chat).performClick() }.data!!.getQueryParameter("targetId"))
        assertTrue(locked { orders.values.none { it.buyer == me.id } })
    }

    @Test
    fun postsLoadTenAtATimeUntilTheEnd() {
        val other = newUser(2, signIn = false)
        (1..12).forEach { call("POST", "dynamic/addDynamic", tokenOf(other), form = mapOf("content" to "第${it}条")) }
        newUser()
        val info = profile(other)
        info.findViewById<ViewPager>(R.id.pager).currentItem = 2
        val posts = info.fragments[2]
        waitFor("first page") { posts.rows<ServiceAllListModel>().size == 10 }
        // The next page fails once (the stand-in breaks while the poster's record is away); the next try goes on from there.
        val poster = locked { users.remove(other.id)!! }
        posts.row(9)
        posts.rv().scrollBy(0, 100_000)
        waitForToast("参数错误")
        locked { users[other.id] = poster }
        // Moving back from the end and settling lets the next scroll reach it again and ask for
        // the failed page.
        posts.rv().scrollBy(0, -300)
        settle()
        posts.rv().scrollBy(0, 100_000)
        waitFor("second page") { posts.rows<ServiceAllListModel>().size > 10 }
        // All twelve posts, newest first, with no repeats from the retry.
        assertEquals((12 downTo 1).map { "第${it}条" }, posts.rows<ServiceAllListModel>().map { it.content })
    }

    @Test
    fun aPullOnTheHomeListRetriesSkillTabsThatFailedToLoad() {
        val me = newUser()
        // No skills and nobody else to list, until the pull.
        val (skills, hidden) = locked { skills.toList().also { skills.clear() } to users.values.filter { it !== me && !it.banned }.onEach { it.banned = true } }
        val home = try {
            (main().list[0] as MainFragment).also { home ->
                waitFor("first page") { home.page(0).rv().adapter!!.itemCount == 1 }
                assertEquals(1, home.titles.size)
            }
        } finally {
            // Restores the skills and unbans the hidden users even if the checks fail, before the
            // pull asks again.
            locked { this.skills.addAll(skills); hidden.forEach { it.banned = false } }
        }
        (home.page(0).requireView() as com.scwang.smartrefresh.layout.SmartRefreshLayout).autoRefresh()
        waitFor("skill tabs") { home.titles.size == 6 }
    }

    @Test
    fun aRecreatedMainScreenKeepsOneSquareFeedWithAbsolutePicturesAsTheyAre() {
        val poster = newUser(2, signIn = false).also { u -> locked { u.avatar = "https://cdn.example/head.jpg" } }
        call("POST", "dynamic/addDynamic", tokenOf(poster), form = mapOf("content" to "头像"))
        newUser()
        // `recreate()` tears the screen down and builds it again, so restored fragments and fresh
        // ones could both exist.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get()
        val square = main.supportFragmentManager.fragments.filterIsInstance<SquareFragment>().single()
        val feed = square.childFragmentManager.fragments.filterIsInstance<InSquareFragment>()
        // The square must hold exactly one feed fragment, and it must be the one `instance` points
        // to.
        assertEquals(listOf(square.instance), feed)
        waitFor("feed") { feed[0].rows<ServiceAllListModel>().firstOrNull()?.content == "头像" }
        feed[0].row(0)
        // Scrolling to the first row makes the avatar load; the wait ends once any Glide load
        // failure mentions the host.
        waitFor("picture tried") { ShadowLog.getLogsForTag("Glide").any { it.msg.startsWith("Load failed for ") && it.msg.contains("cdn.example") } }
        // The failure must name the absolute URL from its very start, so it was loaded as the
        // server gave it, with nothing put in front.
        assertTrue(ShadowLog.getLogsForTag("Glide").any { it.msg.startsWith("Load failed for https://cdn.example/head.jpg") })
    }

    @Test
    fun publishGetsTheAddTileBackOnADeniedPermissionAndClosesTheProgressWhenNoTokenComes() {
        newUser()
        // The publish screen is built with an empty intent; its grid starts with just the add
        // tile.
        val push = Robolectric.buildActivity(PushDynamicActivity::class.java).setup().get()
        val grid = push.findViewById<RecyclerView>(R.id.rv)
        // Without granted permissions the add tile starts another screen, built here from the
        // intent's class name so it can receive the answer.
        val ask = push.opens { grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick() }
        @Suppress("UNCHECKED_CAST")
        val asker = Robolectric.buildActivity(Class.forName(ask.component!!.className) as Class<Activity>, ask).setup().get()
        // Answers the last permission request with three results of -1,
        // PackageManager.PERMISSION_DENIED; the array size assumes three permissions were asked.
        asker.onRequestPermissionsResult(shadowOf(asker).lastRequestedPermission.requestCode,
                shadowOf(asker).lastRequestedPermission.requestedPermissions, IntArray(3) { -1 })
        settle()
        // After the denial the grid must hold one item, the add tile, again.
        assertEquals(1, grid.adapter!!.itemCount)
        push.findViewById<EditText>(R.id.edit).setText("没有图片")
        push.findViewById<View>(R.id.push).performClick()
        // The toast is read right after the click, so the check for a missing picture must happen
        // without waiting on the server.
        assertEquals("未选择图片", ShadowToast.getTextOfLatestToast())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // Once permissions are granted the same tile opens the picker, answered like in the
        // earlier publish test.
        val picker = push.opens { grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick() }
        val file = File.createTempFile("pic", ".jpg").apply { writeBytes("picture".toByteArray()) }
        shadowOf(push).receiveResult(picker, Activity.RESULT_OK, Intent().putParcelableArrayListExtra(PictureConfig.EXTRA_RESULT_SELECTION,
                arrayListOf(LocalMedia().apply { path = file.path; compressPath = file.path; isCompressed = true })))
        // The stand-in has no such storage space for a while, so the token request fails.
        withoutStorage("bmlg_img") {
            push.findViewById<View>(R.id.push).performClick()
            // The wait passes once the latest dialog, the progress shown for the publish, is no
            // longer showing.
            waitFor("progress closed") { ShadowDialog.getLatestDialog()?.isShowing == false }
        }
    }

    @Test
    fun anAlbumPaymentEndingAfterTheProfileClosedShowsNothing() {
        val other = newUser(2, signIn = false)
        call("POST", "album", tokenOf(other), json = mapOf("type" to 1, "price" to 6, "url" to server.upload("bmlg_img", "p6".toByteArray())))
        newUser()
        // Same as `profile`, but the controller is kept so the screen can be paused, stopped and
        // destroyed below.
        call("GET", "canWatchUserTimes?targetId=${other.id}", App.app.token)
        val screen = Robolectric.buildActivity(ConInfoActivity::class.java, Intent().putExtra("id", other.id)).setup()
        screen.get().findViewById<ViewPager>(R.id.pager).currentItem = 1
        val album = screen.get().fragments[1]
        waitFor("album") { album.rows<com.velvarel.network.model.AlbumTargetVo>().size == 1 }
        album.row(0).tap()
        waitForDialog("6").tap("发红包查看")
        (dialog() as QMUIBottomSheet).contentView.findViewById<View>(R.id.pay).performClick()
        // One task at a time, so the user is gone before the payment's answer can be handled.
        val wait = dialog()
        // Runs the main looper one task at a time for up to 10 s of real time, sleeping 5 ms when
        // it is idle so background work can post its result.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (wait.isShowing && System.currentTimeMillis() < end) if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        // The payment's waiting dialog must close within that time.
        assertFalse(wait.isShowing)
        screen.pause().stop().destroy()
        // Two seconds of real time let any late answer arrive after the screen is gone, then
        // `settle` runs what it posted.
        Thread.sleep(2000)
        settle()
        // Nothing the late answer did may leave a dialog showing.
        assertFalse(dialog().isShowing)
    }
}
