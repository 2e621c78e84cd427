// Stand-in for Paper's server API: the server console as a sender.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {}
