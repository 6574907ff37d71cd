/*
 * Tracks one three-second countdown at a time, using a generation counter as a ticket. start
 * returns a fresh ticket, and cancel or a later start bumps the generation, so an older ticket no
 * longer counts as current.
 */
package uk.co.obdara.app;

public final class RevealCountdown {
    public static final long DURATION_MS = 3_000L;

    private long generation;
    private long deadline;
    private boolean active;

    public long start(long nowMillis) {
        generation++;
        deadline = nowMillis + DURATION_MS;
        active = true;
        return generation;
    }

    public void cancel() {
        active = false;
        generation++;
    }

    public boolean isCurrent(long ticket) {
        return active && generation == ticket;
    }

    public int secondsLeft(long ticket, long nowMillis) {
        if (!isCurrent(ticket)) return 0;
        long remainingMs = Math.max(0L, deadline - nowMillis);
        // Rounds up: 2001 ms left gives 3 and 1 ms gives 1; at or past the deadline it gives 0.
        return (int) ((remainingMs + 999L) / 1_000L);
    }
}
