/*
 * Writes downloads to shared storage in one of two ways. On API 29 and up, a caller opens a
 * pending MediaStore Downloads entry, writes through openSink, then finalizes or deletes it. Below
 * that, the caller gets a plain File under external storage. Both ways build the same folder path
 * from the root and an optional subpath.
 */
package io.norlero.pinboarddownloader.downloading_engine

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import okio.Sink
import okio.sink

/** Where finished downloads go: MediaStore Downloads on API 29+, a plain file below. */
object MediaStoreWriter {

    /**
     * "Download" with "/pins/x/" gives "Download/pins/x", and a null relativePath gives just the
     * root.
     */
    private fun folder(relativeRoot: String, relativePath: String?): String =
        listOfNotNull(relativeRoot, relativePath).joinToString("/") { it.trim('/') }.trim('/')

    /** Inserts a pending entry (hidden from other apps until [finalizePending]). */
    fun openPendingUri(
        context: Context,
        displayName: String,
        mimeType: String,
        relativeRoot: String,
        relativePath: String?,
    ): Uri {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            // MediaStore takes the folder with a closing slash.
            put(MediaStore.MediaColumns.RELATIVE_PATH, folder(relativeRoot, relativePath) + "/")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // A null insert result becomes an IOException, so callers always get a usable Uri.
        return context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("MediaStore insert failed for $displayName")
    }

    fun openSink(context: Context, uri: Uri): Sink =
        (context.contentResolver.openOutputStream(uri) ?: throw IOException("Cannot open $uri")).sink()

    fun finalizePending(context: Context, uri: Uri) {
        // Clearing IS_PENDING makes the finished entry visible to other apps.
        val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        context.contentResolver.update(uri, values, null, null)
    }

    fun deleteUri(context: Context, uri: Uri) {
        context.contentResolver.delete(uri, null, null)
    }

    /** A file under the public storage root (Download/... by default), its folders created. */
    @Suppress("DEPRECATION")
    fun openFileBelow29(relativeRoot: String, relativePath: String?, displayName: String): File {
        val dir = File(Environment.getExternalStorageDirectory(), folder(relativeRoot, relativePath))
        // Fails only when the folder is missing and cannot be made.
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Cannot create $dir")
        // This is only a path: no file is created here, and an existing file is not checked for.
        return File(dir, displayName)
    }
}
