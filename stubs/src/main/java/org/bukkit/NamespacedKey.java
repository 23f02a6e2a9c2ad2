// Stand-in for Paper's NamespacedKey: the key of a block in the minecraft namespace, such as stone.
package org.bukkit;

public final class NamespacedKey {
  private final String key;

  /**
   * No namespace is kept here.
   */
  public NamespacedKey(String key) { this.key = key; }

  public String getKey() { return key; }
}
