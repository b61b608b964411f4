package com.velvarel.baimo

import com.velvarel.baimo.view.FlashScreenActivity
import com.velvarel.baimo.view.login.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun newUserStartsOnWelcome() {
        val flash = Robolectric.buildActivity(FlashScreenActivity::class.java).setup().get()
        val next = shadowOf(flash).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, next.component!!.className)
        Robolectric.buildActivity(WelcomeActivity::class.java, next).setup()
    }
}
