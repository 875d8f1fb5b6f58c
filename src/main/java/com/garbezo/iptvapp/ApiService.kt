/*
 * Declares the one panel call: GET channels with token and device id, answered as ApiResponse.
 */
package com.garbezo.iptvapp

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {
    @GET("channels")
    fun getChannels(@Query("token") token: String, @Query("device_id") deviceId: Int): Call<ApiResponse>
}
