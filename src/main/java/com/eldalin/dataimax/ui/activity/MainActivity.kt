/*
 * Shows the retail dashboard page in a web view keyed by the device MAC, with the brand id passed
 * as a cookie. A progress listener swaps a loading overlay for the page. A type 2 push asks the
 * page to refresh its marquee through a JavaScript call. The back key walks web history before it
 * needs a double press to exit, and the web view follows the activity's resume, pause and destroy.
 */
package com.eldalin.dataimax.ui.activity

import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import com.eldalin.dataimax.R
import com.eldalin.dataimax.push.PushContent
import com.eldalin.dataimax.ui.widget.X5WebView
import com.eldalin.dataimax.utils.SystemUtil
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {

    private val TAG = "MainActivity"

    /**
     * Time of the last back press that showed the exit warning; -1 makes the first press always
     * fall outside the two second window.
     */
    private var exitStartTime = -1L

    override fun getLayoutResId() = R.layout.activity_main

    override fun initViews() {
        val brandId = intent.getStringExtra("brandId")
        // With a missing or empty brand id extra, the page loads with no brand cookie.
        if (!TextUtils.isEmpty(brandId)) {
            webView.setCookies(this, "https://portal.example", listOf("kry-api-brand-id=$brandId"))
        }
        val url = "https://portal.example/retail-visual-ui/?mac=${SystemUtil.getMacAddress()}#/food-market"
        Log.d(TAG, "url: $url")
        webView.loadUrl(url)
        webView.listener = object : X5WebView.WebViewListener {
            override fun onProgress(progress: Int) {
                if (progress == 100) {
                    progressBar.visibility = View.GONE
                    // The empty page overlay stays up for 3000 ms after loading completes before
                    // it is hidden.
                    Handler().postDelayed({ emptyPage.visibility = View.GONE }, 3000L)
                } else {
                    emptyPage.visibility = View.VISIBLE
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = progress
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(pushContent: PushContent) {
        if (2 == pushContent.type && pushContent.isChange) {
            Log.d(TAG, "isChange: ${pushContent.isChange}")
            // Runs onMarqueeUpdate inside the loaded page; other push types, or isChange false,
            // are ignored.
            webView.loadUrl("JavaScript:onMarqueeUpdate()")
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                // Example: a press at 10000 ms stores 10000. A later press at 11500 ms (1500 ≤
                // 2000) exits, while one at 12500 ms warns again and restarts the window.
                if ((System.currentTimeMillis() - exitStartTime) <= 2000) {
                    finish()
                    return super.onKeyDown(keyCode, event)
                } else {
                    exitStartTime = System.currentTimeMillis()
                    val warnText = resources.getString(R.string.pad_app_out_warn)
                    val toast = Toast.makeText(this, warnText, Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
            // Returning true consumes the back key, so the system does not close the activity.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun initData() {
        registerEventBus()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        webView.resumeTimers()
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
        webView.pauseTimers()
    }

    override fun onDestroy() {
        webView.stopLoading()
        webView.clearCookies(this)
        webView.destroy()
        unregisterEventBus()
        super.onDestroy()
    }


}
