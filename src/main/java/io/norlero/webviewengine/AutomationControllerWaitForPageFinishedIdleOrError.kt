package io.norlero.webviewengine

import io.norlero.webviewengine.model.Error
import io.norlero.webviewengine.model.Idle
import kotlinx.coroutines.flow.first

internal suspend fun AutomationController.waitForPageFinishedIdleOrError() {
    // Resumes on the first Idle or Error state, including the current one.
    engine.state.first { state -> state is Idle || state is Error }
}
