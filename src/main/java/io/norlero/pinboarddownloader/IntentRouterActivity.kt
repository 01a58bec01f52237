/*
 * Acts as a pass-through activity: it parses the incoming intent and starts MainActivity, carrying
 * any URL it finds in a forwarded extra, then finishes at once with no animation.
 */
package io.norlero.pinboarddownloader

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Receives external VIEW / SEND intents and forwards any supported URL to [MainActivity].
 */
class IntentRouterActivity : Activity() {

    private fun forwardToMainAndFinish() {
        val url = ExternalLinkIntake.extractSupportedUrl(intent)
        val main = Intent(this, MainActivity::class.java).apply {
            // Reuses an existing MainActivity and clears the activities above it, so that instance
            // gets the intent through onNewIntent rather than a new copy being created.
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
        }
        if (!url.isNullOrBlank()) {
            ExternalLinkIntake.putForwardedUrl(main, url)
        }
        startActivity(main)
        finish()
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        forwardToMainAndFinish()
    }
}
