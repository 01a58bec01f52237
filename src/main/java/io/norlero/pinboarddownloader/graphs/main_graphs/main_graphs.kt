package io.norlero.pinboarddownloader.graphs.main_graphs

/** Name of the page deep link's argument that carries the link to open. */
const val INTENT_LURL_ARGUMENT_NAME = "lurl"

/** Prefix of the page deep link; the link to open follows it. */
const val ROUTE_PAGE_COMING_FROM_MAIN_DEEPLINK = "pinboarddownloader://page_screen/"
