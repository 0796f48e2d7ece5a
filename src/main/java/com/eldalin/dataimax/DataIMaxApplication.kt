/*
 * Creates the shared-preferences singleton once at process start, before any activity can call
 * getInstance.
 */
package com.eldalin.dataimax

import android.app.Application
import com.eldalin.dataimax.utils.SharedPreferenceUtils

class DataIMaxApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        SharedPreferenceUtils.init(this)
    }

}
