/*
 * Defines a navigation destination that takes no arguments and renders SubscriptionScreen, passing
 * along the navigator from its destination scope.
 */
package com.ramcosta.composedestinations.generated.destinations

import androidx.compose.runtime.Composable
import com.ramcosta.composedestinations.scope.DestinationScope
import com.ramcosta.composedestinations.spec.BaseRoute
import com.ramcosta.composedestinations.spec.Direction
import com.ramcosta.composedestinations.spec.DirectionDestinationSpec
import io.norlero.pinboarddownloader.ui_production.screens.SubscriptionScreen

object SubscriptionScreenDestination : BaseRoute(), DirectionDestinationSpec {

    operator fun invoke(): Direction = this

    override val baseRoute = "subscription_screen"

    /**
     * The full route is the base route unchanged, because this destination takes no arguments.
     */
    override val route = baseRoute

    @Composable
    override fun DestinationScope<Unit>.Content() {
        SubscriptionScreen(
            destinationsNavigator = destinationsNavigator,
        )
    }

    /**
     * Gives a readable name for logs and debugging instead of the default object identity string.
     */
    override fun toString(): String = "SubscriptionScreenDestination"
}
