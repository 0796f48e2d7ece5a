/*
 * Looks up a device's brand by its MAC through one Retrofit service built over BuildConfig.baseUrl
 * with Gson. Each call returns a new LiveData that receives a single Result when the asynchronous
 * request ends. The Result is a success only for a non-null body that is OK and carries data;
 * anything else is a failure.
 */
package com.eldalin.dataimax.network

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.eldalin.dataimax.BuildConfig
import com.eldalin.dataimax.network.api.ServiceApi
import com.eldalin.dataimax.network.entity.MacBindResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Repository {

    /**
     * Retrofit's baseUrl must end in '/' and throws otherwise, so the slash is appended. The
     * service is built once, on first use of the object.
     */
    private val serviceApi = Retrofit.Builder()
        .baseUrl(BuildConfig.baseUrl + "/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ServiceApi::class.java)

    fun getBrandIdByMac(mac: String): LiveData<Result<MacBindResponse.Data>> {
        val liveData = MutableLiveData<Result<MacBindResponse.Data>>()
        serviceApi.getBrandIdByMac(mapOf("mac" to mac)).enqueue(object : Callback<MacBindResponse> {
            override fun onResponse(call: Call<MacBindResponse>, response: Response<MacBindResponse>) {
                val body = response.body()
                val data = body?.data
                // An HTTP error status leaves body null, so the message falls back to the HTTP
                // status text. A 200 reply with a non-OK status uses the server's own message.
                if (body != null && body.isOk() && data != null) {
                    liveData.postValue(Result.success(data))
                } else {
                    liveData.postValue(Result.failure(RuntimeException(body?.message ?: response.message())))
                }
            }

            // Connection, TLS and body-conversion errors arrive here instead of in onResponse.
            override fun onFailure(call: Call<MacBindResponse>, t: Throwable) {
                liveData.postValue(Result.failure(t))
            }
        })
        return liveData
    }

}
