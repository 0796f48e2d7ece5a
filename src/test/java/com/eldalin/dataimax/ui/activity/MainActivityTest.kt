/*
 * Checks MainActivity under Robolectric: the portal load with its brand cookie, progress and
 * empty-page handling, change pushes, the back key, and teardown. The activity's webView wrapper
 * exposes an Android WebView, whose Robolectric shadow reports loaded URLs, the chrome client and
 * lifecycle calls.
 */
package com.eldalin.dataimax.ui.activity

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import com.eldalin.dataimax.R
import com.eldalin.dataimax.push.PushContent
import com.eldalin.dataimax.utils.SystemUtil
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit makes a new instance per test, so these initializers give each test its own resumed
     * activity with brandId 42.
     */
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("brandId", "42")).setup()
    private val activity = controller.get()
    private val x5 = activity.webView
    /**
     * The wrapper's view is cast to the platform WebView so that shadowOf can reach it.
     */
    private val webView = shadowOf(x5.view as android.webkit.WebView)

    @Test
    fun loadsPortalWithBrandCookieAndHidesProgressAt100() {
        // The brand cookie must already be set for the portal host when setup returns.
        assertTrue(CookieManager.getInstance().getCookie("https://portal.example").contains("kry-api-brand-id=42"))
        // Each cookie in the list must be stored separately, so both appear in the host's cookie
        // string.
        x5.setCookies(activity, "https://portal.example", listOf("a=1", "b=2"))
        assertTrue(CookieManager.getInstance().getCookie("https://portal.example").let { it.contains("a=1") && it.contains("b=2") })
        // The portal URL carries the MAC as a query parameter ahead of the hash route.
        assertEquals("https://portal.example/retail-visual-ui/?mac=${SystemUtil.getMacAddress()}#/food-market", webView.lastLoadedUrl)

        val progressBar = activity.progressBar
        val emptyPage = activity.emptyPage
        // The chrome client is called directly; below 100 the progress bar stays visible.
        webView.webChromeClient.onProgressChanged(x5.view as android.webkit.WebView, 40)
        assertEquals(View.VISIBLE, progressBar.visibility)
        webView.webChromeClient.onProgressChanged(x5.view as android.webkit.WebView, 100)
        assertEquals(View.GONE, progressBar.visibility)
        // At 100 the bar hides at once, but the empty page stays visible until a delayed step.
        assertEquals(View.VISIBLE, emptyPage.visibility)
        // Advancing the paused main looper by 3 s runs that delayed hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, emptyPage.visibility)
        controller.destroy()
    }

    @Test
    fun changePushRunsMarqueeUpdate() {
        val portal = webView.lastLoadedUrl
        // A bind push must not reload the page here.
        EventBus.getDefault().post(Gson().fromJson("""{"type":1,"bind":true,"data":{"brandId":42}}""", PushContent::class.java))
        assertEquals(portal, webView.lastLoadedUrl)
        // Pushes are posted from the push client's socket thread; the WebView is only called on the main thread.
        val push = Thread { EventBus.getDefault().post(Gson().fromJson("""{"type":2,"isChange":true}""", PushContent::class.java)) }
        push.start()
        push.join()
        // Right after the posting thread ends nothing is loaded yet, because the call waits in the
        // main looper's queue.
        assertEquals(portal, webView.lastLoadedUrl)
        // idle runs the queued task.
        shadowOf(Looper.getMainLooper()).idle()
        // The onMarqueeUpdate page function is invoked through a JavaScript: URL, which the shadow
        // records as the last loaded URL.
        assertEquals("JavaScript:onMarqueeUpdate()", webView.lastLoadedUrl)
        controller.destroy()
    }

    @Test
    fun backKeyWarnsThenFinishes() {
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // With history, back navigates inside the page, consumes the key and shows no toast.
        webView.setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, webView.goBackInvocations)
        assertNull(ShadowToast.getTextOfLatestToast())

        webView.setCanGoBack(false)
        // Without history, the first back press only warns with a toast; the second finishes the
        // activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals(activity.getString(R.string.pad_app_out_warn), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(activity.isFinishing)
        controller.destroy()
    }

    @Test
    fun pauseResumeAndCloseClearTheWebView() {
        // Pause and resume must be passed on to the WebView.
        controller.pause()
        assertTrue(webView.wasOnPauseCalled())
        controller.resume()
        assertTrue(webView.wasOnResumeCalled())

        // A persistent cookie with a far expiry, so its removal shows that teardown clears stored
        // cookies, not only session ones.
        CookieManager.getInstance().setCookie("https://portal.example", "kept=1; Expires=Fri, 01 Jan 2100 00:00:00 GMT")
        controller.pause().stop().destroy()
        assertNull(CookieManager.getInstance().getCookie("https://portal.example"))
        assertTrue(webView.wasClearCacheCalled() && webView.wasClearHistoryCalled() && webView.wasDestroyCalled())
        // The default EventBus keeps strong references, so destroy must unregister the activity.
        assertFalse(EventBus.getDefault().isRegistered(activity))
    }
}
