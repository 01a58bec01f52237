package io.norlero.pinboarddownloader.data_models

/** One piece of a carousel or shuffle pin. */
data class PinMediaSlot(
    val slotId: String? = null,
    val images: List<PinImage> = emptyList(),
    val videoUrls: List<String> = emptyList(),
)
