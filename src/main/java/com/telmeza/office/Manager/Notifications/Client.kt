/*
 * Builds a Retrofit with a Gson converter lazily and caches it per holder object. The base URL
 * comes from fcm.url or the argument, but only on the first call.
 */
package com.telmeza.office.Manager.Notifications

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Each object keeps one Retrofit. The system property fcm.url, when set, replaces the base URL
 * that the caller names.
 */
class Client {
    open class Holder {
        private var retrofit: Retrofit? = null

        fun getClient(url: String): Retrofit? {
            // After the first build, the url argument and any later change to fcm.url are ignored
            // for that holder.
            if (retrofit == null) {
                retrofit = Retrofit.Builder()
                    .baseUrl(System.getProperty("fcm.url") ?: url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }
            return retrofit
        }
    }

    object Client : Holder()

    object Client_2 : Holder()
}
