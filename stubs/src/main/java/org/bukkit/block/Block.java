// Stand-in for Paper's Block: one block position in a world.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
  private final World world;
  private final int x, y, z;

  /**
   * Public constructor here; Bukkit's Block is an interface.
   */
  public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

  public World getWorld() { return world; }
  public int getY() { return y; }
  public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
  public Material getType() { return getChunk().getType(x & 15, y, z & 15); }
  public void setType(Material type) { getChunk().setType(x & 15, y, z & 15, type); }
}
