/*
 * Turns board, section, user, pin and search models into folder names and subfolder paths by
 * passing each call straight to NamingConfig, with no state of its own. The nullable-model
 * variants fall back to a plain name string, which defaults to "unknown".
 */
package io.norlero.pinboarddownloader.pinterest.utils

import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.data_models.User
import io.norlero.pinboarddownloader.pinterest.configs.NamingConfig

/**
 * Small path-decision facade that composes naming decisions from typed models.
 */
internal object PathDecider {
    fun sectionFolderName(section: Section): String = NamingConfig.sectionFolderName(section)

    fun boardFolderName(board: Board): String = NamingConfig.boardFolderName(board)

    /**
     * A null section is named from fallbackName through the String overload of sectionFolderName;
     * the board variant below works the same way.
     */
    fun basePathForSection(section: Section?, fallbackName: String = "unknown"): String {
        return section?.let(NamingConfig::sectionFolderName) ?: NamingConfig.sectionFolderName(fallbackName)
    }

    fun basePathForBoard(board: Board?, fallbackName: String = "unknown"): String {
        return board?.let(NamingConfig::boardFolderName) ?: NamingConfig.boardFolderName(fallbackName)
    }

    fun basePathForPin(pinId: String = "unknown"): String = NamingConfig.pinFolderName(pinId)

    /**
     * Null handling for the user is left to NamingConfig, which receives both the user and the
     * fallback name.
     */
    fun basePathForUser(user: User?, fallbackName: String = "unknown"): String {
        return NamingConfig.userFolderName(user, fallbackName)
    }

    fun basePathForSearch(scope: String, query: String): String {
        return NamingConfig.searchFolderName(scope, query)
    }

    /**
     * The nullable result is passed through unchanged, so callers must handle a null folder.
     */
    fun folderForBoardRelated(basePath: String): String? = NamingConfig.folderForBoardRelated(basePath)

    fun folderForBoardOwnPins(basePath: String): String? = NamingConfig.folderForBoardOwnPins(basePath)

    fun folderForPinVisual(basePath: String): String = NamingConfig.folderForPinVisual(basePath)

    fun folderForPinRelated(basePath: String): String = NamingConfig.folderForPinRelated(basePath)
}
