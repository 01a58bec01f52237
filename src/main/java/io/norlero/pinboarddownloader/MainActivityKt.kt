package io.norlero.pinboarddownloader

import android.annotation.SuppressLint
import android.content.Context

import androidx.activity.result.ActivityResultLauncher

import com.ramcosta.composedestinations.spec.DirectionDestinationSpec

import io.norlero.pinboarddownloader.utils.navigateToRoute

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableStateFlow

private val doOnceSet = mutableSetOf<String>()

suspend fun do_once(id: String, action: suspend () -> Unit) {
    if (id in doOnceSet) return else doOnceSet += id
    action()
}

fun is_done(id: String): Boolean {
    if (id in doOnceSet) return true else doOnceSet += id
    return false
}

@SuppressLint("StaticFieldLeak")
lateinit var permissionsLauncher: ActivityResultLauncher<Array<String>>

var writePermissionGranted = false

val isWebViewOnTop = MutableStateFlow(false)
val inAppReviewCandidate = AtomicBoolean(false)

suspend fun DirectionDestinationSpec.navigate(ctx: Context) = navigateToRoute(ctx, this.route)

suspend fun skip_once(id: String, action: suspend () -> Unit) {
    if (id in doOnceSet) action() else doOnceSet += id
}
