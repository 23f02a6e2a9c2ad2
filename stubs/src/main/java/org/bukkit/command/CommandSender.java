// Stand-in for Paper's CommandSender: whoever runs a command.
package org.bukkit.command;

public interface CommandSender {
  /**
   * Only sendMessage is declared here.
   */
  void sendMessage(String message);
}
