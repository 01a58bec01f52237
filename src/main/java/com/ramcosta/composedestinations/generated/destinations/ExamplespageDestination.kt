/*
 * Registers examplespage as a navigation destination that takes no arguments, so its route is the
 * bare base route and its Content passes the scope's navigator to that screen.
 */
package com.ramcosta.composedestinations.generated.destinations

import androidx.compose.runtime.Composable
import com.ramcosta.composedestinations.scope.DestinationScope
import com.ramcosta.composedestinations.spec.BaseRoute
import com.ramcosta.composedestinations.spec.Direction
import com.ramcosta.composedestinations.spec.DirectionDestinationSpec
import io.norlero.pinboarddownloader.ui_production.screens.examplespage

object ExamplespageDestination : BaseRoute(),
    DirectionDestinationSpec {

    override val baseRoute: String = "examplespage"

    override val route: String = baseRoute


    @Composable
    override fun DestinationScope<Unit>.Content() {
            examplespage(navigator = destinationsNavigator)
    }

     /**
      * Returns the object itself, so ExamplespageDestination() can be used wherever a Direction is
      * needed.
      */
     operator fun invoke() : Direction = this

    override fun toString(): String = "ExamplespageDestination"
}
