package io.norlero.webviewengine

import io.norlero.webviewengine.model.Loading
import kotlinx.coroutines.flow.first

internal suspend fun AutomationController.waitForPageFinishedLoading() {
    // Resumes as soon as the state is Loading, including the current one.
    engine.state.first { state -> state is Loading }
}
