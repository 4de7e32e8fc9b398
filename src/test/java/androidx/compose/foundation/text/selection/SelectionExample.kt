/*
 * Command-line runner that builds one layout from three arguments and prints its word-snapped
 * selection.
 */
package androidx.compose.foundation.text.selection

/** Prints the selection that createSelection makes by words: args are the text, start and end. */
fun main(args: Array<String>) {
    val (text, start, end) = args
    val state = SelectionState(listOf(layoutOf(text, start.toInt(), end.toInt())), 0, 0, false, null)
    println(state.createSelection(byWords))
}
