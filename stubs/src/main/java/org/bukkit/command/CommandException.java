// Stand-in for Paper's server API: a command's executor failed.
package org.bukkit.command;

public final class CommandException extends RuntimeException {
    public CommandException(String message, Throwable cause) { super(message, cause); }
}
