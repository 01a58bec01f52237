/*
 * Builds the action area shown once a page is ready, choosing buttons or a checklist by page type
 * and sending every choice to the shared PageController. ReadyModeContent reads the controller's
 * section, board, selection, quality and path flows as Compose state, so a write to any of them
 * redraws this screen. Each start action writes exploreMode first and then calls onStartRunClick
 * with a TaskOption and MediaChoice.BOTH. SectionsSelector and BoardsSelector turn lists into
 * checklists through the private SelectorFrame and SelectorRow, and toggled builds each new
 * selection set, which is written back to the controller.
 */
package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage
import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.PAGE_TYPE
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.pinterest.MediaChoice
import io.norlero.pinboarddownloader.ui_production.base_comps.PinPrimaryButton
import io.norlero.pinboarddownloader.ui_production.base_comps.PrimaryActionButton3
import io.norlero.pinboarddownloader.ui_production.base_comps.SecondaryActionButton2
import io.norlero.pinboarddownloader.ui_production.base_comps.SplitActionRow
import io.norlero.pinboarddownloader.ui_production.controller.PageController
import io.norlero.pinboarddownloader.ui_production.controller.TaskOption

/**
 * Lays out the ready-state actions for one page type, followed by the options block. The only
 * local state is the two selector flags; the rest lives in PageController, so a selection ticked
 * here is the set the controller holds when a run starts. Each click handler sets exploreMode
 * before calling onStartRunClick, so the flag already holds this button's choice during that call:
 * plain buttons write false and explore buttons write true.
 */
@Composable
fun ReadyModeContent(pageType: PAGE_TYPE) {
    // While false, the board or user page shows its buttons; once a button sets it to true, the
    // matching checklist takes their place. It is held with remember, so it lasts across
    // recompositions but resets when this content leaves the composition.
    var sectionSelectorOpen by remember { mutableStateOf(false) }
    var userBoardSelectorOpen by remember { mutableStateOf(false) }

    // collectAsState subscribes to each controller flow; a new value recomposes this function with
    // the current lists, selections and options.
    val sections by PageController.sections.collectAsState()
    val boards by PageController.boards.collectAsState()
    val selectedSectionIds by PageController.selectedSectionIds.collectAsState()
    val selectedBoardIds by PageController.selectedBoardIds.collectAsState()
    val imageQuality by PageController.imageQuality.collectAsState()
    val basePath by PageController.basePath.collectAsState()

    Spacer(Modifier.height(24.dp))

    // Any page type not matched here falls to else and shows only the options block below.
    when (pageType) {
        PAGE_TYPE.PIN -> {
            PinPrimaryButton(
                stringResource(R.string.task_pin_only_this),
                onClick = {
                    PageController.exploreMode.value = false
                    PageController.onStartRunClick(
                        TaskOption.PinThis,
                        MediaChoice.BOTH
                    )
                },
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(16.dp))

            // The leading part starts the related-pins task with exploreMode false, and the
            // trailing part starts the same task with it true. The visually similar row below
            // repeats this with TaskOption.PinVisual.
            SplitActionRow(
                leadingText = stringResource(R.string.task_pin_related),
                leadingIcon = {
                    Icon(Icons.Outlined.Repeat, null, modifier = Modifier.size(20.dp))
                },
                onLeadingClick = {
                    PageController.exploreMode.value = false
                    PageController.onStartRunClick(
                        TaskOption.PinRelated,
                        MediaChoice.BOTH
                    )
                },
                onTrailingClick = {
                    PageController.exploreMode.value = true
                    PageController.onStartRunClick(
                        TaskOption.PinRelated,
                        MediaChoice.BOTH
                    )
                }
            )

            Spacer(Modifier.height(8.dp))

            SplitActionRow(
                leadingText = stringResource(R.string.task_pin_visually_similar),
                leadingIcon = {
                    Icon(Icons.Outlined.Image, null, modifier = Modifier.size(20.dp))
                },
                onLeadingClick = {
                    PageController.exploreMode.value = false
                    PageController.onStartRunClick(
                        TaskOption.PinVisual,
                        MediaChoice.BOTH
                    )
                },
                onTrailingClick = {
                    PageController.exploreMode.value = true
                    PageController.onStartRunClick(
                        TaskOption.PinVisual,
                        MediaChoice.BOTH
                    )
                }
            )

        }

        PAGE_TYPE.BOARD -> {
            // The buttons and the checklist are exclusive. The full clone and explore buttons both
            // use TaskOption.BoardFullClone and differ only in the exploreMode they write.
            if (!sectionSelectorOpen) {
                PrimaryActionButton3(
                    stringResource(R.string.task_board_full_clone),
                    stringResource(R.string.page_button_working),
                    false,
                    onClick = {
                        PageController.exploreMode.value = false
                        PageController.onStartRunClick(
                            TaskOption.BoardFullClone,
                            MediaChoice.BOTH
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(12.dp))
                SecondaryActionButton2(
                    stringResource(R.string.explore_select_pins),
                    onClick = {
                        PageController.exploreMode.value = true
                        PageController.onStartRunClick(
                            TaskOption.BoardFullClone,
                            MediaChoice.BOTH
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    icon = {
                        Icon(Icons.Outlined.Explore, null, modifier = Modifier.size(20.dp))
                    }
                )
                // The section picker is offered only when the controller holds at least one
                // section; with an empty list the button is not drawn.
                if (sections.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    SecondaryActionButton2(
                        stringResource(R.string.task_board_download_specific_sections),
                        onClick = { sectionSelectorOpen = true },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            } else {
                // The checklist gets isResolving false and an empty onResolveSelected, so its
                // Download button stays enabled and only starts TaskOption.BoardSelectSections
                // with the ids held in selectedSectionIds at that moment.
                SectionsSelector(
                    sections = sections,
                    selectedIds = selectedSectionIds,
                    isResolving = false,
                    onSelectionChange = { PageController.selectedSectionIds.value = it },
                    onResolveSelected = {},
                    onStart = {
                        PageController.exploreMode.value = false
                        PageController.onStartRunClick(
                            TaskOption.BoardSelectSections,
                            MediaChoice.BOTH
                        )
                    }
                )
            }
        }

        PAGE_TYPE.USER -> {
            // User pages offer a full backup, the user's own pins and a board picker; none of
            // these buttons sets exploreMode to true.
            if (!userBoardSelectorOpen) {
                PrimaryActionButton3(
                    stringResource(R.string.task_user_full_backup),
                    stringResource(R.string.page_button_working),
                    false,
                    onClick = {
                        PageController.exploreMode.value = false
                        PageController.onStartRunClick(
                            TaskOption.UserFullClone,
                            MediaChoice.BOTH
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(12.dp))
                SecondaryActionButton2(
                    stringResource(R.string.task_user_download_user_pins),
                    onClick = {
                        PageController.exploreMode.value = false
                        PageController.onStartRunClick(
                            TaskOption.UserCreatedPins,
                            MediaChoice.BOTH
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                SecondaryActionButton2(
                    stringResource(R.string.select_boards_to_download),
                    onClick = { userBoardSelectorOpen = true },
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                // Rows tick into selectedBoardIds, and the Download button starts
                // TaskOption.UserSelectBoards. Because user is passed as false, each row also
                // shows an owner line when the board has a publisher name.
                BoardsSelector(
                    boards = boards,
                    selectedIds = selectedBoardIds,
                    user = false,
                    onSelectionChange = { PageController.selectedBoardIds.value = it },
                    onResolveSelected = {},
                    onStart = {
                        PageController.exploreMode.value = false
                        PageController.onStartRunClick(
                            TaskOption.UserSelectBoards,
                            MediaChoice.BOTH
                        )
                    }
                )
            }
        }

        PAGE_TYPE.SECTION, PAGE_TYPE.SEARCH_PINS -> {
            // Both page types share the same labels and layout. Only the TaskOption captured in
            // opt differs, and both click handlers below reuse it.
            val opt = if (pageType == PAGE_TYPE.SECTION) TaskOption.SectionPins else TaskOption.SearchPins
            PrimaryActionButton3(
                stringResource(R.string.task_section_pins),
                stringResource(R.string.page_button_working),
                false,
                onClick = {
                    PageController.exploreMode.value = false
                    PageController.onStartRunClick(
                        opt,
                        MediaChoice.BOTH
                    )
                },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            SecondaryActionButton2(
                stringResource(R.string.explore_select_pins),
                onClick = {
                    PageController.exploreMode.value = true
                    PageController.onStartRunClick(
                        opt,
                        MediaChoice.BOTH
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                icon = {
                    Icon(Icons.Outlined.Explore, null, modifier = Modifier.size(20.dp))
                }
            )
        }

        // Board search results go straight to the checklist with no button step, sharing
        // selectedBoardIds with the user-board picker and starting TaskOption.SearchBoardsSelect.
        PAGE_TYPE.SEARCH_BOARDS -> {
            BoardsSelector(
                boards = boards,
                selectedIds = selectedBoardIds,
                user = false,
                onSelectionChange = { PageController.selectedBoardIds.value = it },
                onResolveSelected = {},
                onStart = {
                    PageController.exploreMode.value = false
                    PageController.onStartRunClick(TaskOption.SearchBoardsSelect, MediaChoice.BOTH)
                }
            )
        }

        else -> {
            // No ready-mode actions for other page types
        }
    }

    Spacer(Modifier.height(100.dp))
    // Quality and base path are edited in place: each change is written straight to its controller
    // flow, which feeds back through collectAsState above.
    OptionsSection(
        true,
        imageQuality,
        onQualityChange = { PageController.imageQuality.value = it },
        basePath,
        onBasePathChange = { PageController.basePath.value = it }
    )
}

/**
 * Checklist of a board's sections. Ticks go to onSelectionChange; the Download button resolves the
 * chosen sections (onResolveSelected) and starts; while resolving it shows the working label.
 */
@Composable
fun SectionsSelector(
    sections: List<Section>,
    selectedIds: Set<String>,
    isResolving: Boolean,
    onSelectionChange: (Set<String>) -> Unit,
    onResolveSelected: () -> Unit,
    onStart: () -> Unit,
) {
    // The empty message is resolved on every composition, and takeIf keeps it only for an empty
    // list, otherwise null, so the frame draws rows instead. The frame's button calls
    // onResolveSelected before onStart.
    SelectorFrame(
        title = stringResource(R.string.sections_to_download_title),
        titleIcon = { selectCategoryIconA() },
        emptyText = stringResource(R.string.no_sections_found_yet).takeIf { sections.isEmpty() },
        isResolving = isResolving,
        onStart = {
            onResolveSelected()
            onStart()
        },
    ) {
        // One row per section, in list order. A null title falls back to a resource string, and a
        // null pinCount leaves the row with no detail line because listOfNotNull drops it.
        sections.forEach { section ->
            SelectorRow(
                imageUrl = section.coverImage,
                title = section.title ?: stringResource(R.string.fallback_section_name),
                lines = listOfNotNull(section.pinCount?.let { "${stringResource(R.string.pins_prefix)} $it" }),
                checked = section.id in selectedIds,
                onCheckedChange = { onSelectionChange(toggled(selectedIds, section.id, it)) },
            )
        }
    }
}

/**
 * Checklist of boards (a user's, or a board search's results). When user is false the boards
 * belong to others, so each row names its owner.
 */
@Composable
fun BoardsSelector(
    boards: List<Board>,
    selectedIds: Set<String>,
    user: Boolean,
    onSelectionChange: (Set<String>) -> Unit,
    onResolveSelected: () -> Unit,
    onStart: () -> Unit,
) {
    // Unlike SectionsSelector, this always passes isResolving false, so its Download button is
    // never disabled; it still calls onResolveSelected before onStart.
    SelectorFrame(
        title = stringResource(R.string.boards_to_clone_title),
        titleIcon = { selectCategoryIconB() },
        emptyText = stringResource(R.string.no_boards_found_yet).takeIf { boards.isEmpty() },
        isResolving = false,
        onStart = {
            onResolveSelected()
            onStart()
        },
    ) {
        // owner prefers full_name and falls back to username. It is null when publishedBy is null
        // or when both names are null.
        boards.forEach { board ->
            val owner = board.publishedBy?.let { it.full_name ?: it.username }
            // A row has up to two detail lines: the pin count when known, then the owner when
            // known and user is false. With user true, or with no owner, only the pin line can
            // appear.
            SelectorRow(
                imageUrl = board.image,
                title = board.name ?: stringResource(R.string.fallback_board_name),
                lines = listOfNotNull(
                    board.pins?.let { "${stringResource(R.string.pins_prefix)} $it" },
                    owner?.takeIf { !user }?.let { "${stringResource(R.string.owner_prefix)} $it" },
                ),
                checked = board.id in selectedIds,
                onCheckedChange = { onSelectionChange(toggled(selectedIds, board.id, it)) },
            )
        }
    }
}

/**
 * Returns a new set and leaves ids as it was. Example: ids {a, b} with id c and checked true gives
 * {a, b, c}; id a with checked false gives {b}. Adding an id that is already present, or removing
 * one that is absent, returns an equal set.
 */
private fun toggled(ids: Set<String>, id: String, checked: Boolean): Set<String> =
    if (checked) ids + id else ids - id

/**
 * Shared layout for both checklists: a title row, then either the empty message or the caller's
 * rows, then one full-width Download button that calls onStart.
 */
@Composable
private fun SelectorFrame(
    title: String,
    titleIcon: @Composable () -> Unit,
    emptyText: String?,
    isResolving: Boolean,
    onStart: () -> Unit,
    rows: @Composable () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            titleIcon()
            Spacer(Modifier.width(8.dp))
            Text(title, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(8.dp))
        // emptyText is set only while there is no row to tick yet.
        if (emptyText != null) Text(emptyText) else rows()
        Spacer(Modifier.height(12.dp))
        // The button is disabled while isResolving is true and its label switches to the working
        // string, so a second start cannot be clicked during resolving.
        Button(onClick = onStart, enabled = !isResolving, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(if (isResolving) R.string.page_button_working else R.string.page_button_download))
        }
    }
}

@Composable
private fun SelectorRow(
    imageUrl: String?,
    title: String,
    lines: List<String>,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The whole row is clickable and passes the inverse of checked, so tapping the title or image
    // toggles the same way as the box.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox reports the new value itself, and both paths end in the same
        // onCheckedChange. The box shows state only through checked, so it changes only when the
        // caller passes in a new set.
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        // The thumbnail is cropped to a 40 dp square with 8 dp rounded corners.
        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp))
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            // Each detail line is its own small text under the title; an empty list leaves just
            // the title.
            lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
