package io.norlero.webviewengine

import android.webkit.CookieManager
import android.webkit.ValueCallback

class WebViewEngineExternalSyntheticLambda4(
    val engine: WebViewEngine,
    val function: Function1<*, *>,
    val cookieManager: CookieManager
) : ValueCallback<Boolean> {

    /**
     * The value may be null and reaches WebViewEngine.lambda4 unchanged, with the captured state.
     */
    override fun onReceiveValue(value: Boolean?) {
        WebViewEngine.lambda4(engine, function, cookieManager, value)
    }
}
