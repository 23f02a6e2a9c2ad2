/*
 * Mirrors this server's terrain and opted-in player positions to a remote map service over HTTP,
 * authenticated with a bearer token from config.yml. Three timers drive it: an asynchronous
 * settings fetch loads the server-wide marker flag and the list of remote maps; a main-thread
 * block sync uploads chunk surfaces that block events or nearby players flagged; and a player sync
 * posts positions grouped by remote map. Each Bukkit world is linked to at most one remote map
 * through mappedWorld, and every upload path skips unmapped worlds. An operator-started area scan
 * takes over the block-sync timer until its queue is done, reading one chunk at a time and adding
 * a full block volume to each record. The blockUploadInFlight flag allows only one block upload at
 * a time across both paths.
 */
package site.valmedor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class ValmeDorSyncPlugin extends JavaPlugin implements Listener {
  /**
   * serializeNulls makes Gson write null object members, such as viewerVersion, rather than
   * dropping them from the payload.
   */
  private final Gson gson = new GsonBuilder().serializeNulls().create();
  private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
  /**
   * Concurrent because failed-upload callbacks re-add keys from the HTTP client's completion
   * thread while event handlers and the sync timer use it on the main thread.
   */
  private final Set<ChunkKey> dirtyChunks = ConcurrentHashMap.newKeySet();
  /**
   * Players who opted in with /minemapshare on; the set is cleared whenever the server-wide marker
   * flag changes, so each player must opt in again.
   */
  private final Set<UUID> sharingPlayers = ConcurrentHashMap.newKeySet();
  /**
   * Epoch milliseconds until which a sharing player is reported as mining; block damage and breaks
   * extend it, and each player sync prunes it.
   */
  private final Map<UUID, Long> miningUntil = new HashMap<>();
  /**
   * Remote map ids that received a non-empty player list in the last player sync, so one empty
   * list can follow when they empty out.
   */
  private final Set<String> worldsWithPlayers = new HashSet<>();
  /**
   * Replaced as a whole by each successful settings fetch and keyed by remote map id; readers see
   * either the old map or the new one.
   */
  private volatile Map<String, AgentWorld> remoteWorlds = new ConcurrentHashMap<>();
  // Access-ordered so the least recently used fingerprints are trimmed first.
  private final Map<String, String> surfaceHashes = new LinkedHashMap<>(256, 0.75F, true);
  /**
   * Server-wide marker switch, read from the settings response or set by a confirmed console
   * update.
   */
  private volatile boolean playerVisibilityEnabled;
  private volatile String serverToken = "";
  private volatile String baseUrl = "https://map-service.example";
  private volatile String settingsStatus = "Waiting for a settings response.";
  private volatile String uploadStatus = "No terrain upload yet.";
  private static final int SURFACE_HASH_CACHE_LIMIT = 20_000;
  /**
   * Rotation counter for choosing which remote map uploads in a block sync; floorMod keeps the
   * index in range even after the counter overflows.
   */
  private int nextWorldBatch;
  /**
   * Non-null while an area scan runs, and then the block-sync timer advances it instead of doing
   * the normal sync. Only the main thread touches it.
   */
  private AreaScan areaScan;
  /**
   * Set just before a block upload is posted and cleared in its callback; while true, the
   * block-sync timer does nothing.
   */
  private volatile boolean blockUploadInFlight;

  /**
   * Progress of one area scan: a queue of chunks to read, the current batch of up to 8 records,
   * and counters for the status message. reading stays true while a chunk load or encode is
   * outstanding, so only one chunk is read at a time.
   */
  private static final class AreaScan {
    final World world;
    final AgentWorld target;
    final ArrayDeque<ChunkKey> pending = new ArrayDeque<>();
    JsonArray batch = new JsonArray();
    int missing;
    int uploaded;
    int failures;
    boolean reading;
    AreaScan(World world, AgentWorld target) { this.world = world; this.target = target; }
  }

  @Override
  public void onEnable() {
    // Settings load before the timers are registered, so their first runs already see the token
    // and base URL.
    saveDefaultConfig();
    reloadSettings();
    getServer().getPluginManager().registerEvents(this, this);
    // At the nominal 20 ticks per second, settings refresh every 30 seconds, block sync every 15
    // seconds and player sync every 4 seconds.
    getServer().getScheduler().runTaskTimerAsynchronously(this, this::refreshAgentSettings, 20L, 600L);
    getServer().getScheduler().runTaskTimer(this, this::syncLoadedBlocks, 240L, 300L);
    getServer().getScheduler().runTaskTimer(this, this::syncConsentedPlayers, 60L, 80L);
  }

  private void reloadSettings() {
    reloadConfig();
    serverToken = getConfig().getString("server-token", "").trim();
    // Trailing slashes are stripped because each endpoint path starts with its own slash, so a
    // base URL ending in "//" would otherwise produce doubled slashes.
    baseUrl = getConfig().getString("base-url", "https://map-service.example").replaceAll("/+$", "");
    if (!baseUrl.startsWith("https://") && !baseUrl.startsWith("http://localhost")) {
      getLogger().warning("The ValmeDor base URL must use HTTPS. Sync is disabled until it is corrected.");
      // A blank token stops every timer and upload, because each of them checks serverToken first.
      serverToken = "";
    }
    if (serverToken.isBlank()) getLogger().warning("Paste a server token from Map workshop > Connect a Paper server into config.yml to enable sync.");
  }

  private URI endpoint(String path) { return URI.create(baseUrl + path); }

  /**
   * Synchronized with configureMarkers, so a settings fetch and a console marker update cannot
   * interleave their writes to playerVisibilityEnabled. A non-200 reply keeps the previous maps
   * and flag. Any missing field or malformed body throws and is caught, leaving the state
   * unchanged.
   */
  private synchronized void refreshAgentSettings() {
    String token = serverToken;
    if (token.isBlank()) return;
    try {
      HttpRequest request = HttpRequest.newBuilder(endpoint("/api/server-agent/settings")).timeout(Duration.ofSeconds(12)).header("Authorization", "Bearer " + token).GET().build();
      HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() != 200) { settingsStatus = "Settings failed (HTTP " + response.statusCode() + ")."; return; }
      JsonObject data = gson.fromJson(response.body(), JsonObject.class).getAsJsonObject("data");
      boolean nextPlayerVisibility = data.get("playerVisibilityEnabled").getAsBoolean();
      if (nextPlayerVisibility != playerVisibilityEnabled) sharingPlayers.clear();
      playerVisibilityEnabled = nextPlayerVisibility;
      Map<String, AgentWorld> next = new HashMap<>();
      for (JsonElement item : data.getAsJsonArray("worlds")) {
        JsonObject world = item.getAsJsonObject();
        // The colon in a remote dimension becomes an underscore so it compares equal to
        // dimension(), e.g. "minecraft:the_end" becomes "minecraft_the_end". scannedChunks
        // defaults to 0 when it is absent.
        AgentWorld value = new AgentWorld(world.get("id").getAsString(), world.get("name").getAsString(), world.get("dimension").getAsString().replace(':', '_'), world.has("scannedChunks") ? world.get("scannedChunks").getAsInt() : 0);
        next.put(value.id(), value);
      }
      remoteWorlds = next;
      settingsStatus = "Connected to ValmeDor.";
    } catch (Exception ignored) { settingsStatus = "Unable to fetch settings. Check the ValmeDor URL and outbound HTTPS."; }
  }

  // A configured mapping wins; otherwise the world maps only when exactly one remote map has its dimension.
  private AgentWorld mappedWorld(World world) {
    // The override is looked up by the Bukkit world name. If it names a remote map of another
    // dimension, the result is null rather than a fallback to matching by dimension.
    String override = getConfig().getString("world-mapping." + world.getName(), "").trim();
    String dimension = dimension(world);
    if (!override.isEmpty()) {
      AgentWorld mapped = remoteWorlds.get(override);
      return mapped != null && mapped.dimension().equals(dimension) ? mapped : null;
    }
    // For example, with two remote overworld maps and no override, matches has two entries and the
    // world stays unmapped.
    List<AgentWorld> matches = remoteWorlds.values().stream().filter(item -> item.dimension().equals(dimension)).sorted(Comparator.comparing(AgentWorld::id)).toList();
    return matches.size() == 1 ? matches.getFirst() : null;
  }

  /**
   * Any other environment yields an empty string, which matches no remote map unless the service
   * sends an empty dimension.
   */
  private String dimension(World world) {
    return switch (world.getEnvironment()) {
      case NORMAL -> "minecraft_overworld";
      case NETHER -> "minecraft_the_nether";
      case THE_END -> "minecraft_the_end";
      default -> "";
    };
  }

  /**
   * Runs on the main thread. It takes up to 16 dirty chunks, then adds loaded chunks in the 3×3
   * area around each player in a mapped world until there are 32 candidates. It fingerprints each
   * candidate's surface, drops the ones unchanged since the last successful upload, and uploads
   * the rest for a single remote map.
   */
  private void syncLoadedBlocks() {
    if (serverToken.isBlank() || remoteWorlds.isEmpty() || blockUploadInFlight) return;
    if (areaScan != null) { scanAreaBatch(areaScan, 8); return; }

    Set<ChunkKey> candidates = new HashSet<>();
    for (ChunkKey key : dirtyChunks) {
      if (candidates.size() >= 16) break;
      candidates.add(key);
    }
    for (Player player : getServer().getOnlinePlayers()) {
      World world = player.getWorld();
      if (mappedWorld(world) == null) continue;
      int cx = player.getLocation().getBlockX() >> 4, cz = player.getLocation().getBlockZ() >> 4;
      for (int dz = -1; dz <= 1 && candidates.size() < 32; dz++)
        for (int dx = -1; dx <= 1 && candidates.size() < 32; dx++)
          if (world.isChunkLoaded(cx + dx, cz + dz)) candidates.add(new ChunkKey(world.getName(), cx + dx, cz + dz));
    }

    Map<String, JsonArray> batches = new LinkedHashMap<>();
    Map<String, List<ChunkKey>> batchKeys = new HashMap<>();
    Map<String, Map<String, String>> batchHashes = new HashMap<>();
    for (ChunkKey key : candidates) {
      World world = getServer().getWorld(key.worldName());
      // Unloaded chunks and chunks of worlds that are gone or unmapped are dropped without being
      // re-queued; a later event or player visit marks them again.
      if (world == null || !world.isChunkLoaded(key.x(), key.z())) { dirtyChunks.remove(key); continue; }
      AgentWorld mapped = mappedWorld(world);
      if (mapped == null) { dirtyChunks.remove(key); continue; }
      JsonObject record = capture(world, mapped, key.x(), key.z());
      // Only the columns are hashed, so the scannedAt timestamp and the other fields cannot make
      // an unchanged surface look new.
      String fingerprint = hash(gson.toJson(record.get("columns")));
      // Keyed by remote map id in the same "id:x:z" form that onPlayerCrossChunk checks.
      String cacheKey = mapped.id() + ":" + key.x() + ":" + key.z();
      // Removed before the fingerprint check, so an unchanged chunk also leaves the dirty set.
      dirtyChunks.remove(key);
      // Skip chunks whose surface has not changed since the last successful upload.
      if (fingerprint.equals(surfaceHashes.get(cacheKey))) continue;
      batches.computeIfAbsent(mapped.id(), ignored -> new JsonArray()).add(record);
      batchKeys.computeIfAbsent(mapped.id(), ignored -> new ArrayList<>()).add(key);
      batchHashes.computeIfAbsent(mapped.id(), ignored -> new LinkedHashMap<>()).put(cacheKey, fingerprint);
    }
    if (batches.isEmpty()) return;

    // Upload one world per tick in rotation; the others go back to the dirty set.
    List<Map.Entry<String, JsonArray>> worlds = new ArrayList<>(batches.entrySet());
    // For example, with three maps in this run and a counter of 4, index 1 uploads and the chunks
    // of the other two go back to dirtyChunks for later runs.
    int selected = Math.floorMod(nextWorldBatch++, worlds.size());
    for (int index = 0; index < worlds.size(); index++) {
      Map.Entry<String, JsonArray> entry = worlds.get(index);
      if (index != selected) dirtyChunks.addAll(batchKeys.get(entry.getKey()));
      else sendBlockBatch(entry.getKey(), entry.getValue(), batchKeys.get(entry.getKey()), batchHashes.get(entry.getKey()));
    }
  }

  /**
   * Reads at most remaining chunks (8 per timer run), one at a time: each completed read calls
   * continueAreaScan, which re-enters here on the next tick with the budget lowered by one. The
   * batch is flushed when the budget reaches 0, the queue empties or 8 records are collected.
   */
  private void scanAreaBatch(AreaScan scan, int remaining) {
    if (scan.reading || areaScan != scan) return;
    if (remaining == 0 || scan.pending.isEmpty() || scan.batch.size() == 8) {
      // An empty batch with an empty queue means the scan is finished. An empty batch with budget
      // left over only happens once the queue is empty, so otherwise this just waits for the next
      // timer run.
      if (scan.batch.isEmpty()) {
        if (scan.pending.isEmpty()) { areaScan = null; uploadStatus = "Area scan finished. " + scan.uploaded + " chunks sent, " + scan.missing + " unavailable."; getLogger().info(uploadStatus + " The workshop shows how many were saved."); }
        return;
      }
      JsonObject payload = new JsonObject();
      payload.addProperty("worldId", scan.target.id());
      payload.add("records", scan.batch);
      blockUploadInFlight = true;
      // The callback is moved onto the main thread because scan state and areaScan are only
      // touched there.
      postGzip("/api/server-agent/blocks", payload, status -> getServer().getScheduler().runTask(this, () -> {
        blockUploadInFlight = false;
        uploadStatus = "Area scan last upload HTTP " + status + ".";
        if (areaScan != scan) return;
        // On success the batch is emptied and the failure count resets. On failure, including
        // status 0 for an unreachable service, the batch is kept and resent with later records;
        // three failures in a row, or any 4xx other than 429, stop the scan.
        if (status >= 200 && status < 300) { scan.uploaded += scan.batch.size(); scan.batch = new JsonArray(); scan.failures = 0; }
        else if (++scan.failures >= 3 || status >= 400 && status < 500 && status != 429) { getLogger().warning(uploadStatus + " Area scan stopped. Run minemapsync for status."); areaScan = null; }
      }));
      return;
    }
    ChunkKey key = scan.pending.removeFirst();
    scan.reading = true;
    // The false argument means ungenerated chunks are not created; they complete without a loaded
    // chunk and are counted as unavailable.
    scan.world.getChunkAtAsync(key.x(), key.z(), false).whenComplete((chunk, error) -> {
      // Results that arrive after the plugin is disabled or after the scan was cancelled or
      // replaced are ignored.
      if (!isEnabled() || areaScan != scan) return;
      if (error != null || chunk == null || !chunk.isLoaded()) { scan.missing++; continueAreaScan(scan, remaining); return; }
      JsonObject record = capture(scan.world, scan.target, key.x(), key.z());
      // A snapshot without heightmap, biome or temperature data lets the volume be encoded off the
      // main thread without reading the live chunk.
      ChunkSnapshot snapshot = chunk.getChunkSnapshot(false, false, false);
      getServer().getScheduler().runTaskAsynchronously(this, () -> {
        // If encoding fails, the record is still added, only without its "prismarine" volume.
        try { record.add("prismarine", captureVolume(snapshot, record.get("minY").getAsInt(), record.get("maxY").getAsInt())); }
        catch (Exception failure) { getLogger().warning("Could not encode a block volume for chunk " + key.x() + ", " + key.z()); }
        getServer().getScheduler().runTask(this, () -> { if (areaScan != scan) return; scan.batch.add(record); continueAreaScan(scan, remaining); });
      });
    });
  }

  /**
   * Clears reading on the next tick before going on. Every read outcome must pass through here, or
   * the scan would stay blocked on reading forever.
   */
  private void continueAreaScan(AreaScan scan, int remaining) { getServer().getScheduler().runTask(this, () -> { scan.reading = false; scanAreaBatch(scan, remaining - 1); }); }

  // Encodes every block as a two-byte little-endian palette index, ordered y, z, x.
  private JsonObject captureVolume(ChunkSnapshot snapshot, int minY, int maxY) throws IOException {
    // For example, minY -64 and maxY 319 give a height of 384 and a buffer of 384 × 256 × 2 =
    // 196,608 bytes. The byte offset of a block is 2 × (((y − minY) × 16 + z) × 16 + x).
    int height = maxY - minY + 1;
    JsonArray palette = new JsonArray();
    palette.add("air");
    Map<Material, Integer> paletteIndexes = new EnumMap<>(Material.class);
    byte[] blocks = new byte[height * 16 * 16 * 2];
    int index = 0;
    for (int y = minY; y <= maxY; y++)
      for (int z = 0; z < 16; z++)
        for (int x = 0; x < 16; x++) {
          Material type = snapshot.getBlockType(x, y, z);
          // Every air variant shares index 0. Other materials get indexes in the order they are
          // first met, and each index matches its position in the palette.
          int id = type.isAir() ? 0 : paletteIndexes.computeIfAbsent(type, material -> {
            int next = palette.size();
            palette.add(material.getKey().getKey());
            return next;
          });
          // Low byte first: index 300 is written as bytes 44 and 1.
          blocks[index++] = (byte) id;
          blocks[index++] = (byte) (id >>> 8);
        }
    JsonObject data = new JsonObject();
    data.add("palette", palette);
    data.addProperty("blocks", Base64.getEncoder().encodeToString(blocks));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The palette JSON, which already holds the base64 block bytes, is gzipped here and then
    // base64-encoded again as chunkData.
    try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) { gzip.write(gson.toJson(data).getBytes(StandardCharsets.UTF_8)); }
    JsonObject volume = new JsonObject();
    volume.addProperty("schemaVersion", 1);
    volume.addProperty("encoding", "named-blocks+gzip+base64-v1");
    volume.addProperty("minecraftVersion", getServer().getMinecraftVersion());
    volume.add("viewerVersion", JsonNull.INSTANCE);
    volume.addProperty("minY", minY);
    volume.addProperty("worldHeight", height);
    volume.addProperty("chunkData", Base64.getEncoder().encodeToString(bytes.toByteArray()));
    return volume;
  }

  /**
   * Builds one upload record for a chunk: its bounds, a UTC ISO-8601 timestamp, and 256 surface
   * columns holding the highest block's name and y, or null for a column with nothing but air.
   */
  private JsonObject capture(World world, AgentWorld target, int chunkX, int chunkZ) {
    JsonObject record = new JsonObject();
    record.addProperty("dimension", target.dimension());
    record.addProperty("chunkX", chunkX);
    record.addProperty("chunkZ", chunkZ);
    record.addProperty("minY", world.getMinHeight());
    // The world's max height is exclusive, so the top usable y is one below it.
    record.addProperty("maxY", world.getMaxHeight() - 1);
    record.addProperty("scannedAt", Instant.now().toString());
    JsonArray columns = new JsonArray(256);
    for (int index = 0; index < 256; index++) {
      // Column index = localX + 16 × localZ; for example, index 37 is local x 5, z 2.
      Block block = world.getHighestBlockAt((chunkX << 4) + index % 16, (chunkZ << 4) + index / 16);
      if (block.getType().isAir()) { columns.add(JsonNull.INSTANCE); continue; }
      JsonObject column = new JsonObject();
      column.addProperty("name", block.getType().getKey().getKey());
      column.addProperty("y", block.getY());
      columns.add(column);
    }
    record.add("columns", columns);
    return record;
  }

  /**
   * The callback runs on the HTTP completion thread. On a 2xx status the fingerprints are copied
   * into surfaceHashes on the main thread, because that LinkedHashMap is not synchronized. On any
   * other status, including 0, the source keys go back to dirtyChunks to be retried.
   */
  private void sendBlockBatch(String worldId, JsonArray records, List<ChunkKey> source, Map<String, String> fingerprints) {
    JsonObject payload = new JsonObject();
    payload.addProperty("worldId", worldId);
    payload.add("records", records);
    blockUploadInFlight = true;
    postGzip("/api/server-agent/blocks", payload, status -> {
      blockUploadInFlight = false;
      uploadStatus = status == 0 ? "Terrain upload could not reach ValmeDor." : "Last terrain upload HTTP " + status + ".";
      // Scheduling a task fails with a RuntimeException once the plugin is disabled; that failure
      // is caught so the callback can end quietly.
      if (status >= 200 && status < 300) { if (!isEnabled()) return; try { getServer().getScheduler().runTask(this, () -> { for (var entry : fingerprints.entrySet()) surfaceHashes.put(entry.getKey(), entry.getValue()); trimSurfaceHashCache(); }); } catch (RuntimeException ignored) { return; } }
      else dirtyChunks.addAll(source);
    });
  }

  /**
   * Once the cache passes 20,000 entries, the least recently accessed fingerprints are removed
   * until 15,000 remain, so trimming runs in bursts rather than on every insert.
   */
  private void trimSurfaceHashCache() {
    if (surfaceHashes.size() <= SURFACE_HASH_CACHE_LIMIT) return;
    Iterator<String> keys = surfaceHashes.keySet().iterator();
    while (surfaceHashes.size() > SURFACE_HASH_CACHE_LIMIT * 3 / 4 && keys.hasNext()) { keys.next(); keys.remove(); }
  }

  /**
   * Runs on the main thread and posts each remote map's sharing players, with at most 64 per map.
   * When the marker flag is off or no token is set, it clears its tracking and posts nothing.
   */
  private void syncConsentedPlayers() {
    if (!playerVisibilityEnabled || serverToken.isBlank()) { worldsWithPlayers.clear(); miningUntil.clear(); return; }
    long now = System.currentTimeMillis();
    // Drops mining marks that have expired or that belong to players who no longer share.
    miningUntil.entrySet().removeIf(entry -> entry.getValue() <= now || !sharingPlayers.contains(entry.getKey()));
    Map<String, JsonArray> byWorld = new HashMap<>();
    for (UUID id : Set.copyOf(sharingPlayers)) {
      Player player = getServer().getPlayer(id);
      // Offline sharers are removed here as well, so the set only keeps online players.
      if (player == null) { sharingPlayers.remove(id); continue; }
      AgentWorld world = mappedWorld(player.getWorld());
      if (world == null) continue;
      JsonArray positions = byWorld.computeIfAbsent(world.id(), ignored -> new JsonArray());
      if (positions.size() >= 64) continue;
      Location location = player.getLocation();
      JsonObject position = new JsonObject();
      position.addProperty("uuid", id.toString());
      position.addProperty("name", player.getName());
      position.addProperty("x", location.getX());
      position.addProperty("y", location.getY());
      position.addProperty("z", location.getZ());
      position.addProperty("yaw", location.getYaw());
      position.addProperty("capturedAt", Instant.ofEpochMilli(now).toString());
      position.addProperty("mining", miningUntil.containsKey(id));
      URL skin = player.getPlayerProfile().getTextures().getSkin();
      // A skin is only sent as its texture hash, and only when the URL's host and path pass these
      // checks; otherwise the position goes without a skin.
      if (skin != null && "textures.minecraft.net".equals(skin.getHost()) && skin.getPath().matches("/texture/[a-f0-9]{32,64}"))
        position.addProperty("skin", skin.getPath().substring("/texture/".length()));
      positions.add(position);
    }
    // Worlds that had players last time get one empty update so their markers clear.
    for (AgentWorld world : remoteWorlds.values()) {
      JsonArray positions = byWorld.get(world.id());
      // For example, a map that had players in the last run but has none now gets one empty list
      // (remove returns true), and from the next run on it is skipped.
      if (positions == null && !worldsWithPlayers.remove(world.id())) continue;
      if (positions != null) worldsWithPlayers.add(world.id());
      JsonObject payload = new JsonObject();
      payload.addProperty("worldId", world.id());
      payload.addProperty("dimension", world.dimension());
      payload.add("players", positions == null ? new JsonArray() : positions);
      postJson("/api/server-agent/players", payload, ignored -> {});
    }
  }

  /**
   * MONITOR with ignoreCancelled runs after other plugins have decided and skips cancelled events,
   * so only actual block damage counts as mining for 4.5 seconds.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onPlayerDamageBlock(BlockDamageEvent event) {
    UUID id = event.getPlayer().getUniqueId();
    if (playerVisibilityEnabled && sharingPlayers.contains(id)) miningUntil.put(id, System.currentTimeMillis() + 4_500L);
  }

  /**
   * The token is read on the calling thread, so the request uses the token that was current when
   * it was scheduled. Compression and sending happen off the main thread. done receives the HTTP
   * status, or 0 if building or sending failed, and it may run on the HTTP client's thread.
   */
  private void postGzip(String path, JsonObject payload, IntConsumer done) {
    String token = serverToken;
    getServer().getScheduler().runTaskAsynchronously(this, () -> {
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) { gzip.write(gson.toJson(payload).getBytes(StandardCharsets.UTF_8)); }
        HttpRequest request = HttpRequest.newBuilder(endpoint(path)).timeout(Duration.ofSeconds(25)).header("Authorization", "Bearer " + token).header("Content-Type", "application/gzip").POST(HttpRequest.BodyPublishers.ofByteArray(bytes.toByteArray())).build();
        http.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> done.accept(error == null ? response.statusCode() : 0));
      } catch (Exception ignored) { done.accept(0); }
    });
  }

  /**
   * Same contract as postGzip, with a plain JSON body and a shorter timeout; the player sync
   * ignores the status.
   */
  private void postJson(String path, JsonObject payload, IntConsumer done) {
    String token = serverToken;
    getServer().getScheduler().runTaskAsynchronously(this, () -> {
      try {
        HttpRequest request = HttpRequest.newBuilder(endpoint(path)).timeout(Duration.ofSeconds(12)).header("Authorization", "Bearer " + token).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(gson.toJson(payload), StandardCharsets.UTF_8)).build();
        http.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> done.accept(error == null ? response.statusCode() : 0));
      } catch (Exception ignored) { done.accept(0); }
    });
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onBlockPlace(BlockPlaceEvent event) { markDirty(event.getBlock().getWorld(), event.getBlock().getChunk()); }
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onBlockBreak(BlockBreakEvent event) {
    markDirty(event.getBlock().getWorld(), event.getBlock().getChunk());
    UUID id = event.getPlayer().getUniqueId();
    if (playerVisibilityEnabled && sharingPlayers.contains(id)) miningUntil.put(id, System.currentTimeMillis() + 4_500L);
  }
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onBlockBurn(BlockBurnEvent event) { markDirty(event.getBlock().getWorld(), event.getBlock().getChunk()); }
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onBlockFade(BlockFadeEvent event) { markDirty(event.getBlock().getWorld(), event.getBlock().getChunk()); }
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onBlockGrow(BlockGrowEvent event) { markDirty(event.getBlock().getWorld(), event.getBlock().getChunk()); }
  /**
   * Flowing liquid changes both the source block and the target block, so both chunks are marked.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onBlockFlow(BlockFromToEvent event) { markDirty(event.getBlock().getWorld(), event.getBlock().getChunk()); markDirty(event.getToBlock().getWorld(), event.getToBlock().getChunk()); }
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onBlockExplosion(BlockExplodeEvent event) { for (Block block : event.blockList()) markDirty(block.getWorld(), block.getChunk()); }
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onEntityExplosion(EntityExplodeEvent event) { for (Block block : event.blockList()) markDirty(block.getWorld(), block.getChunk()); }
  /**
   * Marks the piston's chunk and the chunk of each block it moves.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onPistonExtend(BlockPistonExtendEvent event) { markDirty(event.getBlock().getWorld(), event.getBlock().getChunk()); for (Block block : event.getBlocks()) markDirty(block.getWorld(), block.getChunk()); }
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onPistonRetract(BlockPistonRetractEvent event) { markDirty(event.getBlock().getWorld(), event.getBlock().getChunk()); for (Block block : event.getBlocks()) markDirty(block.getWorld(), block.getChunk()); }
  /**
   * Only chunks of mapped worlds are queued, so dirtyChunks never grows because of unmapped
   * worlds.
   */
  private void markDirty(World world, Chunk chunk) { if (mappedWorld(world) != null) dirtyChunks.add(new ChunkKey(world.getName(), chunk.getX(), chunk.getZ())); }
  /**
   * Acts only when a player enters a new chunk or world. It queues that chunk only if it is loaded
   * and has never been uploaded (no cached fingerprint), and only while fewer than 256 chunks are
   * dirty.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onPlayerCrossChunk(PlayerMoveEvent event) { Location from = event.getFrom(), to = event.getTo(); if (to == null || from.getWorld() == to.getWorld() && from.getBlockX() >> 4 == to.getBlockX() >> 4 && from.getBlockZ() >> 4 == to.getBlockZ() >> 4) return; World world = to.getWorld(); AgentWorld target = mappedWorld(world); if (target == null || dirtyChunks.size() >= 256) return; int x = to.getBlockX() >> 4, z = to.getBlockZ() >> 4; if (world.isChunkLoaded(x, z) && !surfaceHashes.containsKey(target.id() + ":" + x + ":" + z)) dirtyChunks.add(new ChunkKey(world.getName(), x, z)); }
  /**
   * Posts right away so the leaving player's marker clears without waiting for the next timer run.
   */
  @EventHandler public void onPlayerQuit(PlayerQuitEvent event) { sharingPlayers.remove(event.getPlayer().getUniqueId()); syncConsentedPlayers(); }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // With arguments, minemapsync handles area scans; without arguments, it reports connection
    // status, world mappings, the last upload and any active scan.
    if (command.getName().equalsIgnoreCase("minemapsync")) {
      if (args.length > 0) return areaScanCommand(sender, args);
      sender.sendMessage(serverToken.isBlank() ? "Set server-token in plugins/ValmeDor/config.yml first." : settingsStatus);
      boolean mapped = false;
      for (World world : getServer().getWorlds()) {
        AgentWorld target = mappedWorld(world);
        if (target == null) continue;
        mapped = true;
        sender.sendMessage(world.getName() + " → " + target.name() + ": " + target.scannedChunks() + " chunks saved.");
      }
      if (remoteWorlds.isEmpty()) sender.sendMessage("No maps received from ValmeDor.");
      else if (!mapped) sender.sendMessage("No loaded worlds match your ValmeDor maps. Check world-mapping in config.yml.");
      sender.sendMessage(uploadStatus);
      if (areaScan != null) sender.sendMessage("Area scan active. " + areaScan.uploaded + " sent, " + areaScan.pending.size() + " to check.");
      return true;
    }
    if (!command.getName().equalsIgnoreCase("minemapshare")) return false;
    // Console senders switch markers for the whole server. The HTTP call runs off the main thread,
    // and the reply is sent on the main thread afterwards.
    if (sender instanceof ConsoleCommandSender || sender instanceof RemoteConsoleCommandSender) {
      if (args.length != 1 || !args[0].equalsIgnoreCase("on") && !args[0].equalsIgnoreCase("off")) {
        sender.sendMessage("Use minemapshare on or minemapshare off to control server-wide player markers.");
        return true;
      }
      if (serverToken.isBlank()) {
        sender.sendMessage("Connect the Paper plugin with a server-token in plugins/ValmeDor/config.yml first.");
        return true;
      }
      // Only one console marker request may run at a time; the flag is released on the main thread
      // after the reply is ready.
      if (!consoleRequest.compareAndSet(false, true)) {
        sender.sendMessage("A ValmeDor sharing request is already in progress.");
        return true;
      }
      boolean enabled = args[0].equalsIgnoreCase("on");
      getServer().getScheduler().runTaskAsynchronously(this, () -> {
        String message = configureMarkers(enabled);
        getServer().getScheduler().runTask(this, () -> {
          consoleRequest.set(false);
          sender.sendMessage(message);
        });
      });
      return true;
    }
    if (!(sender instanceof Player player)) {
      sender.sendMessage("Use the server console or run the command as a player.");
      return true;
    }
    if (args.length != 1 || !args[0].equalsIgnoreCase("on") && !args[0].equalsIgnoreCase("off")) {
      player.sendMessage("Use /minemapshare on to share your live position, or /minemapshare off to stop.");
      return true;
    }
    // Opting out works even while markers are disabled or the world is unmapped. The immediate
    // sync clears the player's marker.
    if (args[0].equalsIgnoreCase("off")) { sharingPlayers.remove(player.getUniqueId()); syncConsentedPlayers(); player.sendMessage("ValmeDor player sharing is off."); return true; }
    if (!playerVisibilityEnabled) { player.sendMessage("This server has disabled ValmeDor player markers."); return true; }
    if (mappedWorld(player.getWorld()) == null) { player.sendMessage("This world is not connected to a ValmeDor map."); return true; }
    sharingPlayers.add(player.getUniqueId()); player.sendMessage("Your ValmeDor position is shared while you are online. Run /minemapshare off to stop."); return true;
  }

  /**
   * Accepts "cancel", "scan <world>" around the world spawn, or "scan <world> <x> <z> <radius>"
   * with block coordinates and a radius in chunks. Returning false makes the server show the
   * command's usage.
   */
  private boolean areaScanCommand(CommandSender sender, String[] args) {
    if (args.length == 1 && args[0].equalsIgnoreCase("cancel")) { areaScan = null; sender.sendMessage("Area scan stopped."); return true; }
    if ((args.length != 2 && args.length != 5) || !args[0].equalsIgnoreCase("scan")) return false;
    World world = getServer().getWorld(args[1]);
    AgentWorld target = world == null ? null : mappedWorld(world);
    if (target == null || areaScan != null) { sender.sendMessage(target == null ? "Choose a loaded world connected to ValmeDor." : "An area scan is already running."); return true; }
    int x, z, radius = 7;
    if (args.length == 5) {
      try { x = Integer.parseInt(args[2]); z = Integer.parseInt(args[3]); radius = Integer.parseInt(args[4]); }
      catch (NumberFormatException error) { return false; }
    } else { x = world.getSpawnLocation().getBlockX(); z = world.getSpawnLocation().getBlockZ(); }
    // The casts to long keep Math.abs from overflowing on Integer.MIN_VALUE. A radius of 7 queues
    // (2 × 7 + 1)² = 225 chunks.
    if (Math.abs((long) x) > 29_999_800 || Math.abs((long) z) > 29_999_800 || radius < 0 || radius > 7) return false;
    // Queue chunks ring by ring, nearest to the centre first.
    AreaScan scan = new AreaScan(world, target);
    // Only cells whose Chebyshev distance equals ring are queued, so ring 0 adds one chunk and
    // ring 1 adds the 8 around it.
    for (int ring = 0; ring <= radius; ring++)
      for (int dz = -ring; dz <= ring; dz++)
        for (int dx = -ring; dx <= ring; dx++)
          if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) scan.pending.add(new ChunkKey(world.getName(), (x >> 4) + dx, (z >> 4) + dz));
    areaScan = scan;
    sender.sendMessage("Queued " + scan.pending.size() + " chunk positions around " + x + ", " + z + " in " + world.getName() + ".");
    return true;
  }

  /**
   * Guards against overlapping console marker requests; see the compareAndSet in onCommand.
   */
  private final AtomicBoolean consoleRequest = new AtomicBoolean();

  /**
   * The local flag changes only after the service confirms with HTTP 200. Sharing players are
   * cleared when markers are turned off or turned on from off, so everyone must opt in again.
   */
  private synchronized String configureMarkers(boolean enabled) {
    try {
      HttpRequest request = HttpRequest.newBuilder(endpoint("/api/server-agent/settings")).timeout(Duration.ofSeconds(12)).header("Authorization", "Bearer " + serverToken).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"enabled\":" + enabled + "}")).build();
      int status = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
      if (status != 200) return "ValmeDor rejected the settings update (HTTP " + status + "). Check the server token and base URL.";
      if (!enabled || !playerVisibilityEnabled) sharingPlayers.clear();
      playerVisibilityEnabled = enabled;
      return enabled ? "Server markers enabled. Players can now opt in with /minemapshare on in game." : "Server markers disabled.";
    } catch (InterruptedException error) { Thread.currentThread().interrupt(); return "ValmeDor settings request interrupted."; }
    catch (Exception error) { return "Could not confirm the sharing setting. Check the base URL and server connection."; }
  }
  /**
   * Returns a 64-character lowercase hex SHA-256. If the digest throws, the input itself is
   * returned and still works as a fingerprint for the equality check.
   */
  private static String hash(String value) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(digest);
    } catch (Exception ignored) { return value; }
  }
  /**
   * Identifies a chunk by Bukkit world name and chunk coordinates; record equality makes
   * duplicates collapse in the sets.
   */
  private record ChunkKey(String worldName, int x, int z) {}
  /**
   * A remote map as read from the settings response, with its dimension already in underscore
   * form.
   */
  private record AgentWorld(String id, String name, String dimension, int scannedChunks) {}
}
