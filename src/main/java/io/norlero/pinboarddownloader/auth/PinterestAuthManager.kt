/*
 * Contract for tracking authentication status as a StateFlow and for suspending sign-in,
 * cancellation and sign-out.
 */
package io.norlero.pinboarddownloader.auth

import kotlinx.coroutines.flow.StateFlow

interface PinterestAuthManager {
    val status: StateFlow<AuthStatus>
    suspend fun signIn(): SignInResult
    suspend fun cancelSignIn()
    suspend fun signOut()
}
