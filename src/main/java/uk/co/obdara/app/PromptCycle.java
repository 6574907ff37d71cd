/*
 * Times a rotation through three prompts shown only after the user has been idle, where each 4 s
 * step animates for its first 850 ms. Interacting hides the prompts for 5 s and restarts the cycle
 * at the first one. Callers pass the current time in ms and schedule their next tick from
 * nextDelay.
 */
package uk.co.obdara.app;

public final class PromptCycle {
    public static final long IDLE_MS = 5000L;
    public static final long STEP_MS = 4000L;
    public static final long DRAW_MS = 850L;

    private boolean running;
    private long start;
    private long pauseUntil;

    public void start(long now) {
        if (!running) {
            running = true;
            start = Math.max(now, pauseUntil);
        }
    }

    public void stop() {
        running = false;
    }

    public void interact(long now) {
        pauseUntil = now + IDLE_MS;
        start = pauseUntil;
    }

    public boolean visible(long now) {
        return running && now >= pauseUntil && now >= start;
    }

    public int index(long now) {
        return visible(now) ? (int) (((now - start) / STEP_MS) % 3L) : -1;
    }

    public long elapsed(long now) {
        return visible(now) ? (now - start) % STEP_MS : 0L;
    }

    public long nextDelay(long now) {
        if (!running) return -1L;
        // When hidden, waits until the later of start and pauseUntil, at least 1 ms; for example,
        // interacting at 1000 makes the next tick fall at 6000.
        if (!visible(now)) return Math.max(1L, Math.max(start, pauseUntil) - now);
        // Polls every 16 ms while a step is drawing, then sleeps until the next step; for example,
        // at an elapsed time of 1000 it waits 3000.
        return elapsed(now) < DRAW_MS ? 16L : Math.max(1L, STEP_MS - elapsed(now));
    }
}
