/*
 * Pulls a web address out of an incoming intent: the data of a VIEW intent, or the first matching
 * address in the text of a SEND intent. Each candidate is trimmed, given https when it has no
 * scheme, and kept only if Tools.validateUrl accepts it. extractUrlOnce prefers a URL forwarded in
 * a private extra and marks the intent so that it yields the URL once.
 */
package io.norlero.pinboarddownloader

import android.content.Intent

import io.norlero.pinboarddownloader.pinterest.utils.Tools

object ExternalLinkIntake {
    private const val EXTRA_INCOMING_URL = "io.norlero.pinboarddownloader.extra.EXTERNAL_INCOMING_URL"
    private const val EXTRA_HANDLED_ONCE = "io.norlero.pinboarddownloader.extra.EXTERNAL_LINK_HANDLED_ONCE"
    private val urlCandidateRegex = Regex(
        pattern = """(?i)\b(?:https?://|www\.|pin\.it/|(?:[a-z0-9-]+\.)?pinterest\.)[^\s<>"']+"""
    )

    fun extractSupportedUrl(intent: Intent?): String? {
        if (intent == null) return null

        return when (intent.action) {
            Intent.ACTION_VIEW -> normalizeCandidate(intent.dataString)
            Intent.ACTION_SEND -> extractFromSharedText(
                intent.getStringExtra(Intent.EXTRA_TEXT)
                    ?: intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
            )
            else -> null
        }
    }

    fun extractUrlOnce(intent: Intent?): String? {
        if (intent == null) return null
        // A marked intent returns null, so reading the same intent again does not handle its link
        // a second time.
        if (intent.getBooleanExtra(EXTRA_HANDLED_ONCE, false)) return null

        val incomingUrl = forwardedUrl(intent) ?: extractSupportedUrl(intent)
        if (!incomingUrl.isNullOrBlank()) {
            intent.putExtra(EXTRA_HANDLED_ONCE, true)
        }

        return incomingUrl
    }

    fun putForwardedUrl(intent: Intent, url: String) {
        intent.putExtra(EXTRA_INCOMING_URL, url)
    }

    private fun forwardedUrl(intent: Intent): String? {
        return intent.getStringExtra(EXTRA_INCOMING_URL)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    private fun extractFromSharedText(text: String?): String? {
        if (text.isNullOrBlank()) return null

        // The sequence is lazy, so the first match that normalizes and validates wins and later
        // matches are never checked.
        return urlCandidateRegex.findAll(text)
            .mapNotNull { match -> normalizeCandidate(cleanCandidate(match.value)) }
            .firstOrNull()
    }

    private fun cleanCandidate(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        var value = raw.trim()
        while (value.isNotEmpty() && value.first() in charArrayOf()) {
            value = value.drop(1)
        }
        while (value.isNotEmpty() && value.last() in charArrayOf()) {
            value = value.dropLast(1)
        }
        while (value.isNotEmpty() && value.last() in charArrayOf()) {
            value = value.dropLast(1)
        }
        return value.trim()
    }

    private fun normalizeCandidate(raw: String?): String? {
        val value = cleanCandidate(raw)
        if (value.isBlank()) return null

        val normalized = when {
            value.startsWith("https://", ignoreCase = true) -> value
            value.startsWith("http://", ignoreCase = true) -> value
            value.startsWith("//") -> "https:$value"
            else -> "https://$value"
        }

        val validation = Tools.validateUrl(normalized)
        // Only the first element of the validation pair decides whether the URL or null is
        // returned.
        return normalized.takeIf { validation.first }
    }
}
