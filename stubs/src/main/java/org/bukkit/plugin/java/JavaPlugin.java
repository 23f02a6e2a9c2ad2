// Stand-in for Paper's JavaPlugin: a plug-in's data folder, config.yml, logger and enabled state.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin {
  private Server server;
  private String name;
  private File dataFolder;
  private final Logger logger = Logger.getAnonymousLogger();
  private FileConfiguration config;
  private volatile boolean enabled;

  /** Called by the stand-in server when it loads the plug-in; the logger prints [name] and the level before each line. */
  public final void init(Server server, String name, File dataFolder, PrintStream out) {
    this.server = server; this.name = name; this.dataFolder = dataFolder;
    logger.setUseParentHandlers(false);
    logger.addHandler(new Handler() {
      @Override public void publish(LogRecord record) { out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage()); }
      @Override public void flush() {}
      @Override public void close() {}
    });
  }

  public void onEnable() {}

  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

  public final Server getServer() { return server; }
  public final String getName() { return name; }
  public final Logger getLogger() { return logger; }
  /**
   * Null here until reloadConfig runs, unlike Bukkit, which loads the file on the first call.
   */
  public final FileConfiguration getConfig() { return config; }
  public final boolean isEnabled() { return enabled; }
  public final void setEnabled(boolean enabled) { this.enabled = enabled; }

  /** Copies config.yml out of the plug-in's jar when the data folder has none. */
  public void saveDefaultConfig() {
    File file = new File(dataFolder, "config.yml");
    if (file.exists()) return;
    try (InputStream resource = getClass().getClassLoader().getResourceAsStream("config.yml")) {
      dataFolder.mkdirs();
      Files.copy(resource, file.toPath());
    } catch (IOException error) { throw new UncheckedIOException(error); }
  }

  public void reloadConfig() {
    File file = new File(dataFolder, "config.yml");
    if (!file.exists()) { config = new FileConfiguration(null); return; }
    // No defaults from the jar's config.yml are attached here, so a missing key gives the caller's
    // default, unlike Bukkit.
    try (Reader reader = Files.newBufferedReader(file.toPath())) { config = new FileConfiguration(new Yaml().load(reader)); }
    catch (IOException error) { throw new UncheckedIOException(error); }
  }
}
