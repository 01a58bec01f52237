package io.norlero.pinboarddownloader.downloading_engine

/**
 * As a data class, equality covers every field, including headers, so requests for the same url
 * differ if any option differs.
 */
data class DownloadRequest(
    val url: String,
    /** Nome desejado (sem extensão). */
    val suggestedFileNameNoExt: String? = null,
    /** Extensão explicitamente desejada (ex.: "jpg", "mp4"). */
    val explicitExt: String? = null,
    /** Subpasta de destino. */
    val relativePath: String? = null,
    /** Headers extras opcionais. */
    val headers: Map<String, String> = emptyMap(),
    /** Tipo da fonte (Auto por padrão). */
    val kind: SourceKind = SourceKind.Auto,
    /** Para m3u8: máximo de altura permitido (1080 default). */
    val m3u8MaxHeight: Int = 1080
)
