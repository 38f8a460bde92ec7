/*
 * An empty class; AlignedBackgroundSpan uses an instance as its range-marking stub.
 */
package e.a.mark.span

internal class SpanKey
