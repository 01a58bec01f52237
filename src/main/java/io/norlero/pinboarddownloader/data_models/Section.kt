/*
 * Describes a board section: its id, cover image, slug, title and pin count.
 */
package io.norlero.pinboarddownloader.data_models

data class Section(
    val id: String,
    val coverImage: String? = null,
    val slug: String? = null,
    val title: String? = null,
    val pinCount: Int? = null,
) : CoreEntity
