/*
 * Checks SplashActivity's routing by the saved brand id. With no id it opens LoginActivity; with
 * one it opens MainActivity and passes the id as an extra. It finishes itself either way.
 */
package com.eldalin.dataimax.ui.activity

import com.eldalin.dataimax.utils.SharedPreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun routesBySavedBrandId() {
        val toLogin = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val login = shadowOf(toLogin).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(toLogin.isFinishing)

        // Written through the same singleton SplashActivity reads, so the second launch finds it.
        SharedPreferenceUtils.getInstance().putString("brandId", "42")
        val toMain = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val main = shadowOf(toMain).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("42", main.getStringExtra("brandId"))
        assertTrue(toMain.isFinishing)
        // The first route to login must not carry a brandId extra.
        assertNull(login.getStringExtra("brandId"))
    }
}
