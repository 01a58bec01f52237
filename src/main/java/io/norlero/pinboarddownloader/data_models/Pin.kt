package io.norlero.pinboarddownloader.data_models

/**
 * slots holds a carousel's pieces, each with its own media; isShuffle and shuffleId mark a pin
 * whose pieces come from its shuffle.
 */
data class Pin(
    val id: String,
    val coverImageUrl: String? = null,
    val images: List<PinImage> = emptyList(),
    val videoUrls: List<String> = emptyList(),
    val slots: List<PinMediaSlot> = emptyList(),
    val isShuffle: Boolean = false,
    val shuffleId: String? = null,
) : CoreEntity
