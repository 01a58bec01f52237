/*
 * Builds safe file names and picks a download's extension and MIME type, using Android's
 * MimeTypeMap to convert between the two.
 */
package io.norlero.pinboarddownloader.downloading_engine

import android.webkit.MimeTypeMap

/** Characters that file systems or MediaStore reject become "_"; a blank result becomes "file". */
fun sanitizeFileName(name: String): String =
    name.replace(Regex("""[\\/:*?"<>|\x00-\x1F]"""), "_").trim().trim('.').take(120).ifBlank { "file" }

/** Last path segment of a URL split into (name, extension), e.g. ".../abc.jpg?x=1" -> ("abc", "jpg"). */
fun String.extractFileNameAndExtFromUrl(): Pair<String?, String?> {
    // The fragment, query and trailing slashes are removed first, so the name comes from the true
    // last segment.
    val last = substringBefore('#').substringBefore('?').trimEnd('/').substringAfterLast('/')
    val dot = last.lastIndexOf('.')
    // No dot, or only a leading dot, gives no extension, so ".hidden" stays whole.
    if (dot <= 0) return last.ifBlank { null } to null
    return last.substring(0, dot) to last.substring(dot + 1).lowercase().ifBlank { null }
}

/** Extension and MIME type of a download: the explicit extension first, then the server's type, then the URL. */
fun deriveExtAndMime(url: String, contentType: String?, explicitExt: String?): Pair<String, String> {
    val map = MimeTypeMap.getSingleton()
    // Parameters such as "; charset" are cut off, and the generic octet-stream type is ignored.
    val mime = contentType?.substringBefore(';')?.trim()?.lowercase()?.takeIf { it.contains('/') && it != "application/octet-stream" }
    val ext = explicitExt?.trim()?.trimStart('.')?.lowercase()?.ifBlank { null }
        ?: mime?.let { map.getExtensionFromMimeType(it) }
        ?: url.extractFileNameAndExtFromUrl().second
        ?: "bin"
    // An explicitExt of ".PNG" becomes "png", and the map's type for the extension takes priority
    // over the server's type.
    return ext to (map.getMimeTypeFromExtension(ext) ?: mime ?: "application/octet-stream")
}
