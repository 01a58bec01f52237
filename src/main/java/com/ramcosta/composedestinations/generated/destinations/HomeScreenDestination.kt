/*
 * Declares HomeScreen as a navigation destination with no arguments, whose route is the fixed
 * string home_screen and whose Content passes the scope's navigator straight to HomeScreen.
 */
package com.ramcosta.composedestinations.generated.destinations

import androidx.compose.runtime.Composable
import com.ramcosta.composedestinations.scope.DestinationScope
import com.ramcosta.composedestinations.spec.BaseRoute
import com.ramcosta.composedestinations.spec.Direction
import com.ramcosta.composedestinations.spec.DirectionDestinationSpec
import io.norlero.pinboarddownloader.ui_production.screens.HomeScreen

object HomeScreenDestination : BaseRoute(),
    DirectionDestinationSpec {

    override val baseRoute: String = "home_screen"

    /**
     * The full route is just the base route because there are no arguments to append.
     */
    override val route: String = baseRoute


    @Composable
    override fun DestinationScope<Unit>.Content() {
            HomeScreen(destinationsNavigator = destinationsNavigator)
    }

     operator fun invoke() : Direction = this

    override fun toString(): String = "HomeScreenDestination"
}
