/*
 * Defines the storage contract for session cookies: a StateFlow for synchronous reads, plus
 * suspending get, save and clear.
 */
package io.norlero.pinboarddownloader.auth

import kotlinx.coroutines.flow.StateFlow

/**
 * The Pinterest session cookies, name to value; flow always holds the current map.
 */
interface AuthCookieStore {
    val flow: StateFlow<Map<String, String>>
    suspend fun getCookies(): Map<String, String>
    suspend fun saveCookies(cookies: Map<String, String>)
    suspend fun clear()
}
