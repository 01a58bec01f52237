package io.norlero.pinboarddownloader.ui_production.controller

import io.norlero.pinboarddownloader.data_models.PAGE_TYPE

/**
 * Maps a page type to the tasks offered on that page. Any page type not matched below falls to the
 * else branch and gets an empty task list, so it offers no tasks.
 */
fun configFor(pageType: PAGE_TYPE): PageConfig =
    when (pageType) {
        PAGE_TYPE.BOARD -> PageConfig(
            tasks = listOf(TaskOption.BoardFullClone, TaskOption.BoardSelectSections),
        )

        PAGE_TYPE.SECTION -> PageConfig(
            tasks = listOf(TaskOption.SectionPins),
        )

        PAGE_TYPE.PIN -> PageConfig(
            tasks = listOf(TaskOption.PinThis, TaskOption.PinRelated, TaskOption.PinVisual),
        )

        PAGE_TYPE.SEARCH_PINS -> PageConfig(
            tasks = listOf(TaskOption.SearchPins),
        )

        PAGE_TYPE.SEARCH_BOARDS -> PageConfig(
            tasks = listOf(TaskOption.SearchBoardsSelect),
        )

        PAGE_TYPE.USER -> PageConfig(
            tasks = listOf(TaskOption.UserSelectBoards, TaskOption.UserFullClone),
        )

        else -> PageConfig(
            tasks = emptyList(),
        )
    }
