// Stand-in for Paper's server API: a player is kicked; cancelling keeps them online.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    /**
     * Paper's Cause holds many more values, and Paper's event also carries a leave message.
     */
    public enum Cause { KICK_COMMAND, PLUGIN, BANNED, IP_BANNED, WHITELIST, TIMEOUT, IDLING, UNKNOWN }

    private final Cause cause;
    private Component reason;
    private boolean cancelled;

    public PlayerKickEvent(Player player, Cause cause, Component reason) {
        super(player, false);
        this.cause = cause;
        this.reason = reason;
    }

    public Cause getCause() { return cause; }
    public Component reason() { return reason; }
    public void reason(Component reason) { this.reason = reason; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
