// Stand-in for Paper's RemoteConsoleCommandSender: a remote console, which the stand-in server does not offer.
package org.bukkit.command;

public interface RemoteConsoleCommandSender extends CommandSender {}
