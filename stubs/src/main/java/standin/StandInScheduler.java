// Stand-in for Paper's server API: the main thread ("Server thread"), ticking 20 times a second, and its tasks.
package standin;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.*;

final class StandInScheduler implements BukkitScheduler {
    private static final long TICK = 50_000_000L, MINUTE = 60_000_000_000L;

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable work;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable work, long delay, long period) {
            this.owner = owner;
            this.work = work;
            this.due = tick + Math.max(1, delay);
            this.period = period;
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private final Logger log;
    private final AtomicInteger ids = new AtomicInteger();
    private final Queue<Task> tasks = new ConcurrentLinkedQueue<>();
    private final long[] tickNanos = new long[100];
    private final Deque<long[]> seconds = new ArrayDeque<>();   // {end, length} of every 20 ticks
    private volatile Runnable boot;
    private final Thread thread = new Thread(() -> { boot.run(); loop(); }, "Server thread");
    private volatile boolean running = true;
    private volatile long tick;
    private boolean closed;
    private int tickCount;

    StandInScheduler(Logger log) { this.log = log; }

    // Starts the main thread; startup runs on it before the first tick, and this waits for it.
    void start(Runnable startup) {
        FutureTask<Void> f = new FutureTask<>(startup, null);
        boot = f;
        thread.start();
        await(f);
    }

    boolean isMainThread() { return Thread.currentThread() == thread; }

    // The loop ends after the current tick; work still waiting is cancelled.
    void shutdown() { running = false; }

    void join() throws InterruptedException { thread.join(); }

    /**
     * Tasks are queued whatever the plugin's state, and a null owner is accepted; Bukkit rejects a
     * null plugin and throws IllegalPluginAccessException for a disabled one.
     */
    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0); }
    /**
     * Bukkit turns a period of 0 into 1 as here, but treats -1 or less as a one-off run; in this
     * stub a negative period repeats every tick.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)); }
    @Override public void cancelTasks(Plugin plugin) { tasks.forEach(t -> { if (t.owner == plugin) t.cancel(); }); }

    private synchronized Task add(Plugin owner, Runnable work, long delay, long period) {
        Task t = new Task(owner, work, delay, period);
        if (!closed) tasks.add(t);
        else if (work instanceof FutureTask<?> f) f.cancel(false);
        return t;
    }

    // Server work on the main thread after delay ticks; waits, and rethrows what it threw.
    void runAndWait(long delay, Runnable work) {
        if (isMainThread()) {
            if (delay > 0) throw new IllegalStateException("The main thread cannot wait for ticks");
            work.run();
            return;
        }
        FutureTask<Void> f = new FutureTask<>(work, null);
        add(null, f, delay, 0);
        await(f);
    }

    private static void await(FutureTask<Void> f) {
        try {
            f.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error er) throw er;
            throw new IllegalStateException(e.getCause());
        } catch (CancellationException e) {
            throw new IllegalStateException("The server has stopped");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private void loop() {
        long next = System.nanoTime(), secondStart = next;
        while (running) {
            long start = System.nanoTime();
            tick++;
            // Tasks queued during this tick are due next tick at the earliest.
            for (Task t : tasks) {
                if (t.cancelled || t.due > tick) continue;
                run(t);
                if (t.period > 0) t.due = tick + t.period;
                else t.cancelled = true;
            }
            tasks.removeIf(t -> t.cancelled);
            long end = System.nanoTime();
            synchronized (this) {
                tickNanos[tickCount++ % tickNanos.length] = end - start;
                if (tick % 20 == 0) {
                    seconds.addLast(new long[]{end, end - secondStart});
                    secondStart = end;
                    while (end - seconds.peekFirst()[0] > 15 * MINUTE) seconds.removeFirst();
                }
            }
            // No catching up after a slow tick: the next starts a full tick after the last was due.
            next = Math.max(next + TICK, end);
            for (long wait; running && (wait = next - System.nanoTime()) > 0; ) LockSupport.parkNanos(wait);
        }
        synchronized (this) {
            closed = true;
        }
        tasks.forEach(t -> { if (t.work instanceof FutureTask<?> f) f.cancel(false); });
    }

    private void run(Task t) {
        try {
            t.work.run();
        } catch (Throwable e) {
            // Logged; a timer keeps running.
            if (t.owner == null) log.log(Level.SEVERE, "Server task failed", e);
            else t.owner.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName() + " v"
                    + t.owner.getPluginMeta().getVersion() + " generated an exception", e);
        }
    }

    // Ticks a second over the last 1, 5 and 15 minutes (or since start, if shorter), at most 20.
    synchronized double[] tps() {
        // Each value is a plain mean over whole 20-tick seconds, and 20 before the first such
        // second; Paper keeps rolling averages prefilled with 20, so early readings can differ.
        double[] out = new double[3];
        long now = System.nanoTime();
        int[] minutes = {1, 5, 15};
        for (int i = 0; i < 3; i++) {
            long ticks = 0, nanos = 0;
            for (long[] s : seconds) {
                if (now - s[0] > minutes[i] * MINUTE) continue;
                ticks += 20;
                nanos += s[1];
            }
            out[i] = nanos == 0 ? 20.0 : Math.min(20.0, ticks * 1e9 / nanos);
        }
        return out;
    }

    // Milliseconds of work per tick over the last 100 ticks.
    synchronized double averageTickTime() {
        int n = Math.min(tickCount, tickNanos.length);
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickNanos[i];
        return n == 0 ? 0 : sum / 1e6 / n;
    }
}
