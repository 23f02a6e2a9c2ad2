// Stand-in for Paper's ChunkSnapshot: the block types of one chunk, 16 x 16 columns from minY up.
package org.bukkit;

import java.util.Arrays;

/**
 * A class with a public constructor here; Bukkit's ChunkSnapshot is an interface.
 */
public class ChunkSnapshot {
  private final Material[] types;
  private final int minY;

  public ChunkSnapshot(int minY, int maxY) { this(new Material[(maxY - minY) * 256], minY); Arrays.fill(types, Material.AIR); }

  private ChunkSnapshot(Material[] types, int minY) { this.types = types; this.minY = minY; }

  public Material getBlockType(int x, int y, int z) { return types[index(x, y, z)]; }

  void setBlockType(int x, int y, int z, Material type) { types[index(x, y, z)] = type; }

  private int index(int x, int y, int z) { return ((y - minY) * 16 + z) * 16 + x; }

  ChunkSnapshot copy() { return new ChunkSnapshot(types.clone(), minY); }
}
