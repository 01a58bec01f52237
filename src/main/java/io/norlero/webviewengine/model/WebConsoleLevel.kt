package io.norlero.webviewengine.model

/**
 * Level of a page's console message, one per android.webkit.ConsoleMessage.MessageLevel.
 */
enum class WebConsoleLevel { TIP, LOG, WARNING, ERROR, DEBUG }
