/*
 * Sets up app-wide services when the process starts: the Koin container, a shared image loader on
 * the global OkHttp client, an early page load in the WebView engine, and then Firebase and
 * RevenueCat keyed by one device id. Koin must start first because the WebView step takes its
 * controller and coroutine scope from it. The image and WebView steps are wrapped in runCatching,
 * so their failures are swallowed and startup continues.
 */
package io.norlero.pinboarddownloader

import android.app.Application

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration

import io.norlero.pinboarddownloader.utils.globalOkHttpClient
import io.norlero.webviewengine.WebViewEngineController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.GlobalContext
import org.koin.java.KoinJavaComponent

open class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        GlobalContext.startKoin {
            androidLogger()
            androidContext(this@MyApplication)
            modules(appModule)
        }

        runCatching {
            SingletonImageLoader.setSafe { context ->
                ImageLoader.Builder(context)
                    .components {
                        add(OkHttpNetworkFetcherFactory(globalOkHttpClient))
                    }
                    .build()
            }
        }
        runCatching {
            val controller: WebViewEngineController = KoinJavaComponent.get(WebViewEngineController::class.java)
            val scope: CoroutineScope = KoinJavaComponent.get(CoroutineScope::class.java)
            scope.launch(Dispatchers.Main) {
                controller.automation.loadUrl("https://www.pinterest.com/search/boards/?q=nature")
            }
        }

        device_idd = getdevice_id(this)
        // Firebase requires persistence to be set before the database instance is used in any
        // other way, so this call must come ahead of any database access.
        Firebase.database.setPersistenceEnabled(true)
        Firebase.crashlytics.setUserId(device_idd)

        // Uses the same device id as Crashlytics, so purchase records and crash reports share one
        // user identifier.
        Purchases.configure(
            PurchasesConfiguration.Builder(this, REVENUECAT_PUBLIC_KEY)
                .appUserID(device_idd)
                .build()
        )
    }
}
