// Stand-in for Paper's server API: a player logs in; any result but ALLOWED refuses them.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private Result result;

    public PlayerLoginEvent(Player player, Result result) {
        super(player, false);
        this.result = result;
    }

    public Result getResult() { return result; }
    public void setResult(Result result) { this.result = result; }
}
