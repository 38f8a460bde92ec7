/*
 * Holds a mark's position, start, end and mode as a value type. Equality, hash and text form use
 * only those four values, so the two transient fields can change without affecting comparison.
 */
package e.a.mark

class MarkInfo(
    val position: Int,
    val start: Int,
    val end: Int,
    val mode: Int
) {
    @JvmField
    @Transient
    var cachedHash: Int? = null

    /** The time (ms) of the lyric line that the mark is on, when it is on one. */
    @JvmField
    @Transient
    var timestamp: Long? = null
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return (other is MarkInfo)
                && position == other.position
                && start == other.start
                && end == other.end
                && mode == other.mode
    }

    /**
     * Combines the four values with the usual multiply-by-31 scheme, e.g. position 1, start 2, end
     * 3, mode 0 gives ((1·31+2)·31+3)·31 = 31806.
     */
    override fun hashCode(): Int {
        var result = position
        result = 31 * result + start
        result = 31 * result + end
        result = 31 * result + mode

        return result
    }

    override fun toString(): String {
        return "MarkInfo(position=$position, start=$start, end=$end, mode=$mode)"
    }


}
