// Stand-in for the Firebase Realtime Database, which is not served here: one JSON tree kept in
// firebase_database.json in the app's files, so that what the app writes it reads back.
package com.google.firebase.database

import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File

class FirebaseDatabase private constructor() {
    private val file get() = File(Firebase.appContext.filesDir, "firebase_database.json")

    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    /** The real client's offline disk cache; this stand-in's tree is on disk either way. */
    fun setPersistenceEnabled(enabled: Boolean) {}

    private fun load(): JsonObject =
        if (file.exists()) JsonParser.parseString(file.readText()).asJsonObject else JsonObject()

    internal fun read(path: List<String>): Any? = synchronized(this) {
        plain(path.fold(load() as JsonElement?) { node, key -> (node as? JsonObject)?.get(key) })
    }

    /** Writes what [next] makes of the value now at [path]; a null removes the node. */
    internal fun update(path: List<String>, next: (Any?) -> JsonElement?) = synchronized(this) {
        val root = load()
        val value = next(plain(path.fold(root as JsonElement?) { node, key -> (node as? JsonObject)?.get(key) }))
        val out = if (path.isEmpty()) value as? JsonObject ?: JsonObject() else root.also {
            var node = it
            for (key in path.dropLast(1)) node = node.get(key) as? JsonObject ?: JsonObject().also { o -> node.add(key, o) }
            if (value == null || value.isJsonNull) node.remove(path.last()) else node.add(path.last(), value)
        }
        file.writeText(out.toString())
    }

    companion object {
        private val instance = FirebaseDatabase()
        fun getInstance(): FirebaseDatabase = instance

        /** JSON to the values a snapshot carries: maps, lists, Long, Double, Boolean, String. */
        private fun plain(e: JsonElement?): Any? = when {
            e == null || e.isJsonNull -> null
            e.isJsonObject -> e.asJsonObject.entrySet().associate { it.key to plain(it.value) }
            e.isJsonArray -> e.asJsonArray.map { plain(it) }
            e.asJsonPrimitive.isBoolean -> e.asBoolean
            e.asJsonPrimitive.isNumber -> e.asBigDecimal.let { if (it.stripTrailingZeros().scale() <= 0) it.toLong() else it.toDouble() }
            else -> e.asString
        }
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    /**
     * Path segments are not checked here, unlike Firebase, whose child throws a DatabaseException
     * for a path containing '.', '#', '$', '[' or ']'.
     */
    fun child(pathString: String) = DatabaseReference(db, path + pathString.split('/').filter { it.isNotEmpty() })

    fun get(): Task<DataSnapshot> = try {
        Task(DataSnapshot(db.read(path)), null)
    } catch (e: Exception) {
        Task(null, e)
    }

    /**
     * The file is written before this returns and no Task comes back, unlike Firebase's setValue,
     * which returns a Task<Void>.
     */
    fun setValue(value: Any?) = db.update(path) { old ->
        if (value is ServerValue.Increment) JsonPrimitive(((old as? Number)?.toLong() ?: 0L) + value.delta)
        else Gson().toJsonTree(value)
    }

    /**
     * Each key is written separately here, not atomically as in Firebase's updateChildren.
     */
    fun updateChildren(update: Map<String, Any?>) = update.forEach { (key, value) -> child(key).setValue(value) }
}

class DataSnapshot internal constructor(val value: Any?)

object ServerValue {
    class Increment internal constructor(val delta: Long)

    /** Adds [delta] to the number stored where it is written (0 if none). */
    fun increment(delta: Long): Any = Increment(delta)
}

/** A finished read: its listeners run at once, on the caller's thread. */
class Task<T> internal constructor(private val result: T?, private val error: Exception?) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = also { if (error == null) listener(result as T) }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = also { error?.let(listener) }
}
