package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.data_models.PAGE_TYPE
import io.norlero.pinboarddownloader.pinterest.MediaChoice
import io.norlero.pinboarddownloader.ui_production.base_comps.PinPrimaryButton
import io.norlero.pinboarddownloader.ui_production.base_comps.PrimaryActionButton3
import io.norlero.pinboarddownloader.ui_production.base_comps.SecondaryActionButton2
import io.norlero.pinboarddownloader.ui_production.base_comps.SplitActionRow
import io.norlero.pinboarddownloader.ui_production.controller.PageController
import io.norlero.pinboarddownloader.ui_production.controller.TaskOption

/**
 * Shows the start actions for a page that is ready to download, chosen by pageType, and then the
 * shared quality and save-path options. Every start action on this screen passes MediaChoice.BOTH.
 */
@Composable
fun ReadyModeContent(pageType: PAGE_TYPE) {
    // These flags live only in this composition. remember resets both to false whenever the
    // composable leaves and re-enters composition, so an open selector is not restored.
    var sectionSelectorOpen by remember { mutableStateOf(false) }
    var userBoardSelectorOpen by remember { mutableStateOf(false) }

    // Controller state is collected once here, so every branch reads the same values and the
    // screen recomposes when any of them changes.
    val sections by PageController.sections.collectAsState()
    val boards by PageController.boards.collectAsState()
    val selectedSectionIds by PageController.selectedSectionIds.collectAsState()
    val selectedBoardIds by PageController.selectedBoardIds.collectAsState()
    val imageQuality by PageController.imageQuality.collectAsState()
    val basePath by PageController.basePath.collectAsState()

    Spacer(Modifier.height(24.dp))

    when (pageType) {
        PAGE_TYPE.PIN -> {
            // exploreMode is shared controller state that is not reset between runs. Each handler
            // writes it before calling onStartRunClick, so dropping the write would let the
            // previous run's value carry over.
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

            // The leading part starts PinRelated with exploreMode false. The trailing part starts
            // the same task with exploreMode true.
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

            // This row is split the same way as the one above, for PinVisual.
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
                // The section picker appears only when the board has sections, so SectionsSelector
                // is never opened from here with an empty list.
                if (sections.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    SecondaryActionButton2(
                        stringResource(R.string.task_board_download_specific_sections),
                        onClick = { sectionSelectorOpen = true },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            } else {
                // Selection changes are written straight to the controller, and the collected
                // selectedSectionIds flows back in, so the controller holds the only copy of the
                // selection. Resolving is off here: isResolving is false and onResolveSelected
                // does nothing.
                SectionsSelector(
                    sections = sections,
                    selectedIds = selectedSectionIds,
                    isResolving = false,
                    onSelectionChange = { PageController.selectedSectionIds.value = it },
                    onResolveSelected = {},
                    onStart = {
                        PageController.onStartRunClick(
                            TaskOption.BoardSelectSections,
                            MediaChoice.BOTH
                        )
                    }
                )
            }
        }

        PAGE_TYPE.USER -> {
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
                // This button is shown even when boards is empty, unlike the section picker in the
                // board branch.
                SecondaryActionButton2(
                    stringResource(R.string.select_boards_to_download),
                    onClick = { userBoardSelectorOpen = true },
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                BoardsSelector(
                    boards = boards,
                    selectedIds = selectedBoardIds,
                    user = false,
                    onSelectionChange = { PageController.selectedBoardIds.value = it },
                    onResolveSelected = {},
                    onStart = {
                        PageController.onStartRunClick(
                            TaskOption.UserSelectBoards,
                            MediaChoice.BOTH
                        )
                    }
                )
            }
        }

        // Both page types share one layout and the task_section_pins label, and only the
        // TaskOption differs. opt is recomputed on each recomposition, so the click handlers start
        // the task for the current pageType.
        PAGE_TYPE.SECTION, PAGE_TYPE.SEARCH_PINS -> {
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

        // Search results open the board selector directly, with no full-run button and no
        // open/close toggle.
        PAGE_TYPE.SEARCH_BOARDS -> {
            BoardsSelector(
                boards = boards,
                selectedIds = selectedBoardIds,
                user = false,
                onSelectionChange = { PageController.selectedBoardIds.value = it },
                onResolveSelected = {},
                onStart = {
                    PageController.onStartRunClick(TaskOption.SearchBoardsSelect, MediaChoice.BOTH)
                }
            )
        }

        else -> {
            // No ready-mode actions for other page types
        }
    }

    Spacer(Modifier.height(100.dp))
    // Quality and base path edits go straight to the controller. These options are shown for every
    // page type, including those that get no actions above.
    OptionsSection(
        true,
        imageQuality,
        onQualityChange = { PageController.imageQuality.value = it },
        basePath,
        onBasePathChange = { PageController.basePath.value = it }
    )
}
