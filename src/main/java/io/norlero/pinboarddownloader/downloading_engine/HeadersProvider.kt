/*
 * Defines how each download gets its HTTP headers, with a default that merges fixed ones.
 */
package io.norlero.pinboarddownloader.downloading_engine

/** Supplies the HTTP headers sent with each download. */
interface HeadersProvider {
    fun headersFor(url: String, req: DownloadRequest): Map<String, String>
}

/** The same [base] headers for every URL; a request's own headers win over them. */
class DefaultHeadersProvider(private val base: Map<String, String>) : HeadersProvider {
    /**
     * When both maps share a key, the request's value replaces the one from base.
     */
    override fun headersFor(url: String, req: DownloadRequest): Map<String, String> = base + req.headers
}
