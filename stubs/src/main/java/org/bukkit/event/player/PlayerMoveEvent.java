// Stand-in for Paper's PlayerMoveEvent: a player going from one place to another.
package org.bukkit.event.player;

import org.bukkit.Location;

public class PlayerMoveEvent {
  private final Location from, to;

  /**
   * No player and no cancelling here, unlike Bukkit.
   */
  public PlayerMoveEvent(Location from, Location to) { this.from = from; this.to = to; }

  public Location getFrom() { return from; }
  public Location getTo() { return to; }
}
