/*
 * Wraps a single text string and holds no other state.
 */
package e.a.mark.span

class Label(val text: String)
