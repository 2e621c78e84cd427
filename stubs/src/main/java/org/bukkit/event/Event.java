// Stand-in for Paper's server API: something that happened, passed to listeners.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }

    // An async event is fired off the main thread.
    protected Event(boolean async) { this.async = async; }

    public final boolean isAsynchronous() { return async; }

    public String getEventName() { return getClass().getSimpleName(); }
}
