/*
 * Keeps a bounded, sequence-ordered log of WebView network requests behind one lock. In compressed
 * mode, header names, values and cookie pieces are stored as ids from a shared TokenPool;
 * otherwise they are kept as plain strings. onStarted appends an entry and evicts from the front
 * beyond maxEntries, and onFinished fills in result fields on the entry found by id. Reads rebuild
 * public JournalEntry objects through resolveLocked, and readSince can also drop everything it
 * returned. Every public method synchronizes on the same lock, and each path that removes entries
 * in compressed mode releases their token ids back to the pool.
 */
package io.norlero.webviewengine.internal

import android.util.Log
import io.norlero.webviewengine.model.JournalEntry
import io.norlero.webviewengine.model.JournalReadResult
import io.norlero.webviewengine.model.WebRequestType
import io.norlero.webviewengine.model.WebViewNetworkRequestFinished
import io.norlero.webviewengine.model.WebViewNetworkRequestStarted
import java.util.ArrayDeque

internal class WebViewRequestJournal(
    private val maxEntries: Int,
    private val compressionEnabled: Boolean
) {

    private val lock = Object()
    /**
     * The pool exists only when compression is on, so the pool!! calls below are reached only in
     * compressed branches.
     */
    private val pool: TokenPool? = if (compressionEnabled) TokenPool() else null

    /**
     * Removal from the front by sequence depends on callers passing increasing seq values to
     * onStarted.
     */
    private val entries = ArrayDeque<InternalEntry>()
    /**
     * Id lookup used by get, onFinished, remove and clearAllBeforeId; it is kept in step with the
     * deque on every removal.
     */
    private val byId = HashMap<String, InternalEntry>(256)

    /**
     * Remembers the last stale cursor already logged, so a reader polling repeatedly with the same
     * old cursor logs only one warning.
     */
    private var lastOldCursorWarnCursor: Long? = null

    fun clear() {
        synchronized(lock) {
            if (compressionEnabled) {
                // Each entry's ids are released before the pool itself is emptied.
                for (e in entries) releaseTokensLocked(e)
                pool?.clear()
            }
            entries.clear()
            byId.clear()
            lastOldCursorWarnCursor = null
        }
    }

    fun size(): Int = synchronized(lock) { entries.size }

    fun oldestSeq(): Long? = synchronized(lock) { entries.firstOrNull()?.seq }
    fun newestSeq(): Long? = synchronized(lock) { entries.lastOrNull()?.seq }

    fun get(id: String): JournalEntry? = synchronized(lock) {
        byId[id]?.let { resolveLocked(it) }
    }

    fun snapshot(): List<JournalEntry> = synchronized(lock) {
        entries.map { resolveLocked(it) }
    }

    fun readSince(cursor: Long, dequeue: Boolean): JournalReadResult = synchronized(lock) {
        val oldest = entries.firstOrNull()?.seq
        // A cursor below the oldest seq means some entries were evicted or cleared; this only
        // logs, and the read still returns what remains.
        if (oldest != null && cursor < oldest) {
            if (lastOldCursorWarnCursor != cursor) {
                lastOldCursorWarnCursor = cursor
                Log.w(TAG, "Journal readSince: cursor=$cursor is older than oldestSeq=$oldest (entries may have been evicted/cleared)")
            }
        }

        val out = ArrayList<JournalEntry>(entries.size)
        // Starting at cursor makes an empty read return the same cursor; with cursor 5 and seqs
        // 3..9, entries 6..9 are returned and last becomes 9.
        var last = cursor

        for (e in entries) {
            if (e.seq <= cursor) continue
            out.add(resolveLocked(e))
            if (e.seq > last) last = e.seq
        }

        if (dequeue && out.isNotEmpty()) {
            // Clearing below last+1 removes the entry at last as well; with last 9, every seq
            // below 10 goes. The output list is already resolved, so the returned result is
            // unaffected.
            clearAllBeforeSeqLocked(safeInc(last))
        }

        JournalReadResult(out, last)
    }

    fun clearAllBeforeId(id: String): Int = synchronized(lock) {
        // The target entry itself is kept, since the bound is exclusive; an unknown id removes
        // nothing and returns 0.
        val target = byId[id] ?: return 0
        return clearAllBeforeSeqLocked(target.seq)
    }

    fun clearAllBeforeSeq(seqExclusive: Long): Int = synchronized(lock) {
        return clearAllBeforeSeqLocked(seqExclusive)
    }

    fun onStarted(ev: WebViewNetworkRequestStarted, seq: Long, sessionId: Long) = synchronized(lock) {
        val (cookieHeaders, other) = splitCookieHeaders(ev.headers)

        // Compressed mode with no cookies stores an empty array, while plain mode keeps cookies in
        // cookiePlain and leaves this null.
        val cookieTokens: IntArray? = if (cookieHeaders.isNotEmpty()) {
            val tokens = ArrayList<String>()
            for (ch in cookieHeaders) tokens.addAll(parseCookieHeaderToTokens(ch))
            if (compressionEnabled) {
                val p = pool!!
                IntArray(tokens.size) { i -> p.acquire(tokens[i]) }
            } else {
                null
            }
        } else {
            if (compressionEnabled) IntArray(0) else null
        }

        // Header names and values are packed as alternating token ids.
        val headerPairsTokens: IntArray? = if (compressionEnabled) {
            val p = pool!!
            val arr = IntArray(other.size * 2)
            var idx = 0
            for ((k, v) in other) {
                arr[idx++] = p.acquire(k)
                arr[idx++] = p.acquire(v)
            }
            arr
        } else {
            null
        }

        val headerPairsPlain: List<Pair<String, String>>? = if (compressionEnabled) null else other

        val entry = InternalEntry(
            seq = seq,
            sessionId = sessionId,
            id = ev.id,
            tsMs = ev.tsMs,
            type = ev.type,
            url = ev.url,
            method = ev.method,
            body = ev.body,
            bodyDropped = ev.bodyDropped,
            headerPairsTokens = headerPairsTokens,
            headerPairsPlain = headerPairsPlain,
            cookieTokens = cookieTokens,
            cookiePlain = if (compressionEnabled) null else parseCookieHeaderToTokens(cookieHeaders.joinToString("; "))
        )

        entries.addLast(entry)
        byId[entry.id] = entry

        // A negative limit counts as 0, so the new entry is evicted at once; with a limit of 2, a
        // third append drops the oldest.
        val max = maxEntries.coerceAtLeast(0)
        while (entries.size > max && entries.isNotEmpty()) {
            val removed = entries.removeFirst()
            byId.remove(removed.id)
            if (compressionEnabled) releaseTokensLocked(removed)
        }
    }

    fun onFinished(ev: WebViewNetworkRequestFinished) {
        synchronized(lock) {
            // A finish event for an unknown or already evicted id is ignored.
            val e = byId[ev.id] ?: return
            e.statusCode = ev.statusCode
            e.success = ev.success
            e.errorType = ev.errorType
        }
    }

    fun remove(id: String): Boolean = synchronized(lock) {
        val e = byId.remove(id) ?: return false
        val removed = entries.remove(e)
        // Ids are released only when the entry was actually found in the deque.
        if (removed && compressionEnabled) releaseTokensLocked(e)
        removed
    }

    /**
     * Saturates instead of wrapping to Long.MIN_VALUE, which would make the clear bound remove
     * nothing.
     */
    private fun safeInc(l: Long): Long = if (l == Long.MAX_VALUE) Long.MAX_VALUE else l + 1L

    private fun clearAllBeforeSeqLocked(seqExclusive: Long): Int {
        var n = 0
        while (entries.isNotEmpty()) {
            val head = entries.firstOrNull() ?: break
            // Stops at the first head at or above the bound, so entries are cleared only from the
            // front.
            if (head.seq >= seqExclusive) break
            val removed = entries.removeFirst()
            byId.remove(removed.id)
            if (compressionEnabled) releaseTokensLocked(removed)
            n++
        }
        return n
    }

    private fun resolveLocked(e: InternalEntry): JournalEntry {
        val headers = ArrayList<Pair<String, String>>(16)

        if (compressionEnabled) {
            val p = pool!!
            val packed = e.headerPairsTokens ?: IntArray(0)
            var i = 0
            // Reads ids two at a time as name and value; a trailing odd id would be skipped.
            while (i + 1 < packed.size) {
                headers.add(p.resolve(packed[i]) to p.resolve(packed[i + 1]))
                i += 2
            }
        } else {
            e.headerPairsPlain?.let { headers.addAll(it) }
        }

        // All cookie headers come back as one merged Cookie header, appended after the other
        // headers.
        buildCookieHeaderLocked(e)?.let { headers.add("Cookie" to it) }

        return JournalEntry(
            seq = e.seq,
            sessionId = e.sessionId,
            id = e.id,
            tsMs = e.tsMs,
            type = e.type,
            url = e.url,
            method = e.method,
            headers = headers,
            body = e.body,
            bodyDropped = e.bodyDropped,
            statusCode = e.statusCode,
            success = e.success,
            errorType = e.errorType
        )
    }

    private fun buildCookieHeaderLocked(e: InternalEntry): String? {
        val tokens: List<String> = if (compressionEnabled) {
            val p = pool!!
            val ct = e.cookieTokens ?: return null
            if (ct.isEmpty()) return null
            // Blank resolved pieces are dropped, and if none remain no Cookie header is produced.
            ct.map { p.resolve(it) }.filter { it.isNotBlank() }
        } else {
            val plain = e.cookiePlain ?: emptyList()
            plain.filter { it.isNotBlank() }
        }

        if (tokens.isEmpty()) return null
        return tokens.joinToString("; ")
    }

    private fun splitCookieHeaders(headers: List<Pair<String, String>>): Pair<List<String>, List<Pair<String, String>>> {
        if (headers.isEmpty()) return emptyList<String>() to emptyList()
        val cookie = ArrayList<String>(1)
        val other = ArrayList<Pair<String, String>>(headers.size)
        for ((k, v) in headers) {
            // The match ignores case, so any casing of the header name counts as a cookie.
            if (k.equals("Cookie", ignoreCase = true)) cookie.add(v) else other.add(k to v)
        }
        return cookie to other
    }

    /**
     * For example, "a=1; ; b=2" becomes ["a=1", "b=2"].
     */
    private fun parseCookieHeaderToTokens(cookieHeader: String): List<String> {
        return cookieHeader
            .split(';')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    private fun releaseTokensLocked(e: InternalEntry) {
        val p = pool ?: return
        e.headerPairsTokens?.forEach { p.release(it) }
        e.cookieTokens?.forEach { p.release(it) }
    }

    /**
     * Only one storage form is filled, either token arrays or plain lists, depending on the mode;
     * the status fields stay null until onFinished sets them.
     */
    private class InternalEntry(
        val seq: Long,
        val sessionId: Long,
        val id: String,
        val tsMs: Long,
        val type: WebRequestType,
        val url: String,
        val method: String,
        val body: String?,
        val bodyDropped: Boolean,

        val headerPairsTokens: IntArray? = null,
        val headerPairsPlain: List<Pair<String, String>>? = null,

        val cookieTokens: IntArray? = null,
        val cookiePlain: List<String>? = null,

        var statusCode: Int? = null,
        var success: Boolean? = null,
        var errorType: String? = null
    )

    private companion object {
        private const val TAG = "WVEngineJournal"
    }
}
