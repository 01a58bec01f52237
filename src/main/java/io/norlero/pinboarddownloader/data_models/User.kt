/*
 * Describes a Pinterest user profile: its id, avatar, names, bio, and follower, pin and board
 * counts.
 */
package io.norlero.pinboarddownloader.data_models

data class User(
    val id: String,
    val imageUrl: String? = null,
    val username: String? = null,
    val full_name: String? = null,
    val about: String? = null,
    val followersCount: Int? = null,
    val pinsCount: Int? = null,
    val board_count: Int? = null,
) : CoreEntity
