// Stand-in for Paper's Server: what the plug-in asks of it, backed by the stand-in server's state.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
  protected final List<World> worlds = new ArrayList<>();
  protected final Map<UUID, Player> players = new LinkedHashMap<>();
  protected final PluginManager pluginManager = new PluginManager();
  protected final BukkitScheduler scheduler = new BukkitScheduler();

  public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
  public Player getPlayer(UUID id) { return players.get(id); }
  public List<World> getWorlds() { return List.copyOf(worlds); }
  public World getWorld(String name) { return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null); }
  /**
   * A fixed string here, unlike Bukkit, which reports the running game version.
   */
  public String getMinecraftVersion() { return "1.21.4"; }
  public PluginManager getPluginManager() { return pluginManager; }
  public BukkitScheduler getScheduler() { return scheduler; }
}
