// Stand-in for Paper's FileConfiguration: a YAML file read with SnakeYAML, read by dotted paths.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {
  private final Map<?, ?> values;

  /**
   * Built from a parsed map here; Bukkit's FileConfiguration is abstract.
   */
  public FileConfiguration(Map<?, ?> values) { this.values = values == null ? Map.of() : values; }

  public String getString(String path, String def) {
    Object value = values;
    for (String part : path.split("\\.")) value = value instanceof Map<?, ?> section ? section.get(part) : null;
    return value == null ? def : value.toString();
  }
}
