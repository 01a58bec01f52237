/*
 * Declares HowToMakePublicScreen as a navigation destination without arguments, whose Content
 * renders that screen and passes it the scope's navigator.
 */
package com.ramcosta.composedestinations.generated.destinations

import androidx.compose.runtime.Composable
import com.ramcosta.composedestinations.scope.DestinationScope
import com.ramcosta.composedestinations.spec.BaseRoute
import com.ramcosta.composedestinations.spec.Direction
import com.ramcosta.composedestinations.spec.DirectionDestinationSpec
import io.norlero.pinboarddownloader.ui_production.screens.HowToMakePublicScreen

object HowToMakePublicScreenDestination : BaseRoute(),
    DirectionDestinationSpec {

    override val baseRoute: String = "how_to_make_public_screen"

    override val route: String = baseRoute


    @Composable
    override fun DestinationScope<Unit>.Content() {
            HowToMakePublicScreen(destinationsNavigator = destinationsNavigator)
    }

     /**
      * The object is its own Direction, so HowToMakePublicScreenDestination() can be passed
      * wherever a Direction is expected.
      */
     operator fun invoke() : Direction = this

    /**
     * Gives a readable name in place of the default object identity string.
     */
    override fun toString(): String = "HowToMakePublicScreenDestination"
}
