package io.norlero.pinboarddownloader.downloading_engine

/** How a request's media is fetched: a plain file, an HLS playlist, or decided from the URL. */
enum class SourceKind { Auto, Direct, M3U8 }
