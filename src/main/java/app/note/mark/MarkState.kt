/*
 * Mark phases of the list; taps and long presses act only in NONE.
 */
package app.note.mark

enum class MarkState {
  NONE,
  MARKING,
  MARKED
}
