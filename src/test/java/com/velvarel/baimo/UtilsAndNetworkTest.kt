/*
 * Tests of the helper and network code: star-sign boundaries and fresh clock reads, Intent extra
 * defaults, and FragmentUtil hiding the previous fragment. They also cover the Retry interceptor
 * against a local server that always answers 500, Retrofit route parsing, and how DownFile reports
 * a read failure.
 */
package com.velvarel.baimo

import android.content.Intent
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.callenia.utils.utils.BaseUtil
import com.callenia.utils.utils.FragmentUtil
import com.callenia.utils.utils.TimeUtil
import com.callenia.utils.utils.toValue
import com.sun.net.httpserver.HttpServer
import com.velvarel.network.downfile.DownFile
import com.velvarel.network.downfile.JsDownloadListener
import com.velvarel.network.network.Api
import com.velvarel.network.network.DataRetrofit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.Buffer
import okio.Okio
import okio.Source
import okio.Timeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress

/** The utils and network parts that the jobs rest on. */
class UtilsAndNetworkTest : AppTest() {

    @Test
    fun signsChangeOnTheirFirstDayAndTheClockIsReadAnew() {
        // Each pair sits across a boundary. Jan 19 is still 魔羯座 and Jan 20 is 水瓶座, so the day that
        // starts a sign belongs to it. Dec 22 already falls into the sign that runs on into
        // January.
        assertEquals("魔羯座", BaseUtil.getAstro(1, 19))
        assertEquals("水瓶座", BaseUtil.getAstro(1, 20))
        assertEquals("双鱼座", BaseUtil.getAstro(2, 19))
        assertEquals("天蝎座", BaseUtil.getAstro(10, 24))
        assertEquals("魔羯座", BaseUtil.getAstro(12, 22))
        // Two reads 5 ms apart must differ, so TimeUtil.date must make a new Date on each read
        // rather than keep one.
        val first = TimeUtil.date.time
        Thread.sleep(5)
        assertTrue(TimeUtil.date.time > first)
    }

    @Test
    fun missingIntentExtrasGiveTheDefault() {
        // An empty Intent has neither key, so the default comes back with its own type, Long or
        // Boolean.
        assertEquals(7L, Intent().toValue("n", 7L))
        assertEquals(true, Intent().toValue("b", true))
    }

    @Test
    fun aFragmentShownForTheFirstTimeIsVisible() {
        val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The id 4242 must match the container id that FragmentUtil is given below.
        act.setContentView(FrameLayout(act).apply { id = 4242 })
        val util = FragmentUtil(4242, mutableListOf(), act.supportFragmentManager)
        val first = Fragment()
        val second = Fragment()
        util.showFragment(first)
        // Fragment commits run later, so pending transactions are executed before isHidden is
        // read.
        act.supportFragmentManager.executePendingTransactions()
        assertFalse(first.isHidden)
        util.showFragment(second)
        act.supportFragmentManager.executePendingTransactions()
        assertTrue(first.isHidden)
        assertFalse(second.isHidden)
    }

    @Test
    fun failedPostsAreSentOnceAndFailedGetsRetried() {
        var hits = 0
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler counts every request and answers 500 with no body; a length of -1 tells
        // HttpServer there is none.
        failing.createContext("/") { x -> hits++; x.sendResponseHeaders(500, -1); x.close() }
        failing.start()
        try {
            // Worked counts: the POST is sent once, so hits is 1. The GET is sent once and retried
            // twice, adding 3 for a total of 4.
            val client = OkHttpClient.Builder().addInterceptor(DataRetrofit.Retry(2)).build()
            val url = "http://127.0.0.1:${failing.address.port}/wallet/transfer"
            client.newCall(Request.Builder().url(url).post(RequestBody.create(null, "money=5")).build()).execute().close()
            assertEquals(1, hits)
            client.newCall(Request.Builder().url(url).build()).execute().close()
            assertEquals(4, hits)
        } finally {
            failing.stop(0)
        }
    }

    @Test
    fun declaredRoutesBuildTheirRequests() {
        // Retrofit parses a method's annotations when it is first called. The RxJava2 adapter
        // returns an Observable that sends nothing until subscribed, so these calls only check
        // that the routes parse.
        val api = Retrofit.Builder().baseUrl(server.url()).addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(Api::class.java)
        api.serviceMembertype("text", "a.jpg", "token")
        api.permissions("1", "2", "token")
    }

    @Test
    fun aDownloadErrorWithoutMessageIsReported() {
        val broken = object : Source {
            // Every read fails with an IOException that carries no message.
            override fun read(sink: Buffer, byteCount: Long): Long = throw IOException()
            override fun timeout() = Timeout.NONE
            override fun close() {}
        }
        val failures = ArrayList<String>()
        val listener = object : JsDownloadListener {
            override fun onStartDownload() {}
            override fun onProgress(progress: Int) {}
            override fun onFail(errorInfo: String) { failures.add(errorInfo) }
            override fun onFinishDownload(file: File) {}
        }
        val body = ResponseBody.create(MediaType.parse("application/octet-stream"), 10, Okio.buffer(broken))
        val target = File(RuntimeEnvironment.getApplication().cacheDir, "down/file.bin").path
        // The expected failure text is the class name alone, which is what toString gives for an
        // exception with no message.
        assertEquals(null, DownFile.writeFile(body, 0, target, listener) {})
        assertEquals(listOf("java.io.IOException"), failures)
    }
}
