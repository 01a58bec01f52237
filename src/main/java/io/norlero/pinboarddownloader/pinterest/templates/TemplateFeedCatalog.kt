package io.norlero.pinboarddownloader.pinterest.templates

import com.google.gson.Gson
import io.norlero.pinboarddownloader.pinterest.PinterestFeedType

/**
 * The feeds read by templates. Each GETs /resource/<Name>Resource/get/ with a source_url and a
 * data parameter {"options":{..., "page_size":n, "bookmarks":[token]}, "context":{}}; its
 * entities stand at resource_response.data and the next page's token at
 * resource.options.bookmarks[0], where "-end-" marks the last page.
 */
object TemplateFeedCatalog {
    private const val ORIGIN = "https://www.pinterest.com"
    private val gson = Gson()

    data class BoardSectionsArgs(val boardId: String)
    data class BoardOwnPinsArgs(val boardId: String)
    data class SectionOwnPinsArgs(val sectionId: String)
    data class UserBoardsArgs(val username: String)
    data class UserCreatedPinsArgs(val userId: String, val username: String)
    data class PinRelatedPinsArgs(val pinId: String)
    data class PinVisualPinsArgs(val pinId: String?)
    data class SearchPinsArgs(val query: String)
    data class SearchBoardsArgs(val query: String)

    private fun <A> feed(
        resource: String,
        pwsHandler: String,
        feedType: PinterestFeedType,
        concurrent: Boolean,
        sourceUrl: (A) -> String,
        options: (A) -> Map<String, Any?>,
    ): TemplateFeedSpec<A> {
        val endpoint = "$ORIGIN/resource/$resource/get/"
        fun request(args: A, bookmark: String?, pageSize: Int): TemplateRequestData {
            val opts = options(args) + ("page_size" to pageSize) +
                (if (bookmark != null) mapOf("bookmarks" to listOf(bookmark)) else emptyMap())
            val data = gson.toJson(mapOf("options" to opts, "context" to emptyMap<String, Any?>()))
            return TemplateRequestData(
                method = "GET",
                url = endpoint,
                queryParams = mapOf("source_url" to sourceUrl(args), "data" to data),
            )
        }
        return TemplateFeedSpec(
            name = resource,
            endpointUrl = endpoint,
            pwsHandler = pwsHandler,
            bookmarkPath = "$.resource.options.bookmarks[0]",
            hardcodedFeedPath = "$.resource_response.data",
            hardcodedFeedType = feedType,
            supportsConcurrentWorkers = concurrent,
            buildInitialRequest = { args, pageSize -> request(args, null, pageSize) },
            buildNextRequest = { args, bookmark, pageSize -> request(args, bookmark, pageSize) },
        )
    }

    val boardSections: TemplateFeedSpec<BoardSectionsArgs> = feed(
        "BoardSectionsResource", "www/[username]/[slug].js", PinterestFeedType.SECTION, false,
        { "/" }, { mapOf("board_id" to it.boardId) },
    )

    val boardOwnPins: TemplateFeedSpec<BoardOwnPinsArgs> = feed(
        "BoardFeedResource", "www/[username]/[slug].js", PinterestFeedType.PIN, true,
        { "/" }, { mapOf("board_id" to it.boardId) },
    )

    val sectionOwnPins: TemplateFeedSpec<SectionOwnPinsArgs> = feed(
        "BoardSectionPinsResource", "www/[username]/[slug]/[section_slug].js", PinterestFeedType.PIN, true,
        { "/" }, { mapOf("section_id" to it.sectionId) },
    )

    val userBoards: TemplateFeedSpec<UserBoardsArgs> = feed(
        "BoardsResource", "www/[username].js", PinterestFeedType.BOARD, false,
        { "/${it.username}/" }, { mapOf("username" to it.username) },
    )

    val userCreatedPins: TemplateFeedSpec<UserCreatedPinsArgs> = feed(
        "UserActivityPinsResource", "www/[username]_created.js", PinterestFeedType.PIN, false,
        { "/${it.username}/_created/" }, { mapOf("user_id" to it.userId, "username" to it.username) },
    )

    val pinRelatedPins: TemplateFeedSpec<PinRelatedPinsArgs> = feed(
        "RelatedModulesResource", "www/pin/[id].js", PinterestFeedType.PIN, false,
        { "/pin/${it.pinId}/" }, { mapOf("pin_id" to it.pinId) },
    )

    val pinVisualPins: TemplateFeedSpec<PinVisualPinsArgs> = feed(
        "VisualLiveSearchResource", "www/pin/[id]/visual-search.js", PinterestFeedType.PIN, false,
        { "/pin/${it.pinId}/visual-search/" }, { mapOf("pin_id" to it.pinId) },
    )

    val searchPins: TemplateFeedSpec<SearchPinsArgs> = feed(
        "BaseSearchResource", "www/search/[scope].js", PinterestFeedType.PIN, false,
        { "/search/pins/?q=${it.query}" }, { mapOf("query" to it.query, "scope" to "pins") },
    )

    val searchBoards: TemplateFeedSpec<SearchBoardsArgs> = feed(
        "BaseSearchResource", "www/search/[scope].js", PinterestFeedType.BOARD, false,
        { "/search/boards/?q=${it.query}" }, { mapOf("query" to it.query, "scope" to "boards") },
    )
}
