package io.norlero.pinboarddownloader.pinterest.orchestrator.helpers

object PaginationPrimitives {

    /** GraphQL pagers: terminal when no next token. */
    fun isGraphQlTerminal(token: String?): Boolean =
        token.isNullOrBlank()

    /** Resource responses: terminal when "-end-" */
    fun isResourceTerminal(token: String?): Boolean =
        token == "-end-"

    /** Update the repeat counter given current and new token. */
    fun updateRepeatState(lastToken: String?, newToken: String?, repeatCount: Int): Pair<String?, Int> =
        when {
            // A null on either side resets the count and adopts newToken: (null, "a", 3) gives
            // ("a", 0).
            lastToken == null || newToken == null -> newToken to 0
            // The same token again adds one: ("a", "a", 2) gives ("a", 3).
            newToken == lastToken -> lastToken to (repeatCount + 1)
            else -> newToken to 0
        }
}
