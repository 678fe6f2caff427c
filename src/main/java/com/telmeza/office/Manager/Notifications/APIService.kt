/*
 * Declares the JSON POST to fcm/send, relative to the client's base URL.
 */
package com.telmeza.office.Manager.Notifications

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface APIService {
    @Headers("Content-Type:application/json")
    @POST("fcm/send")
    fun sendNotification(@Body body: Sender?): Call<Response?>?
}
