/*
 * Lists the tasks the Page screen can offer, grouped by page kind: board, pin, section, search and
 * user.
 */
package io.norlero.pinboarddownloader.ui_production.controller

/** A task the Page screen can start; PageController.onStartRunClick turns each into a task spec. */
enum class TaskOption {
    BoardFullClone,
    BoardAllFlattened,
    BoardSelectSections,
    PinThis,
    PinRelated,
    PinVisual,
    SectionPins,
    SearchPins,
    SearchBoardsSelect,
    UserCreatedPins,
    UserFullClone,
    UserSelectBoards,
}
