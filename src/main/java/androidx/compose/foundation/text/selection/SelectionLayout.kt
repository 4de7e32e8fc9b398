/*
 * Turns handle positions collected during layout into a Selection of two anchors, and adjusts
 * those anchors while a handle is dragged. createSelection calls resolveAnchor once per handle.
 * Only the layout that holds that handle applies the caller's offsetFinder, and the crossed flag
 * decides whether the range's start or end is kept. updateSelectionBoundary works on one layout at
 * a time and either keeps the old anchor, follows the raw offset, or snaps to a word edge through
 * anchorSnappedToWordBoundary. expandCollapsedSelection takes a finished Selection and widens an
 * empty one in a single layout by one grapheme, keeping the previous selection's crossed flag in
 * the middle of the text.
 */
package androidx.compose.foundation.text.selection

import androidx.compose.ui.text.TextRange
import java.text.BreakIterator

/** Creates a selection from selection information that has been collected during layout. */
internal fun SelectionState.createSelection(
    offsetFinder: (SelectionLayout, offset: Int) -> TextRange
): Selection {
    // Handles count as crossed only in the CROSSED state. This flag picks which side of each
    // offsetFinder range becomes the anchor, and the Selection keeps it.
    val handlesCrossed = crossStatus == CrossStatus.CROSSED
    // Example with an offsetFinder that returns word ranges on "hello world foo": handles at 2 and
    // 8 resolve to 0 and 11. With handles at 8 and 2 (crossed), the start takes the end of its
    // word, 11, and the end takes 0.
    val start =
        resolveAnchor(
            startLayout,
            handlesCrossed,
            isStartHandle = true,
            startSlot,
            offsetFinder
        )
    val end =
        resolveAnchor(
            endLayout,
            handlesCrossed,
            isStartHandle = false,
            endSlot,
            offsetFinder
        )

    return Selection(
        startInfo = start,
        endInfo = end,
        handlesCrossed = handlesCrossed
    )
}

/**
 * Make selection adjust itself by the layout info. Find movement of the handle and return a new
 * anchor or the old one if nothing changes
 * @param state The selection state
 * @param layout The SelectableInfo that wraps the selectable and its selection status
 * @param anchor Existing anchor info
 * @return the new anchor for the adjusted selection
 */
internal fun updateSelectionBoundary(
    state: SelectionState,
    layout: SelectionLayout,
    anchor: AnchorInfo
): AnchorInfo {
    // This is the moving handle's position in this layout before any word snapping.
    val rawOffset = if (state.isStartHandle) layout.startOffset
        else layout.endOffset

    // only the layout that holds the moving handle adjusts its anchor
    if ((if (state.isStartHandle) state.startSlot else state.endSlot) !=
        layout.slot
    ) {
        // Any layout other than the moving handle's gets a plain anchor at its raw offset, and
        // neither the old anchor nor previousOffset is consulted.
        return layout.anchorAt(rawOffset)
    }

    // Computed at most once and only on the branches that read it. NONE adds no locking, so these
    // are evaluated on the calling thread.
    val lazyRawLine = lazy(LazyThreadSafetyMode.NONE) {
        layout.textLayoutResult.getLineForOffset(rawOffset)
    }

    val lazySnappedAnchor = lazy(LazyThreadSafetyMode.NONE) {
        // The fixed handle's offset is passed so the snap can tell which way the selection grows.
        anchorSnappedToWordBoundary(
            layout,
            rawOffset,
            if (state.isStartHandle) layout.endOffset else layout.startOffset,
            state,
            lazyRawLine
        )
    }

    // set anchor position at word boundary if select different text layout
    if (layout.selectableId != anchor.selectableId) return lazySnappedAnchor.value

    // keep anchor if the handle hasn't moved
    if (rawOffset == layout.previousOffset) return anchor

    // snap the selection boundary to word boundary if the handle moved to another line
    val previousRawLine = layout.textLayoutResult.getLineForOffset(layout.previousOffset)
    if (lazyRawLine.value != previousRawLine) return lazySnappedAnchor.value

    // The anchor's own offset, not the raw handle offset, decides whether word snapping continues.
    val currentAnchorOffset = anchor.offset
    // The anchor counts as being on a word edge when it equals either end of this range.
    val wordBoundary = layout.textLayoutResult.getWordBoundary(currentAnchorOffset)
    // True for an uncrossed start handle or a crossed end handle. Both of these grow the selection
    // toward lower offsets.
    val growsTowardLower = (state.isStartHandle xor
        (layout.crossStatus == CrossStatus.CROSSED))
    // A previousOffset of -1 means there is no earlier position, which counts as growing.
    // Otherwise the handle must move away from the fixed end. For example, an uncrossed end handle
    // moving from 5 to 8 grows.
    val isGrowing = (layout.previousOffset == -1) ||
        (rawOffset != layout.previousOffset &&
            (if (growsTowardLower) {
                // An uncrossed start handle moving from 12 to 7 grows.
                rawOffset < layout.previousOffset
            } else {
                rawOffset > layout.previousOffset
            }))

    // Examples on "hello world foo": an end handle moving from 11 to 13 with its anchor at 11, a
    // word edge, snaps to 15. Moving from 9 to 13 with the anchor at 9, inside "world", follows
    // the character to 13. Moving from 13 to 9 shrinks and gives 9.
    return if (isGrowing &&
        (currentAnchorOffset == wordBoundary.start || currentAnchorOffset == wordBoundary.end)
    ) {
        // a growing selection whose anchor sits on a word edge keeps snapping to word boundaries
        lazySnappedAnchor.value
    } else {
        layout.anchorAt(rawOffset)
    }
}

/**
 * Produces one handle's anchor for createSelection; slot is the slot that handle sits in, and it
 * is compared with the layout's own slot.
 */
internal fun resolveAnchor(
    layout: SelectionLayout,
    handlesCrossed: Boolean,
    isStartHandle: Boolean,
    slot: Int,
    offsetFinder: (SelectionLayout, offset: Int) -> TextRange
) : AnchorInfo {
    val rawOffset = if (isStartHandle) layout.startOffset else layout.endOffset
    // Only the layout that holds the anchor applies offsetFinder; every other layout keeps the raw
    // handle offset.
    val isCurrentLayout = (slot == layout.slot)

    return if (isCurrentLayout) {
        // offsetFinder maps the raw offset to a range, such as the word around it, and only one
        // end of that range is kept below.
        val adjustedOffset = offsetFinder(layout, rawOffset)

        // a start handle that is not crossed, or a crossed end handle, takes the boundary's start;
        // otherwise the boundary's end is used
        val newOffset = if (handlesCrossed xor isStartHandle) {
            adjustedOffset.start
        } else {
            adjustedOffset.end
        }

        layout.anchorAt(newOffset)
    } else {
        layout.anchorAt(rawOffset)
    }
}

/**
 * The selectable id comes from the old anchor, but the direction is read from the layout at the
 * new offset.
 */
internal fun copyAnchorAt(anchor: AnchorInfo, layout: SelectionLayout, offset: Int) =
    AnchorInfo(
        direction = layout.textLayoutResult.getBidiRunDirection(offset),
        offset = offset,
        selectableId = anchor.selectableId
    )

/** Expands a collapsed selection, used as a workaround to avoid a collapsed selection. */
internal fun Selection?.expandCollapsedSelection(state: SelectionState): Selection? {
    // A null selection counts as collapsed, and stays null.
    val isCollapsed =
        if (this != null) {
            // Within one selectable, equal offsets mean collapsed.
            if (startInfo.selectableId == endInfo.selectableId) {
                startInfo.offset == endInfo.offset
            } else {
                // a selection that spans the whole text
                val fullLengthSelection =
                    ((if (handlesCrossed) startInfo else endInfo).offset == 0 &&
                        (if (handlesCrossed) endInfo else startInfo).offset ==
                        state.wholeLayout.textLayoutResult.layoutInput.text.text.length)
                if (fullLengthSelection) {
                    // A selection from 0 to the whole text length across selectables is collapsed
                    // only when every layout's text is empty.
                    var isCollapsed = true
                    state.forEachLayout {
                        if (it.textLayoutResult.layoutInput.text.text.isNotEmpty()) {
                            isCollapsed = false
                        }
                    }
                    isCollapsed
                } else {
                    false
                }
            }
        } else {
            true
        }
    // A selection with any width comes back as the same instance.
    if (!isCollapsed) return this

    val selectableText = state.currentLayout.textLayoutResult.layoutInput.text.text
    // only a single non-empty layout with a previous selection is expanded by one character
    if (state.count > 1 || state.previousSelection == null || selectableText.isEmpty()) {
        // With more than one layout, no previous selection or empty text, the collapsed value,
        // which may be null, is returned as it is.
        return this
    }

    val currentLayout = state.currentLayout
    val layoutText = currentLayout.textLayoutResult.layoutInput.text.text
    val layoutTextLength = layoutText.length
    // A null receiver stays null, because there is no anchor to take the selectable id from.
    val selection = this ?: return null
    // Only the moving handle's anchor is replaced, and the other one stays as it is in the
    // selection.
    var newStartInfo: AnchorInfo? = null
    var newEndInfo: AnchorInfo? = null
    // Assigned on every branch below, so the result's flag comes from the expansion and not from
    // the collapsed selection.
    val handlesCrossed: Boolean

    // At offset 0 the selection is extended forward by one grapheme. following(0) on "abc" is 1,
    // and it is 2 when the first character is a surrogate pair.
    if (currentLayout.startOffset == 0) {
        // A new character instance is created for each call and given the whole layout text.
        val index = BreakIterator.getCharacterInstance().run {
            setText(layoutText)
            following(0)
        }

        if (state.isStartHandle) {
            newStartInfo = copyAnchorAt(selection.startInfo, currentLayout, index)
            // The start moves past an end that stays at 0, so the handles become crossed.
            handlesCrossed = true
        } else {
            newEndInfo = copyAnchorAt(selection.endInfo, currentLayout, index)
            handlesCrossed = false
        }
    } else if (currentLayout.startOffset != layoutTextLength) {
        // In the middle of the text the previous selection's flag is kept; previousSelection is
        // non-null here because of the check above.
        handlesCrossed = state.previousSelection?.handlesCrossed == true
        val index = BreakIterator.getCharacterInstance().run {
            setText(layoutText)
            // An uncrossed start handle or a crossed end handle moves toward lower offsets. In
            // "abc" at 1, an uncrossed start handle goes to preceding(1) = 0, giving (0, 1). An
            // end handle goes to following(1) = 2, giving (1, 2). A crossed end handle gives (1,
            // 0).
            if (state.isStartHandle xor handlesCrossed) {
                preceding(currentLayout.startOffset)
            } else {
                following(currentLayout.startOffset)
            }
        }

        if (state.isStartHandle) {
            newStartInfo = copyAnchorAt(selection.startInfo, currentLayout, index)
        } else {
            newEndInfo = copyAnchorAt(selection.endInfo, currentLayout, index)
        }
    } else {
        // At the end of the text, step back one grapheme. For "abc" preceding(3) is 2.
        val index = BreakIterator.getCharacterInstance().run {
            setText(layoutText)
            preceding(layoutTextLength)
        }

        if (state.isStartHandle) {
            newStartInfo = copyAnchorAt(selection.startInfo, currentLayout, index)
            handlesCrossed = false
        } else {
            newEndInfo = copyAnchorAt(selection.endInfo, currentLayout, index)
            // The end moves below a start that stays at the text length, so the handles become
            // crossed.
            handlesCrossed = true
        }
    }

    // The selectable ids stay those of the collapsed selection, and any side that was not replaced
    // keeps its old anchor.
    return selection.copy(
        startInfo = newStartInfo ?: selection.startInfo,
        endInfo = newEndInfo ?: selection.endInfo,
        handlesCrossed = handlesCrossed
    )
}
