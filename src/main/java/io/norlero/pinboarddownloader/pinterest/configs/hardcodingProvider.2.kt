package io.norlero.pinboarddownloader.pinterest.configs

import com.google.gson.Gson

// App-scoped provider with JSON override support
object hardcodingProvider {
    @Volatile
    private var _current: PinterestApiStrings = defaultPinterestApiStrings
    val current: PinterestApiStrings
        get() = _current

    private val gson = Gson()
    fun overrideFromJson(json: String) {
        runCatching { gson.fromJson(json, PinterestApiStrings::class.java) }
            .getOrNull()?.let { _current = it }
    }
}
