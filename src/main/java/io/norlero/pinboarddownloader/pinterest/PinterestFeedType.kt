package io.norlero.pinboarddownloader.pinterest

/** Represents the type of Pinterest feed being downloaded. */
enum class PinterestFeedType(val priority: Int) {
    /**
     * Priorities are distinct, running from PIN at 3 down to USER at 0.
     */
    PIN(3),
    BOARD(2),
    SECTION(1),
    USER(0);
}
