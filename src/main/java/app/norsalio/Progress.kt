/*
 * Holds a position and duration, and derives their ratio clamped to 0..1.
 */
package app.norsalio

private class Progress(val position: Long, val duration: Long) {
    /**
     * A duration of zero or less gives 0; position 30 of 120 gives 0.25.
     */
    val fraction: Float get() =
        if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
}
