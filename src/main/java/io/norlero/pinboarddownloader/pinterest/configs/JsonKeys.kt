/*
 * Holds the JSON key names used for Pinterest data; override JSON must use these property names as
 * its keys.
 */
package io.norlero.pinboarddownloader.pinterest.configs

data class JsonKeys(
    val dataParam: String,
    val options: String,
    val bookmarks: String,
    val variables: String,
    val cursor: String,
    val count: String,
    val pageInfo: String,
    val endCursor: String,
    val id: String,
    val type: String,
    val typename: String,
    val queryHash: String,
    val fieldSetKey: String
)
