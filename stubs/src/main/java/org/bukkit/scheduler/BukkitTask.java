// Stand-in for Paper's server API: a task queued on the main thread.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
