/*
 * Checks the selection functions against real text layouts measured on the JVM. layoutOf and
 * byWords are shared with the command-line runner. The tests use one slot and end-handle drags
 * unless they say otherwise. They read back offsets, or object identity, to show whether an anchor
 * was kept, snapped or moved by one character.
 */
package androidx.compose.foundation.text.selection

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/**
 * Density 1 and a left-to-right layout, so anchors made by anchorAt carry Ltr and equal those
 * built by the anchor helper.
 */
private val measurer = TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr)

/**
 * selectableId is 1 plus the slot, so a slot-0 layout matches the helper's default anchor id 1,
 * and id 2 counts as another selectable.
 */
internal fun layoutOf(text: String, start: Int, end: Int, previous: Int = -1, slot: Int = 0) =
    SelectionLayout(1L + slot, slot, start, end, previous, measurer.measure(AnnotatedString(text)))

internal val byWords: (SelectionLayout, Int) -> TextRange =
    { l, o -> l.textLayoutResult.getWordBoundary(o) }

class SelectionLayoutTest {
    private fun anchor(offset: Int, id: Long = 1L) = AnchorInfo(ResolvedTextDirection.Ltr, offset, id)

    private fun state(layout: SelectionLayout, isStart: Boolean = false, previous: Selection? = null) =
        SelectionState(listOf(layout), 0, 0, isStart, previous)

    /**
     * The start handle stays at 0 while the end handle moves from `from` to `to`; the result is
     * the new anchor's offset.
     */
    private fun moveEnd(text: String, from: Int, to: Int, anchorAt: Int, id: Long = 1L): Int {
        val layout = layoutOf(text, 0, to, previous = from)
        return updateSelectionBoundary(state(layout), layout, anchor(anchorAt, id)).offset
    }

    @Test
    fun createSelectionSnapsBothHandlesToWords() {
        val plain = state(layoutOf("hello world foo", 2, 8)).createSelection(byWords)
        assertEquals(listOf(0, 11), plain.offsets())
        assertEquals(false, plain.handlesCrossed)

        val crossed = state(layoutOf("hello world foo", 8, 2)).createSelection(byWords)
        assertEquals(listOf(11, 0), crossed.offsets())
        assertEquals(true, crossed.handlesCrossed)
    }

    @Test
    fun updateSelectionBoundaryFollowsTheMovingHandle() {
        val text = "hello world foo"
        val unmoved = layoutOf(text, 0, 8, previous = 8)
        val kept = anchor(11)
        // An unchanged offset returns the very same anchor object.
        assertSame(kept, updateSelectionBoundary(state(unmoved), unmoved, kept))
        // into another selectable, onto another line, growing from a word edge: snap to the word
        assertEquals(11, moveEnd(text, from = 8, to = 8, anchorAt = 8, id = 2L))
        assertEquals(11, moveEnd("hello\nworld foo", from = 3, to = 8, anchorAt = 3))
        assertEquals(15, moveEnd(text, from = 11, to = 13, anchorAt = 11))
        // shrinking, or growing from mid-word: follow the character
        assertEquals(9, moveEnd(text, from = 13, to = 9, anchorAt = 15))
        assertEquals(13, moveEnd(text, from = 9, to = 13, anchorAt = 9))
        // a growing start handle snaps to the word's start
        val start = layoutOf(text, 7, 15, previous = 12)
        // The start handle moves down from 12 to 7 with its anchor on the edge of "foo", so it
        // snaps to the start of "world", 6.
        assertEquals(6, updateSelectionBoundary(state(start, isStart = true), start, anchor(12)).offset)
    }

    @Test
    fun updateSelectionBoundaryKeepsRawOffsetOutsideTheMovingLayout() {
        val first = layoutOf("hello world", 3, 11, slot = 0)
        val second = layoutOf("foo bar", 0, 5, previous = 2, slot = 1)
        val state = SelectionState(listOf(first, second), 0, 1, false, null)
        // The end handle moves in slot 1, so slot 0 gets anchorAt(11) from its end offset and the
        // anchor at 4 that was passed in is dropped.
        assertEquals(anchor(11), updateSelectionBoundary(state, first, anchor(4)))
    }

    private fun expand(text: String, at: Int, isStart: Boolean, crossedBefore: Boolean = false): Selection? {
        // The previous selection only has to exist, and its crossed flag feeds the middle-of-text
        // case.
        val previous = Selection(anchor(0), anchor(1), crossedBefore)
        return Selection(anchor(at), anchor(at), false)
            .expandCollapsedSelection(state(layoutOf(text, at, at), isStart, previous))
    }

    private fun Selection?.offsets() = listOf(this!!.startInfo.offset, endInfo.offset)

    @Test
    fun expandCollapsedSelectionGrowsByOneCharacter() {
        // At 0 an end handle moves to 1, while a start handle moves to 1 past the end, so that
        // result is crossed.
        assertEquals(listOf(0, 1), expand("abc", 0, isStart = false).offsets())
        assertEquals(true, expand("abc", 0, isStart = true)!!.handlesCrossed)
        // At the end of the text a start handle steps back to 2.
        assertEquals(listOf(2, 3), expand("abc", 3, isStart = true).offsets())
        assertEquals(true, expand("abc", 3, isStart = false)!!.handlesCrossed)
        assertEquals(listOf(1, 2), expand("abc", 1, isStart = false).offsets())
        assertEquals(listOf(0, 1), expand("abc", 1, isStart = true).offsets())
        assertEquals(listOf(1, 0), expand("abc", 1, isStart = false, crossedBefore = true).offsets())
        // A first character made of two UTF-16 units is taken whole, so the end lands on 2.
        assertEquals(listOf(0, 2), expand("\uD83D\uDE00b", 0, isStart = false).offsets())
    }

    @Test
    fun expandCollapsedSelectionLeavesOtherSelectionsAlone() {
        val layout = layoutOf("abc", 1, 1)
        val open = Selection(anchor(0), anchor(2), false)
        // A selection that is not collapsed comes back as the same instance.
        assertSame(open, open.expandCollapsedSelection(state(layout, previous = open)))
        val collapsed = Selection(anchor(1), anchor(1), false)
        // Without a previous selection it stays collapsed.
        assertSame(collapsed, collapsed.expandCollapsedSelection(state(layout)))
        val two = SelectionState(listOf(layout, layoutOf("de", 0, 0, slot = 1)), 0, 0, false, open)
        // With two layouts it stays collapsed.
        assertSame(collapsed, collapsed.expandCollapsedSelection(two))
        // A null receiver passes every check and still stays null, because there is nothing to
        // copy.
        assertNull(null.expandCollapsedSelection(state(layout, previous = open)))
    }
}
