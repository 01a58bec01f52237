/*
 * One journal record carrying a sequence number, session ID, request type, URL, method, header
 * pairs and nullable body, status, success and error type fields, alongside a bodyDropped flag.
 */
package io.norlero.webviewengine.model

data class JournalEntry(
    val seq: Long,
    val sessionId: Long,
    val id: String,
    val tsMs: Long,
    val type: WebRequestType,
    val url: String,
    val method: String,
    val headers: List<Pair<String, String>>,
    val body: String?,
    val bodyDropped: Boolean,
    val statusCode: Int?,
    val success: Boolean?,
    val errorType: String?,
)
