/*
 * Builds download folder paths and folder names for boards, sections, users, pins and searches.
 * Path resolvers append a sanitized subfolder to a base path and always end with a slash. Name
 * builders combine a prefix, a safeSegment slug and a short SHA-256 hex suffix, so equal inputs
 * always give equal names. The subfolder names are mutable state on this singleton and are read on
 * every resolver call.
 */
package io.norlero.pinboarddownloader.pinterest.configs

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.data_models.User

import java.security.MessageDigest

object NamingConfig {
    /**
     * Null or blank, as by default, puts own pins straight into the base path.
     */
    var ownPinsSubfolderName: String? = ""

    var boardRelatedSubfolderName: String = "related"
    var pinRelatedSubfolderName: String = "related pins"
    var visualSimilarSubfolderName: String = "visually similar pins"

    // --- helpers ---
    private fun ensureSlashEnd(base: String): String =
        if (base.endsWith("/")) base else "$base/"

    /**
     * Example: join("dl", "related") gives "dl/related/".
     */
    private fun join(base: String, segment: String): String =
        ensureSlashEnd(base) + segment.trim(*charArrayOf()) + "/"

    /**
     * Stable short suffix from SHA-256 of key, bytesCount=4 → 8 hex chars default.
     */
    private fun stableSuffix(key: String?, bytesCount: Int = 4): String {
        val k = key?.trim().orEmpty()
        // Null, empty and whitespace-only keys all map to "unknown" instead of a hash.
        if (k.isBlank()) return "unknown"
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(k.toByteArray(Charsets.UTF_8))
        // SHA-256 gives 32 bytes. Each byte is masked to 0..255 and padded, so byte 10 becomes
        // "0a" and the result has 2*count characters.
        val count = bytesCount.coerceIn(1, digest.size)
        // produce lowercase hex string of first `count` bytes
        return digest.take(count).joinToString(separator = "") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
    }

    // --- resolvers ---
    fun folderForBoardOwnPins(basePath: String): String {
        val name = ownPinsSubfolderName
        return if (!name.isNullOrBlank()) join(basePath, safeSegment(name)) else ensureSlashEnd(basePath)
    }

    fun folderForBoardRelated(basePath: String): String =
        join(basePath, safeSegment(boardRelatedSubfolderName))

    fun folderForPinRelated(basePath: String): String =
        join(basePath, safeSegment(pinRelatedSubfolderName))

    fun folderForPinVisual(basePath: String): String =
        join(basePath, safeSegment(visualSimilarSubfolderName))

    fun pinFolderName(pinId: String): String {
        // readable prefix from pinId + stable suffix
        return "pin_" + safeSegment(pinId) + "_" + stableSuffix(pinId, bytesCount = 3) // 6 hex chars
    }


    /**
     * Spaces become underscores, runs of underscores collapse to one, and the result is cut to 60
     * characters, falling back to "unnamed" if nothing remains.
     */
    fun safeSegment(s: String?): String {
        if (s.isNullOrBlank()) return "unnamed"
        val t = s.trim()
            .replace("".toRegex(), "_")
            .replace("".toRegex(), "_")
            .replace("".toRegex(), " ")
            .trim()
            .replace(' ', '_')
            .replace("_+".toRegex(), "_")
            .trim(*charArrayOf())
        return t.take(60).ifBlank { "unnamed" } // limit length to keep paths shorter
    }

    fun searchFolderName(scope: String, query: String): String =
        "search_${safeSegment(scope)}_${safeSegment(query)}"

    fun sectionFolderName(section: Section): String {
        // The title wins over the slug whenever it is non-null. The hash comes from section.id, so
        // a missing id gives "unknown".
        val slug = (section.title ?: section.slug)?.let { safeSegment(it) }
        val suffix = stableSuffix(section.id, bytesCount = 4)
        return if (!slug.isNullOrBlank()) "section_${slug}_${suffix}" else "section_${suffix}"
    }

    fun sectionFolderName(name: String): String {
        val slug = safeSegment(name)
        val suffix = stableSuffix(name, bytesCount = 4)
        return if (slug.isNotBlank()) "section_${slug}_${suffix}" else "section_${suffix}"
    }

    fun boardFolderName(board: Board): String {
        val readable = board.name
            ?.let { safeSegment(it) }
            ?.takeIf { it.isNotBlank() }
        // The suffix hashes board.id, not the name, so a renamed board keeps its suffix.
        val suffix = stableSuffix(board.id, bytesCount = 4)
        return if (readable != null) "board_${readable}_${suffix}" else "board_${suffix}"
    }

    fun boardFolderName(name: String): String {
        val readable = safeSegment(name).takeIf { it.isNotBlank() }
        val suffix = stableSuffix(name, bytesCount = 4)
        return if (readable != null) "board_${readable}_${suffix}" else "board_${suffix}"
    }

    fun userFolderName(user: User?, name:String): String {
        // The hash uses the user id when present, else name. A null user yields "user_" plus the
        // hash of name.
        val id = user?.id ?: name
        val suffix = stableSuffix(id, bytesCount = 4)
        val readable = (user?.username ?: user?.full_name)?.let { safeSegment(it) }
        return if (!readable.isNullOrBlank()) "user_${readable}_${suffix}" else "user_${suffix}"
    }
}
