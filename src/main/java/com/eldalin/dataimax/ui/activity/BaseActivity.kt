/*
 * Base activity whose onCreate sets the subclass's layout, then calls initViews before initData,
 * so views exist when data is loaded. Subclasses that call registerEventBus must call
 * unregisterEventBus themselves.
 */
package com.eldalin.dataimax.ui.activity

import android.app.Activity
import android.os.Bundle
import org.greenrobot.eventbus.EventBus

abstract class BaseActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        initViews()
        initData()
    }

    abstract fun getLayoutResId(): Int

    abstract fun initViews()

    open fun initData() {
    }

    fun registerEventBus() {
        EventBus.getDefault().register(this)
    }

    fun unregisterEventBus() {
        EventBus.getDefault().unregister(this)
    }

}
