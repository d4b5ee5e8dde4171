package com.elmeza.core.install

/**
 * A speed readout that holds steady at the actual rate instead of dancing and dying.
 *
 * Three things are needed to show a speed a person can actually read:
 *
 *  - **Enough time**, because a single short window of a connection is noise. [MIN_WINDOW_NANOS]
 *    spans at least a full second of traffic, so every sample the meter keeps is an average over
 *    that interval rather than a moment.
 *  - **Smoothing**, so each reading keeps 80% of what came before.
 *  - **Patience before "unknown"**, because a transfer can idle for a beat without stopping. So the
 *    meter only reports zero after two consecutive empty windows.
 *
 * The caller controls the timebase.
 */
class SpeedMeter {
    private var lastBytes = -1L
    private var lastAtNanos = 0L
    private var speed = 0L

    /** Consecutive empty windows seen so far; the "unknown" reading waits for two of them. */
    private var idleWindows = 0

    /**
     * Folds in a cumulative-byte reading taken at [nowNanos]; returns the smoothed speed, or `null`
     * until a full timing window has accumulated (the caller keeps showing whatever it last had).
     */
    @Synchronized
    fun sample(totalBytes: Long, nowNanos: Long = System.nanoTime()): Long? {
        // The first reading only sets the baseline and returns 0 rather than null, so a new
        // transfer starts at zero instead of blank.
        if (lastBytes < 0) {
            lastBytes = totalBytes
            lastAtNanos = nowNanos
            return 0L
        }
        val span = nowNanos - lastAtNanos
        // Too small a window is where all the noise lives; leave the lastBytes baseline untouched so
        // the delta keeps accumulating up to one that is wide enough to trust.
        if (span < MIN_WINDOW_NANOS) return null
        val delta = totalBytes - lastBytes
        lastBytes = totalBytes
        lastAtNanos = nowNanos
        // A negative delta (the byte total going backwards) counts as an idle window, and the
        // baseline resets to the new total.
        if (delta <= 0) {
            // Nothing arrived in a whole window: only fall to "unknown" after it has persisted a
            // moment so one quiet window can't flash the list.
            if (++idleWindows >= 2) speed = 0L
            return speed
        }
        idleWindows = 0
        // For example, 2,097,152 bytes over 2,000,000,000 ns gives 1,048,576 bytes per second.
        val instant = (delta * 1_000_000_000.0 / span).toLong()
        // The baseline has already moved, so that window's bytes are dropped and the previous
        // speed is kept.
        if (instant > MAX_PLAUSIBLE_BPS) return speed
        // A speed of 0 means there is no history, so the first reading is taken as it is.
        // Otherwise, 1000 then 2000 gives (4000+2000)/5 = 1200.
        speed = if (speed == 0L) instant else (speed * 4 + instant) / 5
        return speed
    }

    private companion object {
        /** Minimum span between two counted snapshots. */
        const val MIN_WINDOW_NANOS = 1_000_000_000L

        /**
         * 64 MiB/s. A reading above this is treated as a discontinuity and discarded rather than
         * spiking the displayed speed.
         */
        const val MAX_PLAUSIBLE_BPS = 64L * 1024 * 1024
    }
}
