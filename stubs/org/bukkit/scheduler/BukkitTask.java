package org.bukkit.scheduler;

/**
 * Stand-in for the Paper server's repeating task, run on the main thread every period ticks until
 * cancelled.
 */
public final class BukkitTask {
    private final Runnable task;
    private final long period;
    private long next;
    private boolean cancelled;

    public BukkitTask(Runnable task, long next, long period) {
        this.task = task;
        this.next = next;
        this.period = period;
    }

    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }

    /** Runs the task when it is due at this tick. */
    public void tick(long now) {
        if (cancelled || now < next) return;
        next = now + period;
        task.run();
    }
}
