/*
 * Binding screen: it starts the push service, shows a QR code built from a fixed prefix plus the
 * device MAC, then waits for a bind push. When a type 1 push with bind set carries a brandId, the
 * id is saved to shared preferences under the key SplashActivity reads, MainActivity is opened
 * with it, and this screen closes. The EventBus registration made in initData is undone in
 * onDestroy.
 */
package com.eldalin.dataimax.ui.activity

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import com.eldalin.dataimax.R
import com.eldalin.dataimax.push.PushContent
import com.eldalin.dataimax.push.PushService
import com.eldalin.dataimax.utils.DensityUtil
import com.eldalin.dataimax.utils.EncodingHandler
import com.eldalin.dataimax.utils.SharedPreferenceUtils
import com.eldalin.dataimax.utils.SystemUtil
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class LoginActivity : BaseActivity() {

    private val TAG = "LoginActivity"

    private val PREFIX_MAC_ADDRESS = "VegetableMarketDataIMAX-"

    override fun getLayoutResId() = R.layout.activity_login

    override fun initData() {
        PushService.startPushService(this)
        registerEventBus()
    }

    override fun initViews() {
        // 设置提示文字和二维码
        val colorSpan = ForegroundColorSpan(Color.parseColor("#0092FF"))
        val spannableString = SpannableString(resources.getString(R.string.scan_login_prompt))
        // Colors characters at indices 3 to 7 (end exclusive); SpannableString throws if the
        // prompt string is shorter than 8 characters.
        spannableString.setSpan(colorSpan, 3, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv_text.text = spannableString

        val qrCode = EncodingHandler.createQRCode(PREFIX_MAC_ADDRESS + SystemUtil.getMacAddress(), DensityUtil.dip2px(this, 130F))
        image.setImageBitmap(qrCode)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(pushContent: PushContent) {
        // Any other push type, an unbound push, or one without data or a brandId is ignored,
        // leaving the QR code on screen.
        if (1 == pushContent.type && pushContent.bind && pushContent.data != null && pushContent.data.brandId != null) {
            val brandId = pushContent.data.brandId.toString()
            Log.d(TAG, "brandId: $brandId")
            SharedPreferenceUtils.getInstance().putString("brandId", brandId)
            startActivity<MainActivity>("brandId" to brandId)
            overridePendingTransition(R.anim.zoomin, R.anim.fade_out)
            // Finishing removes this screen, so back from MainActivity does not return to the QR
            // code.
            finish()
        }
    }

    override fun onDestroy() {
        unregisterEventBus()
        super.onDestroy()
    }


}
