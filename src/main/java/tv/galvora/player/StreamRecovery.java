package tv.galvora.player;

/**
 * Tracks playback progress to detect stalls and pace reopen attempts.
 */
final class StreamRecovery {
    static final int MAX_ATTEMPTS = 3;

    private int attempts;
    private long position;
    private long buffered;
    private long progressAt;
    private long bufferProgressAt;
    private boolean opened;
    private long stableAt = -1;

    /**
     * opened is cleared only here, so a reopen keeps the shorter stall limit once the stream has
     * played.
     */
    void start(long now) {
        attempts = 0;
        opened = false;
        reopening(now);
    }

    /** Resets progress tracking for a newly opened stream. */
    void reopening(long now) {
        position = 0;
        buffered = 0;
        progressAt = now;
        bufferProgressAt = now;
        stableAt = -1;
    }

    int attempts() {
        return attempts;
    }

    /** Consumes one attempt and returns its backoff delay, or -1 once attempts are used up. */
    long retryDelay(long now) {
        if (attempts >= MAX_ATTEMPTS) return -1;
        int earlierAttempts = attempts;
        attempts++;
        reopening(now);
        // Gives 1500, 3000 and then 6000 ms, then -1 on the fourth call.
        return 1500L << earlierAttempts;
    }

    /**
     * Position progress decides for a playing stream; while not playing, recent
     * buffer growth also defers a stall.
     */
    boolean stalled(long now, long position, boolean playing, boolean rebuffering) {
        return stalled(now, position, position, playing, rebuffering);
    }

    boolean stalled(long now, long position, long buffered,
                    boolean playing, boolean rebuffering) {
        // Outside rebuffering, the current values become the new baseline and nothing counts as a
        // stall.
        if (!rebuffering) {
            progressAt = now;
            stableAt = -1;
            this.position = position;
            this.buffered = buffered;
            bufferProgressAt = now;
            return false;
        }
        // A jump of more than 250 ahead or more than 1000 back, as after a seek, counts as
        // progress.
        if (position > this.position + 250 || position < this.position - 1000) {
            progressAt = now;
            if (playing) {
                opened = true;
                if (stableAt < 0) stableAt = now;
                // 60 s of steady playing progress restores the full attempt budget.
                if (now - stableAt >= 60_000) attempts = 0;
            }
        }
        if (!playing) stableAt = -1;
        if (buffered > this.buffered + 250) bufferProgressAt = now;
        this.position = position;
        this.buffered = buffered;
        // While paused, a stall is deferred as long as the position moved within 60 s and the
        // buffer grew within 15 s.
        if (!playing && now - progressAt < 60_000 && now - bufferProgressAt < 15_000) {
            return false;
        }
        // The limit is 30 s once the stream has played, and 45 s before it first plays.
        return now - progressAt >= (opened ? 30_000L : 45_000L);
    }
}
