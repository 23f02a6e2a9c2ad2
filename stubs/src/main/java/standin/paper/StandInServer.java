// Stand-in for the Paper server, not Paper itself: it loads plug-in jars from plugins/ by their plugin.yml,
// keeps three flat worlds, ticks 20 times a second and reads console lines from standard input: plug-in
// commands, and lines for what players do in game. Tests run it in-process and call tick() themselves.
package standin.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * main loads every jar in plugins/ and lets a daemon thread queue each standard-input line on the
 * scheduler, so console lines run inside tick; the loop ticks every 50 ms until stop or end of
 * input clears running, then disables the plug-ins and exits.
 */
public class StandInServer extends Server {
  private record PluginCommand(JavaPlugin plugin, Command command) {}

  private final File folder;
  private final PrintStream out;
  private final ConsoleCommandSender console;
  private final Map<String, PluginCommand> commands = new HashMap<>();
  private final List<JavaPlugin> plugins = new ArrayList<>();
  private volatile boolean running = true;

  public StandInServer(File folder, PrintStream out) {
    this.folder = folder;
    this.out = out;
    console = out::println;
    worlds.add(new World("world", World.Environment.NORMAL, -64, 320, Material.GRASS_BLOCK, scheduler::execute));
    worlds.add(new World("world_nether", World.Environment.NETHER, 0, 256, Material.NETHERRACK, scheduler::execute));
    worlds.add(new World("world_the_end", World.Environment.THE_END, 0, 256, Material.END_STONE, scheduler::execute));
    for (World world : worlds) generateAround(world.getSpawnLocation());
  }

  public static void main(String[] args) throws Exception {
    StandInServer server = new StandInServer(new File("."), System.out);
    File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
    for (File jar : jars == null ? new File[0] : jars) server.load(jar.toURI().toURL());
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) {
          String typed = line;
          server.scheduler.execute(() -> {
            try { server.console(typed); }
            catch (RuntimeException error) { server.out.println("Could not run '" + typed + "': " + error.getMessage()); }
          });
        }
      } catch (Exception ignored) {}
      server.scheduler.execute(() -> server.running = false);
    });
    reader.setDaemon(true);
    reader.start();
    server.out.println("Done. Type stop to exit.");
    while (server.running) { server.tick(); Thread.sleep(50); }
    server.stop();
    System.exit(0);
  }

  /** Loads the plug-in at this jar or classes folder by its plugin.yml, and enables it. */
  public void load(URL source) throws Exception {
    URLClassLoader loader = new URLClassLoader(new URL[] {source}, getClass().getClassLoader());
    Map<String, Object> description;
    try (InputStream in = loader.findResource("plugin.yml").openStream()) { description = new Yaml().load(in); }
    String name = (String) description.get("name");
    JavaPlugin plugin = loader.loadClass((String) description.get("main")).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
    plugin.init(this, name, new File(folder, "plugins/" + name), out);
    Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
    // Only command names and usage are read, unlike Paper, which also honours aliases and the
    // permission entry of plugin.yml, so an alias is an unknown command here and no permission is
    // checked.
    declared.forEach((command, properties) -> commands.put(command, new PluginCommand(plugin, new Command(command, (String) properties.get("usage")))));
    out.println("Enabling " + name + " v" + description.get("version"));
    plugins.add(plugin);
    plugin.setEnabled(true);
    // Paper calls onLoad on every plug-in before enabling any of them and orders them by depend;
    // here onLoad is never called and each plug-in is enabled as soon as its jar is loaded.
    plugin.onEnable();
  }

  public void tick() { scheduler.tick(); }

  public void stop() {
    for (JavaPlugin plugin : plugins) { out.println("Disabling " + plugin.getName()); plugin.setEnabled(false); }
    scheduler.shutdown();
    out.println("Server stopped.");
  }

  /** Runs one console line on the calling thread, which is the main thread. */
  public void console(String line) {
    String[] words = line.trim().split("\\s+");
    switch (words[0]) {
      case "" -> {}
      case "join" -> join(words[1], words.length > 2 ? words[2] : null);
      case "quit" -> {
        Player player = player(words[1]);
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        out.println(player.getName() + " left the game");
      }
      case "move" -> {
        Player player = player(words[1]);
        World world = getWorld(words[2]);
        if (world == null) throw new IllegalArgumentException("No world named " + words[2]);
        Location to = new Location(world, Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]), player.getLocation().getYaw());
        generateAround(to);
        pluginManager.callEvent(new PlayerMoveEvent(player.getLocation(), to));
        player.teleport(to);
      }
      case "place" -> {
        Block block = block(player(words[1]), words);
        block.setType(Material.valueOf(words[5].toUpperCase(Locale.ROOT)));
        pluginManager.callEvent(new BlockPlaceEvent(block));
      }
      case "break" -> {
        Player player = player(words[1]);
        Block block = block(player, words);
        pluginManager.callEvent(new BlockDamageEvent(block, player));
        pluginManager.callEvent(new BlockBreakEvent(block, player));
        block.setType(Material.AIR);
      }
      case "as" -> dispatch(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
      case "stop" -> running = false;
      default -> dispatch(console, words);
    }
  }

  private void dispatch(CommandSender sender, String[] words) {
    String label = words[0].replaceFirst("^/", "");
    PluginCommand target = commands.get(label.toLowerCase(Locale.ROOT));
    if (target == null) { sender.sendMessage("Unknown command. Console lines: join, quit, move, place, break, as, stop, or a plug-in command."); return; }
    if (!target.plugin().onCommand(sender, target.command(), label, Arrays.copyOfRange(words, 1, words.length)))
      sender.sendMessage(target.command().getUsage().replace("<command>", label));
  }

  private void join(String name, String skin) {
    UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    // The chunks round the spawn were generated at start.
    Location spawn = getWorld("world").getSpawnLocation();
    try { players.put(id, new Player(name, id, skin == null ? null : URI.create(skin).toURL(), spawn, out)); }
    catch (Exception error) { throw new IllegalArgumentException("Not a skin URL: " + skin); }
    // Paper calls PlayerJoinEvent when a player joins; this stub calls no event on join.
    out.println(name + " joined the game");
  }

  private Player player(String name) {
    return players.values().stream().filter(player -> player.getName().equals(name)).findFirst().orElseThrow(() -> new IllegalArgumentException("No player named " + name));
  }

  private static Block block(Player player, String[] words) {
    return player.getWorld().getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
  }

  /** Generates the chunks within 2 of this place, as Paper does before a player arrives. */
  private static void generateAround(Location location) {
    for (int dz = -2; dz <= 2; dz++)
      for (int dx = -2; dx <= 2; dx++) location.getWorld().getChunkAt((location.getBlockX() >> 4) + dx, (location.getBlockZ() >> 4) + dz);
  }
}
