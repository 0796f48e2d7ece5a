/*
 * Builds a WebView with a transparent, scrollbar-free look and JavaScript and DOM storage turned
 * on. The constructor runs initWebView, which sets up the view, installs both clients and then
 * calls initSettings. Load progress goes from the chrome client to the optional listener.
 * setCookies and clearCookies work on the shared CookieManager and pick their sync path by SDK
 * level, so they reach every WebView that uses that store, not just this one.
 */
package com.eldalin.dataimax.ui.widget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

class X5WebView : WebView  {

    /**
     * Read on each progress event, so it can be set or replaced any time after construction; while
     * it is null, progress is dropped.
     */
    var listener: WebViewListener? = null

    /**
     * The default null attr lets code build it from just a Context, while layout inflation passes
     * its AttributeSet.
     */
    constructor(context : Context,  attr : AttributeSet? = null) : super(context, attr){
        initWebView()
    }

    private fun initWebView() {
        setBackgroundColor(this.resources.getColor(android.R.color.transparent))
        overScrollMode = View.OVER_SCROLL_NEVER
        isHorizontalFadingEdgeEnabled = false
        isVerticalFadingEdgeEnabled = false
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webViewClient = object : WebViewClient() {
            // Loads every requested URL in this same view and returns true to mark it handled, so
            // links open here instead of being passed elsewhere.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url)
                return true
            }

            override fun onPageFinished(webView: WebView?, url: String?) {
                super.onPageFinished(webView, url)
            }

            override fun onReceivedSslError(webView: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Refuse pages whose certificate could not be verified
                handler?.cancel()
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Passes the 0–100 progress value on unchanged.
                this@X5WebView.listener?.onProgress(newProgress)
            }
        }
        initSettings()
    }

    private fun initSettings() {
        settings.run {
            javaScriptEnabled = true
            pluginsEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            loadsImagesAutomatically = true
            setBlockNetworkImage(false)
            defaultTextEncodingName = "utf-8"
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            setGeolocationEnabled(true)
            domStorageEnabled = true
            databaseEnabled = true
            setAppCacheEnabled(true)
            // LOAD_NO_CACHE makes each load fetch from the network rather than read the HTTP
            // cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
    }

    /**
     * 给webview设置cookie
     */
    fun setCookies(context: Context, url: String, cookies: List<String>) {
        // Below API 21, CookieSyncManager must be created before CookieManager is used; from 21 on
        // it is not needed.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(context)
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // Old cookies are dropped before new ones are set: all of them below API 21, but only
        // session cookies from 21 on, so persistent cookies survive there.
        if (Build.VERSION.SDK_INT < 21) {
            CookieManager.getInstance().removeAllCookie()
        } else {
            CookieManager.getInstance().removeSessionCookies(null)
        }
        for (cookie in cookies) {
            val stringBuffer = StringBuffer()
            stringBuffer.append(cookie + ";")
            //拼接上域名
            stringBuffer.append("Domain=.merchant.example")
            // One setCookie call per cookie, as it reads everything after the first ';' as
            // attributes: "a=1" is set as "a=1;Domain=.merchant.example". An empty list sets none.
            CookieManager.getInstance().setCookie(url, stringBuffer.toString())
        }
        // Writes the new cookies to storage, with sync on old devices and flush from API 21.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.getInstance().sync()
        } else {
            CookieManager.getInstance().flush()
        }
    }

    /**
     * 清除缓存和cookies
     */
    fun clearCookies(context: Context) {
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(context)
        }
        // Removes every cookie, persistent ones too, unlike setCookies on API 21+, which drops
        // only session cookies.
        if (Build.VERSION.SDK_INT < 21) {
            CookieManager.getInstance().removeAllCookie()
            CookieSyncManager.getInstance().sync()
        } else {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        }
        // Passing true to clearCache also deletes the disk cache; the history cleared belongs to
        // this view only.
        clearCache(true)
        clearHistory()
    }

    /**
     * Implemented by the host to show load progress; onProgress receives each newProgress from
     * onProgressChanged.
     */
    interface WebViewListener{
        fun onProgress(progress : Int)
    }
}
