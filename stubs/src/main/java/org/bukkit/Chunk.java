// Stand-in for Paper's Chunk: the live blocks of one generated chunk, which stays loaded.
package org.bukkit;

public class Chunk {
  private final World world;
  private final int x, z;
  private final ChunkSnapshot blocks;

  Chunk(World world, int x, int z, ChunkSnapshot blocks) { this.world = world; this.x = x; this.z = z; this.blocks = blocks; }

  public int getX() { return x; }
  public int getZ() { return z; }
  public boolean isLoaded() { return world.isChunkLoaded(x, z); }

  /**
   * Ignores all three flags here and copies only block types, with no heightmap or biomes.
   */
  public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTemp) { return blocks.copy(); }

  /** Block types by coordinates inside the chunk (x and z 0 to 15). */
  public Material getType(int x, int y, int z) { return blocks.getBlockType(x, y, z); }
  public void setType(int x, int y, int z, Material type) { blocks.setBlockType(x, y, z, type); }
}
