/*
 * Gson helpers: the reified readers parse a file or string into T through a TypeToken, so generic
 * types like List<Foo> keep their type arguments.
 */
package io.norlero.pinboarddownloader.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File

inline fun <reified T> File.fromJsonfile(): T =
        Gson().from_json(readText())

inline fun <reified T> Gson.from_json(json: String): T =
    fromJson(json, object : TypeToken<T>() {}.type)

inline fun <reified T> String.from_json(): T =
    Gson().from_json(this)

/**
 * The defaults write nulls and leave characters like < and & unescaped; each call builds a new
 * Gson.
 */
fun Any?.toJson(
    pretty: Boolean = false,
    serializeNulls: Boolean = true,
    disableHtmlEscaping: Boolean = true
): String {
    val b = GsonBuilder()
    if(disableHtmlEscaping) b.disableHtmlEscaping()
    if (pretty) b.setPrettyPrinting()
    if (serializeNulls) b.serializeNulls()
    return b.create().toJson(this)
}
