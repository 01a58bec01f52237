/*
 * Gathers the app's navigation graphs, with root pointing to RootNavGraph.
 */
package com.ramcosta.composedestinations.generated

import com.ramcosta.composedestinations.generated.navgraphs.RootNavGraph

/**
 * The app's navigation graphs; root is the one MainActivity hosts.
 */
object NavGraphs {
    val root = RootNavGraph
}
