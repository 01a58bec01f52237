/*
 * Writes debug text files into the app's files directory, with one counter numbering files across
 * all prefixes.
 */
package io.norlero.pinboarddownloader.utils

import android.content.Context
import java.io.File

class LocalWriter(
    context: Context
) {
    private val filesDir: File = context.filesDir
    private var counter: Int = 1

    fun reset() {
        counter = 1
    }

    fun write(filenamePrefix: String, content: String, ext: String = "txt") {
        try {
            // The counter moves on even if the write fails; after reset, write("page", x) gives
            // page_1.txt, then page_2.txt.
            val file = File(filesDir, "${filenamePrefix}_${counter++}.$ext")
            file.writeText(content)
            sout("LocalWriter: Saved debug file to ${file.name}")
        } catch (e: Exception) {
            sout("LocalWriter: Failed to write debug file: ${e.message}")
        }
    }
}
