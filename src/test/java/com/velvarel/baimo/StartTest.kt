/*
 * Robolectric tests of where the splash screen sends the user. With no stored session,
 * FlashScreenActivity starts WelcomeActivity at once. After newUser(), it loads the user's info
 * into Cache and then starts MainActivity.
 */
package com.velvarel.baimo

import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.view.FlashScreenActivity
import com.velvarel.baimo.view.login.WelcomeActivity
import com.velvarel.baimo.view.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun newUserStartsOnWelcome() {
        val flash = Robolectric.buildActivity(FlashScreenActivity::class.java).setup().get()
        // Reading nextStartedActivity takes the intent off the shadow's queue, so each started
        // intent can be read only once.
        val next = shadowOf(flash).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, next.component!!.className)
        Robolectric.buildActivity(WelcomeActivity::class.java, next).setup()
    }

    @Test
    fun storedSessionLoadsMyInfoAndOpensMain() {
        val me = newUser()
        val flash = Robolectric.buildActivity(FlashScreenActivity::class.java).setup().get()
        // This polls, because MainActivity is started only after the info has loaded. The
        // class-name check runs on the intent that the successful poll takes.
        waitFor("main") { shadowOf(flash).nextStartedActivity?.also {
            assertEquals(MainActivity::class.java.name, it.component!!.className)
        } != null }
        assertEquals(me.nickname, Cache.userInfo!!.nickname)
        assertEquals("1", Cache.commonInfoVo!!.permission)
    }
}
