/*
 * Declares the root navigation graph: its route name, Home as the place it starts, the five screen
 * destinations it hosts and fading transitions between them. NavGraphs.root hands this object to
 * the host.
 */
package com.ramcosta.composedestinations.generated.navgraphs

import com.ramcosta.composedestinations.animations.NavHostAnimatedDestinationStyle
import com.ramcosta.composedestinations.animations.defaults.DefaultFadingTransitions
import com.ramcosta.composedestinations.generated.destinations.ExamplespageDestination
import com.ramcosta.composedestinations.generated.destinations.HomeScreenDestination
import com.ramcosta.composedestinations.generated.destinations.HowToMakePublicScreenDestination
import com.ramcosta.composedestinations.generated.destinations.PageScreenDestination
import com.ramcosta.composedestinations.generated.destinations.SubscriptionScreenDestination
import com.ramcosta.composedestinations.spec.BaseRoute
import com.ramcosta.composedestinations.spec.Direction
import com.ramcosta.composedestinations.spec.DirectionNavHostGraphSpec
import com.ramcosta.composedestinations.spec.TypedDestinationSpec
import com.ramcosta.composedestinations.spec.TypedRoute

object RootNavGraph : BaseRoute(), DirectionNavHostGraphSpec {

    override val route: String = "root"

    /**
     * Home is the start: every back and every shared link returns there.
     */
    override val startRoute: TypedRoute<Unit> = HomeScreenDestination

    /**
     * This is the direction used when the host starts without one, and it matches startRoute.
     */
    override val defaultStartDirection: Direction = HomeScreenDestination

    /**
     * These are the screens registered in this graph, one entry each.
     */
    override val destinations: List<TypedDestinationSpec<*>> = listOf(
        ExamplespageDestination,
        HomeScreenDestination,
        HowToMakePublicScreenDestination,
        PageScreenDestination,
        SubscriptionScreenDestination,
    )

    /**
     * Fading enter and exit animations are the graph's default for its destinations.
     */
    override val defaultTransitions: NavHostAnimatedDestinationStyle = DefaultFadingTransitions

    /**
     * Gives a readable name in logs instead of the default object identity.
     */
    override fun toString(): String = "RootNavGraph"
}
