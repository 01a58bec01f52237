package io.norlero.pinboarddownloader.pinterest.orchestrator.helpers

import io.norlero.pinboarddownloader.pinterest.utils.ReplayHttp
import io.norlero.pinboarddownloader.pinterest.utils.Tools
import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.model.JournalEntry
import io.norlero.webviewengine.util.toOkHttpRequestOrNull
import okhttp3.Request

class ReplayHelper(
    private val replayHttp: ReplayHttp,
) {
    /** Replays a captured JournalEntry and parses the response. Returns `null` when the
     * journal entry isn't worth replaying for a feed, when it can't be turned into a
     * request, when the replay produced no usable data, or when feedInfo couldn't be
     * identified. */
    suspend fun replayAndParse(entry: JournalEntry): ReplayParsed? {
        if (!Tools.isWorthReplayingForFeed(entry)) return null
        val request = entry.toOkHttpRequestOrNull() ?: return null
        return replayAndParse(request)
    }

    suspend fun replayAndParse(request: Request): ReplayParsed? {
        val response = replayHttp.execute(request) ?: return null
        val body = response.body ?: return null
        // Without feedInfo there is neither a key nor a parse path, so give up here.
        val feedInfo = Tools.getFeedInfo(body) ?: run {
            sout("ReplayHelper: feedInfo not found")
            return null
        }
        // Every request whose URL yields no id shares the "Unknown" prefix.
        val initialId = Tools.getInitialIdentifierId(request.url.toString()) ?: "Unknown"
        // For example "123|feedType|feedPath". Keys differ only when one of the three parts
        // differs.
        val feedKey = "$initialId|${feedInfo.feedType}|${feedInfo.feedPath}"
        val entities = Tools.parseResponse(body, feedInfo.feedPath, feedInfo.feedType)
        // Only the token value is kept; its path is dropped.
        val token = Tools.findPaginationTokenPathAndValue(body)?.second
        return ReplayParsed(
            feedKey = feedKey,
            initialId = initialId,
            feedInfo = feedInfo,
            entities = entities,
            paginationToken = token,
        )
    }
}
