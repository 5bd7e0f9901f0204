/*
 * Builds a Retrofit client for a fixed base URL. The client decodes responses with Moshi and sends
 * every request through NetworkInterceptor. The AuthInterceptor nested here is not one of the
 * interceptors that create() adds.
 */
package com.nordara.onstation.network

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.IOException

interface Webservice {
    companion object {
        private var API_URL = "https://dog.ceo/api/"

        init {
            API_URL = "https://dog.ceo/api/"
        }

        fun create(
        ): Webservice {

            val client = OkHttpClient.Builder().apply {
                addInterceptor(NetworkInterceptor())
            }

            // Retrofit requires the base URL to end in a slash so that relative paths resolve
            // under api/; without it, build() throws.
            return Retrofit.Builder()
                .addConverterFactory(MoshiConverterFactory.create())
                .client(client.build())
                .baseUrl(API_URL)
                .build()
                .create(Webservice::class.java)
        }
    }

    class NetworkInterceptor : Interceptor {
        class NoNetworkException : IOException("Please check Network Connection")

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            /**
             * Passes the request along unchanged and returns whatever response the rest of the
             * chain produces.
             */
            return chain.proceed(chain.request())
        }
    }

    class AuthInterceptor(val token: String) : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            // Copies the request and adds the token as an X-Auth-Token header; addHeader keeps any
            // header of that name that is already present.
            val newRequest = chain.request().newBuilder()
                .addHeader("X-Auth-Token", token)
                .build()
            return chain.proceed(newRequest)
        }
    }
}
