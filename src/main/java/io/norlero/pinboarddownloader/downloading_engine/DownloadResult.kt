/*
 * Pairs a request with its outcome: a success flag plus optional uri, file, size, MIME type, name
 * or error.
 */
package io.norlero.pinboarddownloader.downloading_engine

import android.net.Uri
import java.io.File

data class DownloadResult(
    val request: DownloadRequest,
    val success: Boolean,
    val uri: Uri? = null,
    val file: File? = null,
    val bytesWritten: Long = 0L,
    val mimeType: String? = null,
    val fileName: String? = null,
    val error: Throwable? = null
)
