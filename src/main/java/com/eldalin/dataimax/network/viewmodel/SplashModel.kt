/*
 * View model that turns each MAC address given to refreshParam into a Repository lookup and
 * exposes the latest result as LiveData.
 */
package com.eldalin.dataimax.network.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.eldalin.dataimax.network.Repository
import com.eldalin.dataimax.network.entity.MacBindResponse

class SplashModel(application: Application) : AndroidViewModel(application) {

    private val paramLiveData = MutableLiveData<String>()

    /**
     * switchMap drops the previous lookup when a new MAC arrives, so only the newest call's
     * results reach observers.
     */
    val resultLiveData: LiveData<Result<MacBindResponse.Data>> = Transformations.switchMap(paramLiveData) { param ->
        Repository.getBrandIdByMac(param)
    }

    fun refreshParam(mac: String) {
        // Uses setValue, so it must be called on the main thread.
        paramLiveData.value = mac
    }

}
