package io.norlero.webviewengine

import io.norlero.webviewengine.model.Error
import io.norlero.webviewengine.model.Idle
import kotlinx.coroutines.flow.first

internal suspend fun AutomationController.waitForPageFinishedSettled() {
    // This waits on the same condition as waitForPageFinishedIdleOrError: the first Idle or Error.
    engine.state.first { state -> state is Idle || state is Error }
}
