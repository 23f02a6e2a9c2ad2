// Stand-in for Paper's Material: the blocks that the stand-in worlds use.
package org.bukkit;

import java.util.Locale;

public enum Material {
  /**
   * Only these ten of Bukkit's materials exist here.
   */
  AIR, CAVE_AIR, VOID_AIR, BEDROCK, STONE, GRASS_BLOCK, NETHERRACK, END_STONE, COBBLESTONE, OAK_PLANKS;

  public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }

  public NamespacedKey getKey() { return new NamespacedKey(name().toLowerCase(Locale.ROOT)); }
}
