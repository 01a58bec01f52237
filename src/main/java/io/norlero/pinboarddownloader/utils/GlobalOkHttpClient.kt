/*
 * Builds one shared OkHttp client that takes its cookie jar from Koin, adds a CSRF header to
 * Pinterest requests, then runs StandInRouting, speaks only HTTP/1.1, puts IPv4 addresses first,
 * and gives up after 7 s to connect or 15 s to read or write.
 */
package io.norlero.pinboarddownloader.utils

import io.norlero.pinboarddownloader.auth.AuthCookieJar
import io.norlero.pinboarddownloader.auth.AuthCookieStore
import io.norlero.pinboarddownloader.auth.isPinterestHost
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import org.koin.java.KoinJavaComponent
import java.util.concurrent.TimeUnit

/**
 * Because the client is lazy, Koin is first asked for AuthCookieJar on first use, so Koin must
 * already be started with it registered.
 */
val globalOkHttpClient: OkHttpClient by lazy {
    OkHttpClient
        .Builder()
        .cookieJar(KoinJavaComponent.get(AuthCookieJar::class.java))
        .addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val original = chain.request()
                val newRequestBuilder = original.newBuilder()
                // Only pinterest.com and its subdomains get the CSRF header. Other hosts pass through
                // unchanged.
                if(isPinterestHost(original.url.host)){
                    // The cookie store is read on every request, so a token saved after the client
                    // was built is still sent.
                    val cookies = KoinJavaComponent.get<AuthCookieStore>(AuthCookieStore::class.java).flow.value
                    val csrf = cookies["csrftoken"]
                    // A missing or blank token sends no header.
                    if (!csrf.isNullOrBlank() ) {
                        newRequestBuilder.header("x-csrftoken", csrf)
                    }
                }
                return chain.proceed(newRequestBuilder.build())
            }
        }).protocols(listOf( Protocol.HTTP_1_1))
        .addInterceptor(StandInRouting)
        .dns( Ipv4FirstDns())
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
}
