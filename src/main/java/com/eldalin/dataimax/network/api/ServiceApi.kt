/*
 * Declares the Retrofit call that posts a string map and gets back a MacBindResponse.
 */
package com.eldalin.dataimax.network.api

import com.eldalin.dataimax.network.entity.MacBindResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ServiceApi {

    @POST("report/api/vegetableimax/getBrandIdByMac")
    fun getBrandIdByMac(@Body params: Map<String, String>): Call<MacBindResponse>

}
