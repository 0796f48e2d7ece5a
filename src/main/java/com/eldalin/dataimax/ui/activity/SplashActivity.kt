/*
 * Launch router: a brand id already saved under "brandId", as LoginActivity does, sends the user
 * straight to MainActivity with it; otherwise LoginActivity opens to bind.
 */
package com.eldalin.dataimax.ui.activity

import android.text.TextUtils
import android.util.Log
import com.eldalin.dataimax.R
import com.eldalin.dataimax.utils.SharedPreferenceUtils
import org.jetbrains.anko.startActivity

class SplashActivity : BaseActivity() {

    private val TAG = "SplashActivity"

    override fun getLayoutResId() = R.layout.activity_splash

    override fun initViews() {
        val brandId = SharedPreferenceUtils.getInstance().getString("brandId", "")
        Log.d(TAG, "brandId: $brandId")
        if (!TextUtils.isEmpty(brandId)) {
            Log.d(TAG, "--> MainActivity")
            startActivity<MainActivity>("brandId" to brandId)
        } else {
            Log.d(TAG, "--> LoginActivity")
            startActivity<LoginActivity>()
        }
        overridePendingTransition(R.anim.zoomin, R.anim.fade_out)
        // Finishing keeps the splash out of the back stack, so back from the next screen does not
        // return here.
        finish()
    }

}
