/*
 * Keeps the current user record in a shared StateFlow and moves it between a remote database node,
 * a local JSON file and the rest of the app. get_userobjs reads both stored copies, process_user
 * stamps seen-times, rolls the per-day download counter, seeds FreeUsageGuard and bumps nl, and
 * the save and upload methods write the record back out. Download counts build up in an atomic
 * delta and are folded into the record later in one write, so callers can increment from any
 * thread without touching the StateFlow.
 */
package io.norlero.pinboarddownloader.settings

import android.content.Context

import com.google.firebase.database.DataSnapshot
import com.google.gson.Gson

import io.norlero.pinboarddownloader.utils.TimeTrust
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.pinboarddownloader.utils.toJson

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

object o_user {
    private const val fn_user = "uu1.txt"
    /**
     * Every change replaces the record with a copy, so collectors always see a new value.
     */
    val curr_userobj = MutableStateFlow<UserObj?>(null)
    private val pendingDlsDelta = java.util.concurrent.atomic.AtomicInteger(0)

    /** Adds the pending download delta to the current user's download count in one StateFlow write; returns the amount added. */
    fun applyPendingDlsToCurrentUser(): Int {
        // With no record loaded, the delta is left unclaimed and is applied on a later call.
        val u = curr_userobj.value ?: return 0
        // getAndSet claims the delta atomically, so increments made meanwhile are neither lost nor
        // counted twice.
        val add = pendingDlsDelta.getAndSet(0)
        if (add <= 0) return 0
        curr_userobj.value = u.copy(dls = u.dls + add)
        return add
    }

    /** Fetches the remote user object (up to 3 attempts, 1 s apart) and reads the locally saved one. */
    suspend fun get_userobjs(ctx: Context): Pair<UserObj?, UserObj?> {
        var fb: UserObj? = null
        for (attempt in 0 until 3) {
            try {
                // Wraps the callback-style get in a suspension; the isActive checks stop a resume
                // after cancellation.
                fb = suspendCancellableCoroutine { continuation ->
                    o_firebase.userRef.get()
                        .addOnSuccessListener { snap: DataSnapshot ->
                            if (continuation.isActive) {
                                try {
                                    val j = Gson().toJson(snap.value)
                                    sout(j, "getFirebaseObj success:")
                                    val obj: UserObj? = Gson().fromJson(j, object : com.google.gson.reflect.TypeToken<UserObj>(){}.type)
                                    continuation.resume(obj)
                                } catch (_: Exception) { continuation.resume(null) }
                            }
                        }
                        .addOnFailureListener { e ->
                            if (continuation.isActive) continuation.resumeWithException(e)
                        }
                }
                // A null result, from a missing node or a parse failure, is retried just like a
                // thrown failure.
                if (fb != null) break
            } catch (_: Exception) {}
            // The wait happens only between attempts, so three attempts add at most two seconds.
            if (attempt < 2) kotlinx.coroutines.delay(1000L)
        }
        var localobj: UserObj? = null
        // A missing or malformed file leaves localobj null.
        try { val json = ctx.getFileStreamPath(fn_user).readText(); localobj = Gson().fromJson(json, object : com.google.gson.reflect.TypeToken<UserObj>(){}.type) } catch (_: Exception) {}
        return fb to localobj
    }

    fun incrementDlsDelta(by: Int = 1) {
        // Non-positive amounts are ignored, so the delta only grows until it is claimed.
        if (by <= 0) return
        pendingDlsDelta.addAndGet(by)
    }

    suspend fun process_user(ctx: Context) {
        val u0 = curr_userobj.value
        // A numeric first_seen is read as epoch millis and formatted, any other text is kept, and
        // null becomes now.
        curr_userobj.value = u0?.copy(
            first_seen = (u0.first_seen?.let { fs -> fs.toLongOrNull()?.let { SimpleDateFormat("yyyy-MMM-dd hh:mm a", Locale.US).format(Date(it)) } ?: fs }
                ?: SimpleDateFormat("yyyy-MMM-dd hh:mm a", Locale.US).format(Date(System.currentTimeMillis()))),
            last_seen = SimpleDateFormat("yyyy-MMM-dd hh:mm a", Locale.US).format(Date(System.currentTimeMillis()))
        )
        var pair = 0
        try {
            val cu = curr_userobj.value!!
            // day2dls has the form key:count, and a blank value starts today's counter at 0.
            pair = if (cu.day2dls.isBlank()) { // empty
                TimeTrust.todayUtcKey().let { "$it:0" }.also { curr_userobj.value = cu.copy(day2dls = it) }
                0
            } else {
                // For example "k:3" yields 3 when k equals today's key; otherwise it resets to
                // today:0. A missing or non-numeric count reads as 0.
                val (lastDateStr, dlsStr) = cu.day2dls.split(":").let { Pair(it.getOrNull(0) ?: "", it.getOrNull(1)) }
                val dls = dlsStr?.toIntOrNull() ?: 0
                val lastDate = lastDateStr
                val todayStr = TimeTrust.todayUtcKey()
                if (lastDate == todayStr) {
                    dls
                } else {
                    "${todayStr}:0".also { curr_userobj.value = cu.copy(day2dls = it) }
                    0
                }
            }
        } catch (_: Exception) { }
        FreeUsageGuard.seedPersistedCount(pair)
        // nl counts calls to this method.
        curr_userobj.value = curr_userobj.value?.copy(nl = curr_userobj.value!!.nl + 1)
    }

    suspend fun save_userobj(ctx: Context) {
        try {
            val u = curr_userobj.value ?: return
            // Overwrites the whole file, and write errors are dropped.
            ctx.getFileStreamPath(fn_user).writeText(u.toJson())
        } catch (_: Exception) { }
    }

    suspend fun upload_userobj() {
        val u = curr_userobj.value ?: return
        // id is cleared so it is not written into the remote record.
        o_firebase.userRef.setValue(u.copy(id = null))
    }
}
