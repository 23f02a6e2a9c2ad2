// Stand-in for Paper's World: flat terrain from a small generator, bedrock, three stone layers and a
// top block. A chunk exists once generated and then stays loaded.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import org.bukkit.block.Block;

public class World {
  public enum Environment { NORMAL, NETHER, THE_END }

  private final String name;
  private final Environment environment;
  private final int minHeight, maxHeight;
  private final Material top;
  private final Executor mainThread;
  private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();

  public World(String name, Environment environment, int minHeight, int maxHeight, Material top, Executor mainThread) {
    this.name = name; this.environment = environment; this.minHeight = minHeight; this.maxHeight = maxHeight; this.top = top; this.mainThread = mainThread;
  }

  public String getName() { return name; }
  public Environment getEnvironment() { return environment; }
  public int getMinHeight() { return minHeight; }
  public int getMaxHeight() { return maxHeight; }
  /**
   * Spawn is fixed at x 0.5, z 0.5, five blocks above the floor in this stub, unlike Bukkit, which
   * keeps a settable spawn per world.
   */
  public Location getSpawnLocation() { return new Location(this, 0.5, minHeight + 5, 0.5, 0); }
  /**
   * Chunks never unload here, so a chunk stays loaded once generated.
   */
  public boolean isChunkLoaded(int x, int z) { return chunks.containsKey(key(x, z)); }

  /** Generates the chunk when it does not exist yet. */
  public Chunk getChunkAt(int x, int z) { return chunks.computeIfAbsent(key(x, z), ignored -> generate(x, z)); }

  /** Completes on the main thread; without generate, a chunk that does not exist gives null. */
  public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
    CompletableFuture<Chunk> result = new CompletableFuture<>();
    mainThread.execute(() -> result.complete(generate ? getChunkAt(x, z) : chunks.get(key(x, z))));
    return result;
  }

  public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

  public Block getHighestBlockAt(int x, int z) {
    Chunk chunk = getChunkAt(x >> 4, z >> 4);
    int y = maxHeight - 1;
    while (y > minHeight && chunk.getType(x & 15, y, z & 15).isAir()) y--;
    return getBlockAt(x, y, z);
  }

  private Chunk generate(int x, int z) {
    ChunkSnapshot blocks = new ChunkSnapshot(minHeight, maxHeight);
    Material[] layers = {Material.BEDROCK, Material.STONE, Material.STONE, Material.STONE, top};
    for (int y = 0; y < layers.length; y++)
      for (int column = 0; column < 256; column++) blocks.setBlockType(column % 16, minHeight + y, column / 16, layers[y]);
    return new Chunk(this, x, z, blocks);
  }

  private static long key(int x, int z) { return (long) x << 32 | (z & 0xFFFFFFFFL); }
}
