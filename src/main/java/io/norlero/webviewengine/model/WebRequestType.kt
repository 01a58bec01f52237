/*
 * Names the request kind, FETCH or XHR, that every network event carries.
 */
package io.norlero.webviewengine.model

enum class WebRequestType {
    FETCH,
    XHR,
}
