/*
 * Holds the data shared by the selection functions: anchors, selections, one layout per selectable
 * with its raw handle offsets, and the state of a drag across those layouts. SelectionState finds
 * layouts by slot, so every slot it is asked for must be present. It derives the cross status from
 * slot order when the handles sit in different layouts and from offsets when they share one.
 * anchorSnappedToWordBoundary is the snapping step updateSelectionBoundary uses when a growing
 * handle should land on a word edge.
 */
package androidx.compose.foundation.text.selection

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.ResolvedTextDirection

/** How the start handle lies against the end handle. */
internal enum class CrossStatus {
    /** The start handle lies after the end handle. */
    CROSSED,
    NOT_CROSSED,
    /**
     * Reached only with both handles in one layout at the same offset; across layouts the slots
     * differ and decide the status.
     */
    COLLAPSED
}

/** One end of a selection: an offset in the selectable with [selectableId]. */
internal data class AnchorInfo(
    val direction: ResolvedTextDirection,
    val offset: Int,
    val selectableId: Long
)

/**
 * When handlesCrossed is true, startInfo lies after endInfo, for example start 11 and end 0.
 */
internal data class Selection(
    val startInfo: AnchorInfo,
    val endInfo: AnchorInfo,
    val handlesCrossed: Boolean
)

/**
 * One selectable's text and the handles in it.
 * @param slot this layout's slot in the [SelectionState]
 * @param startOffset the raw offset of the start handle in this text
 * @param endOffset the raw offset of the end handle in this text
 * @param previousOffset the moving handle's earlier raw offset, -1 for none
 */
internal class SelectionLayout(
    val selectableId: Long,
    val slot: Int,
    val startOffset: Int,
    val endOffset: Int,
    val previousOffset: Int,
    val textLayoutResult: TextLayoutResult
) {
    /**
     * Recomputed on every read; offsets 8 and 2 give CROSSED.
     */
    val crossStatus: CrossStatus
        get() = crossStatusOf(startOffset, endOffset)

    /**
     * Tags the anchor with this layout's selectableId and the text direction at that offset.
     */
    fun anchorAt(offset: Int) =
        AnchorInfo(textLayoutResult.getBidiRunDirection(offset), offset, selectableId)
}

/**
 * The layouts of one selection gesture, in order.
 * @param startSlot the slot of the layout holding the start handle
 * @param endSlot the slot of the layout holding the end handle
 * @param isStartHandle whether the start handle is the one moving
 */
internal class SelectionState(
    private val layouts: List<SelectionLayout>,
    val startSlot: Int,
    val endSlot: Int,
    val isStartHandle: Boolean,
    val previousSelection: Selection?
) {
    /**
     * Searches the list on every read; first throws NoSuchElementException when no layout has this
     * slot.
     */
    val startLayout: SelectionLayout
        get() = layouts.first { it.slot == startSlot }

    val endLayout: SelectionLayout
        get() = layouts.first { it.slot == endSlot }

    /** The moving handle's layout. */
    val currentLayout: SelectionLayout
        get() = if (isStartHandle) startLayout else endLayout

    /** The layout whose text length a full-length selection ends at. */
    val wholeLayout: SelectionLayout
        get() = layouts.last()

    val count: Int
        get() = layouts.size

    /**
     * Example: startSlot 0 and endSlot 1 give NOT_CROSSED whatever the offsets are.
     */
    val crossStatus: CrossStatus
        get() = if (startSlot == endSlot) startLayout.crossStatus
            else crossStatusOf(startSlot, endSlot)

    fun forEachLayout(block: (SelectionLayout) -> Unit) = layouts.forEach(block)
}

private fun crossStatusOf(start: Int, end: Int) = when {
    start > end -> CrossStatus.CROSSED
    start < end -> CrossStatus.NOT_CROSSED
    else -> CrossStatus.COLLAPSED
}

/**
 * The anchor at the edge of the word at [rawOffset] that grows the selection away from the fixed
 * handle at [otherOffset]: the word's start for a handle that extends toward lower offsets, else
 * its end. Where that edge lies on another line than the handle, the raw offset is kept.
 */
internal fun anchorSnappedToWordBoundary(
    layout: SelectionLayout,
    rawOffset: Int,
    otherOffset: Int,
    state: SelectionState,
    lazyRawLine: Lazy<Int>
): AnchorInfo {
    // On a tie the start handle counts as moving toward lower offsets and the end handle toward
    // higher ones. Collapsed at 8 in "hello world foo", a start handle snaps to 6 and an end
    // handle to 11.
    val towardLower =
        if (state.isStartHandle) rawOffset <= otherOffset else rawOffset < otherOffset
    val word = layout.textLayoutResult.getWordBoundary(rawOffset)
    val edge = if (towardLower) word.start else word.end
    val edgeLine = layout.textLayoutResult.getLineForOffset(edge)
    // Keeps the raw offset when the word edge lies on another line, such as a word split by
    // wrapping, so the anchor stays on the handle's line.
    return layout.anchorAt(if (edgeLine == lazyRawLine.value) edge else rawOffset)
}
