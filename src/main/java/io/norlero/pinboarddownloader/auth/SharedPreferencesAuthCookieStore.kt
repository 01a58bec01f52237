/*
 * Keeps a map of string names to string values as one JSON entry in private SharedPreferences and
 * mirrors it in a StateFlow. The constructor reads the stored JSON once. Saves merge into the
 * current map, write the JSON, then publish the result. Clear removes the entry and publishes an
 * empty map. One mutex serializes reads, saves and clears.
 */
package io.norlero.pinboarddownloader.auth

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SharedPreferencesAuthCookieStore(
    context: Context,
    private val gson: Gson
) : AuthCookieStore {

    /**
     * The init block reads this, so it is resolved during construction.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
    }
    private val mutex = Mutex()

    private val _flow = MutableStateFlow<Map<String, String>>(emptyMap())
    override val flow: StateFlow<Map<String, String>> = _flow.asStateFlow()

    init {
        // Load initial state synchronously during initialization
        val json = prefs.getString("cookies_map", null)
        if (json != null) {
            // Malformed JSON leaves the flow at its empty starting map.
            try {
                val type = object : TypeToken<Map<String, String>>() {}.type
                _flow.value = gson.fromJson(json, type)
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    override suspend fun getCookies(): Map<String, String> {
        mutex.withLock {
            return _flow.value
        }
    }

    override suspend fun saveCookies(cookies: Map<String, String>) {
        mutex.withLock {
            // Incoming keys overwrite existing ones and other keys are kept, so {a=1,b=2} plus
            // {b=3,c=4} gives {a=1,b=3,c=4}.
            val current = _flow.value.toMutableMap()
            current.putAll(cookies)
            val json = gson.toJson(current)
            // apply() writes in the background, so the flow updates without waiting for disk.
            prefs.edit().putString("cookies_map", json).apply()
            _flow.value = current
        }
    }

    override suspend fun clear() {
        mutex.withLock {
            prefs.edit().remove("cookies_map").apply()
            _flow.value = emptyMap()
        }
    }
}
