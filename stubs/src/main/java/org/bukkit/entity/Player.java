// Stand-in for Paper's Player: a player typed in at the stand-in server's console.
package org.bukkit.entity;

import java.io.PrintStream;
import java.net.URL;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.profile.PlayerProfile;

public class Player implements CommandSender {
  private final String name;
  private final UUID id;
  private final PlayerProfile profile;
  private final PrintStream out;
  private Location location;

  public Player(String name, UUID id, URL skin, Location location, PrintStream out) { this.name = name; this.id = id; this.profile = new PlayerProfile(skin); this.location = location; this.out = out; }

  public String getName() { return name; }
  public UUID getUniqueId() { return id; }
  public Location getLocation() { return location; }
  public World getWorld() { return location.getWorld(); }
  public PlayerProfile getPlayerProfile() { return profile; }
  public void teleport(Location location) { this.location = location; }

  /**
   * Prints the name and the message to the console stream in this stub, instead of sending it to
   * the player's client as Bukkit does.
   */
  @Override public void sendMessage(String message) { out.println(name + ": " + message); }
}
