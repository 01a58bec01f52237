/*
 * Defines a navigation destination that takes no arguments: its route string is its base route,
 * and its content renders PageScreen with the scope's navigator.
 */
package com.ramcosta.composedestinations.generated.destinations

import androidx.compose.runtime.Composable
import com.ramcosta.composedestinations.scope.DestinationScope
import com.ramcosta.composedestinations.spec.BaseRoute
import com.ramcosta.composedestinations.spec.Direction
import com.ramcosta.composedestinations.spec.DirectionDestinationSpec
import io.norlero.pinboarddownloader.ui_production.screens.PageScreen

object PageScreenDestination : BaseRoute(), DirectionDestinationSpec {

    /**
     * Returns the object itself as the Direction, because with no arguments there is nothing to
     * add to the route.
     */
    operator fun invoke(): Direction = this

    override val baseRoute = "page_screen"

    override val route = baseRoute

    @Composable
    override fun DestinationScope<Unit>.Content() {
        PageScreen(
            navigator = destinationsNavigator,
        )
    }

    override fun toString(): String = "PageScreenDestination"
}
