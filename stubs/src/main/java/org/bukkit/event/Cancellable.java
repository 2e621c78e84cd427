// Stand-in for Paper's server API: an event whose normal effect can be stopped.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
