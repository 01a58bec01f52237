/*
 * Opens an external-storage folder in a file browser: it builds a document URI from the id, tries
 * the two DocumentsUI packages in turn, then tries any app that can view it.
 */
package io.norlero.pinboarddownloader.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.provider.DocumentsContract

/**
 * Any Throwable, such as a missing activity, is logged and returned as false.
 */
fun startActivityCatching(context: Context, intent: Intent): Boolean = try {
    context.startActivity(intent); true
} catch (t: Throwable) {
    sout("PageController.startActivityCatching: ${t.message}")
    false
}

@SuppressLint("InlinedApi")
fun tryOpenDirectoryInDocumentsUi(context: Context, docId: String): Boolean {
    // The authority is the external storage provider, so docId must be a document id from that
    // provider.
    val uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", docId)

    val base = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "vnd.android.document/directory")
        // NEW_TASK lets the activity start from a context that is not an Activity.
        addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_ACTIVITY_NEW_TASK
        )
    }

    // Try common DocumentsUI packages first
    return listOf("com.google.android.documentsui", "com.android.documentsui").any { pkg ->
        val i = Intent(base).apply { setPackage(pkg) }
        // any stops at the first package that starts; the unpinned intent is tried only if both
        // fail.
        startActivityCatching(context, i)
    } || startActivityCatching(context, base) // final fallback: anything that can VIEW it
}
