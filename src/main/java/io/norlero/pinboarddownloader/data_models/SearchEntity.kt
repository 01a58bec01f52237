package io.norlero.pinboarddownloader.data_models

/** A search page: its query and scope ("pins" or "boards"). */
data class SearchEntity(
    val query: String,
    val scope: String,
) : CoreEntity
