/*
 * Checks LoginActivity's screen and its reaction to push events under Robolectric. After setup the
 * activity must show the scan prompt with one colored span, a QR code holding a fixed prefix plus
 * the device MAC, a started PushService and an EventBus registration. A type 2 push must change
 * nothing. A type 1 bind push must save the brand id, open MainActivity with it and finish the
 * activity.
 */
package com.eldalin.dataimax.ui.activity

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.eldalin.dataimax.R
import com.eldalin.dataimax.push.PushContent
import com.eldalin.dataimax.push.PushService
import com.eldalin.dataimax.utils.SharedPreferenceUtils
import com.eldalin.dataimax.utils.SystemUtil
import com.google.gson.Gson
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun showsPromptAndQrCodeOfTheMac() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val activity = controller.get()

        // The prompt is set as a Spanned, so its spans can be read back.
        val text = activity.tv_text.text as Spanned
        assertEquals(activity.getString(R.string.scan_login_prompt), text.toString())
        // single fails unless there is exactly one color span. It must cover characters 3 through
        // 7, since span end 8 is exclusive.
        val span = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single()
        assertEquals(3, text.getSpanStart(span))
        assertEquals(8, text.getSpanEnd(span))
        // toInt turns the Long literal into the signed ARGB int that ForegroundColorSpan returns.
        assertEquals(0xFF0092FF.toInt(), span.foregroundColor)

        val qr = (activity.image.drawable as BitmapDrawable).bitmap
        // The bitmap is decoded back to text, so the check is on the QR content, not on pixels.
        assertEquals("VegetableMarketDataIMAX-" + SystemUtil.getMacAddress(), decode(qr))
        // Robolectric records startService instead of running the service, so only the intent is
        // checked.
        assertEquals(PushService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        assertTrue(EventBus.getDefault().isRegistered(activity))
        controller.destroy()
    }

    @Test
    fun bindPushSavesBrandAndOpensMain() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val activity = controller.get()

        // Assertions follow straight after post, so the activity's handling must be finished when
        // post returns.
        EventBus.getDefault().post(Gson().fromJson("""{"type":2,"isChange":true}""", PushContent::class.java))
        // The change push must neither open an activity nor finish the login screen.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)

        EventBus.getDefault().post(Gson().fromJson("""{"type":1,"bind":true,"data":{"brandId":42}}""", PushContent::class.java))
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Brand 42, a JSON number, must reach MainActivity as the String extra "42".
        assertEquals("42", main.getStringExtra("brandId"))
        assertEquals("42", SharedPreferenceUtils.getInstance().getString("brandId", ""))
        // The same "42" must also be saved for later launches.
        assertTrue(activity.isFinishing)
        controller.destroy()
    }

    /**
     * Reads the bitmap back through ZXing: its ARGB pixels become luminance, HybridBinarizer
     * thresholds them and QRCodeReader decodes. NotFoundException is thrown if no code is found.
     */
    private fun decode(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }
}
