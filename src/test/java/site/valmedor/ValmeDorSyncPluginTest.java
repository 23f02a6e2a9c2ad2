/*
 * Loads the compiled plug-in from target/classes into a StandInServer that prints everything to
 * one captured buffer, points it at a local MapService through a written config.yml, and checks
 * results through console lines and what the service stored. Each test drives time itself: start
 * makes a fresh folder and server (stopping any earlier one), run returns only the text a console
 * line added, and await polls a condition while ticking, failing after 6000 rounds. The stop
 * method tears down server and service after every test, and several tests restart the server with
 * a new config while keeping the same service and buffer.
 */
package site.valmedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.mapservice.MapService;
import standin.paper.StandInServer;

/** Runs the plug-in from target/classes in the stand-in server, against the map service stand-in. */
class ValmeDorSyncPluginTest {
  /**
   * Comma-separated map id, display name and dimension for MapService; tests read uploads under id
   * o and expect status lines to name Overworld.
   */
  private static final String OVERWORLD = "o,Overworld,minecraft:overworld";
  @TempDir Path temp;
  /**
   * Shared by every server a test starts, so printed() covers the whole test and run() slices off
   * only the new tail.
   */
  private final ByteArrayOutputStream output = new ByteArrayOutputStream();
  private Path folder;
  private MapService service;
  private StandInServer server;

  @AfterEach
  void stop() {
    if (server != null) server.stop();
    if (service != null) service.stop();
  }

  /** Starts a server on a new folder; a null config leaves the plug-in to write its default. */
  private void start(String config) throws Exception {
    if (server != null) server.stop();
    folder = Files.createTempDirectory(temp, "server");
    if (config != null) Files.writeString(Files.createDirectories(folder.resolve("plugins/ValmeDor")).resolve("config.yml"), config);
    server = new StandInServer(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
    server.load(Path.of("target/classes").toUri().toURL());
  }

  private void startConnected() throws Exception {
    service = new MapService(0, "token", OVERWORLD);
    start(connected("token", ""));
    awaitStatus("Connected to ValmeDor.");
  }

  /**
   * more goes after the base-url line, so it must be whole YAML lines, such as a world-mapping
   * block.
   */
  private String connected(String token, String more) { return "server-token: " + token + "\nbase-url: http://localhost:" + service.port() + "\n" + more; }

  private String printed() { return output.toString(StandardCharsets.UTF_8); }

  /** Runs a console line and returns what it printed at once. */
  private String run(String line) {
    // Only the buffer length is remembered, so anything other threads print during the command
    // also lands in the slice.
    int from = printed().length();
    server.console(line);
    return printed().substring(from);
  }

  private void await(BooleanSupplier done) throws InterruptedException { await(done, true); }

  /** Waits for done, ticking the server unless ticking is false. */
  private void await(BooleanSupplier done, boolean ticking) throws InterruptedException {
    // Each round sleeps at least a millisecond, so a stuck wait fails after six seconds or more.
    for (int step = 0; !done.getAsBoolean(); step++) {
      assertTrue(step < 6000, "timed out");
      // With ticking false no timer or main-thread task runs, so done can only turn true through
      // work already on other threads.
      if (ticking) server.tick();
      Thread.sleep(1);
    }
  }

  private void tick(int count) throws InterruptedException {
    for (int tick = 0; tick < count; tick++) { server.tick(); Thread.sleep(1); }
  }

  private String awaitStatus(String expected) throws InterruptedException {
    // The one-element array lets the lambda keep the last status text, so the caller gets the
    // output that matched.
    String[] status = {""};
    await(() -> (status[0] = run("minemapsync")).contains(expected));
    return status[0];
  }

  @Test
  void startWritesTheDefaultConfigAndKeepsSyncOffWithoutATokenOrHttps() throws Exception {
    start(null);
    assertTrue(Files.readString(folder.resolve("plugins/ValmeDor/config.yml")).contains("server-token"));
    assertTrue(printed().contains("[ValmeDor] WARNING: Paste a server token"));
    assertTrue(run("minemapsync").contains("Set server-token in plugins/ValmeDor/config.yml first."));

    service = new MapService(0, "token", OVERWORLD);
    for (String config : List.of(connected("\"\"", ""), "server-token: token\nbase-url: http://127.0.0.1:" + service.port() + "\n")) {
      start(config);
      tick(700);
    }
    assertTrue(printed().contains("must use HTTPS. Sync is disabled"));
    assertEquals(0, service.requests());
  }

  @Test
  void statusShowsTheSettingsStateAndEachMappedWorld() throws Exception {
    startConnected();
    assertTrue(run("minemapsync").contains("world → Overworld: 0 chunks saved."));
    // The service was made for token, so wrong gets HTTP 401, which the status reports.
    start(connected("wrong", ""));
    awaitStatus("Settings failed (HTTP 401).");
  }

  @Test
  void worldMappingPicksAMapOnlyWhenTheDimensionsAgree() throws Exception {
    service = new MapService(0, "token", OVERWORLD, "b,Second,minecraft:overworld", "n,Nether,minecraft:the_nether");
    // world-mapping names a map id per world; b is an overworld map, so world pairs with Second.
    start(connected("token", "world-mapping:\n  world: b\n"));
    assertTrue(awaitStatus("Connected").contains("world → Second"));
    // Mapping world to the nether map n is not followed, so world gets no status line while
    // world_nether still pairs with Nether.
    start(connected("token", "world-mapping:\n  world: n\n"));
    assertFalse(awaitStatus("world_nether → Nether").contains("world → "));
    // With no mapping and these three maps, world gets no line either, while world_nether still
    // pairs with Nether.
    start(connected("token", ""));
    assertFalse(awaitStatus("world_nether → Nether").contains("world → "));
  }

  @Test
  void terrainSyncSendsChangedChunksOnceAndRetriesFailedUploads() throws Exception {
    startConnected();
    run("join Alex");
    run("place Alex 3 -59 2 oak_planks");
    await(() -> service.chunks("o").containsKey("0,0"));
    JsonObject first = service.chunks("o").get("0,0");
    // Columns run z-major, 16 per row, so block x 3, z 2 is index 2 * 16 + 3 = 35, holding the top
    // block's name and y.
    JsonObject column = first.getAsJsonArray("columns").get(2 * 16 + 3).getAsJsonObject();
    assertEquals("oak_planks", column.get("name").getAsString());
    assertEquals(-59, column.get("y").getAsInt());

    run("place Alex 20 -59 2 oak_planks");
    // Block x 20 lies in chunk 1 at local x 4, so its column is index 2 * 16 + 4 = 36; the wait
    // ends once the grass_block top is replaced.
    await(() -> !service.chunks("o").get("1,0").getAsJsonArray("columns").get(2 * 16 + 4).getAsJsonObject().get("name").getAsString().equals("grass_block"));
    // The stored object for chunk 0,0 is still the first one, so the unchanged chunk was not
    // uploaded again.
    assertSame(first, service.chunks("o").get("0,0"));

    tick(310);
    int port = service.port();
    // With the service stopped the next upload fails; block 40, 40 lies in chunk 2,2.
    service.stop();
    run("place Alex 40 -59 40 cobblestone");
    awaitStatus("Terrain upload could not reach ValmeDor.");
    // A new service on the same port starts with no chunks, so receiving 2,2 proves the failed
    // upload was retried.
    service = new MapService(port, "token", OVERWORLD);
    await(() -> service.chunks("o").containsKey("2,2"));
  }

  @Test
  void areaScanSendsBlockVolumesOfExistingChunksOnly() throws Exception {
    startConnected();
    // Block 0, 0 with radius 7 covers a 15 by 15 square of chunks, 225 positions; radius 8 is
    // turned down with the usage text.
    assertTrue(run("minemapsync scan world 0 0 7").contains("Queued 225 chunk positions"));
    assertTrue(run("minemapsync scan world").contains("An area scan is already running."));
    assertTrue(run("minemapsync cancel").contains("Area scan stopped."));
    assertFalse(run("minemapsync").contains("Area scan active"));
    assertTrue(run("minemapsync scan world 0 0 8").contains("/minemapsync [scan <world>"));

    World world = server.getWorld("world");
    // Setting a block at x 33 generates chunk 2,0, so the scan finds a chunk there to send.
    world.getBlockAt(33, -59, 5).setType(Material.OAK_PLANKS);
    // Block x 48 is in chunk 3, so radius 1 spans chunks 2 to 4 by -1 to 1, nine positions; chunks
    // that do not exist count as unavailable and must stay ungenerated.
    assertTrue(run("minemapsync scan world 48 0 1").contains("Queued 9 chunk positions around 48, 0 in world."));
    await(() -> printed().contains("Area scan finished. 3 chunks sent, 6 unavailable."));
    assertFalse(world.isChunkLoaded(3, 0));
    awaitStatus("world → Overworld: 3 chunks saved.");

    JsonObject volume = service.chunks("o").get("2,0").getAsJsonObject("prismarine");
    // The prismarine entry holds base64 of gzipped JSON with a palette of names and base64 block
    // data.
    byte[] zipped = Base64.getDecoder().decode(volume.get("chunkData").getAsString());
    JsonObject data = JsonParser.parseString(new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    JsonArray palette = data.getAsJsonArray("palette");
    byte[] blocks = Base64.getDecoder().decode(data.get("blocks").getAsString());
    int index = 0;
    // Blocks run y from -64 up to 319, then z, then x, two bytes each: 384 * 256 = 98304 blocks,
    // 196608 bytes, which the final check matches.
    for (int y = -64; y < 320; y++)
      for (int z = 0; z < 16; z++)
        for (int x = 0; x < 16; x++, index += 2) {
          Material type = world.getBlockAt(32 + x, y, z).getType();
          // Low byte first, so bytes 5 and 1 give palette index 5 | 1 << 8 = 261.
          String name = palette.get(blocks[index] & 0xFF | (blocks[index + 1] & 0xFF) << 8).getAsString();
          int at = index;
          // Any kind of air must appear as air, and other blocks under their key, such as
          // oak_planks.
          assertEquals(type.isAir() ? "air" : type.getKey().getKey(), name, () -> "at block index " + at / 2);
        }
    assertEquals(blocks.length, index);
  }

  @Test
  void consoleMinemapshareSetsTheServiceSwitch() throws Exception {
    service = new MapService(0, "token", OVERWORLD);
    start(connected("\"\"", ""));
    // Without a token the command refuses, and an unknown argument only prints usage; neither
    // reaches the service.
    assertTrue(run("minemapshare on").contains("Connect the Paper plugin with a server-token"));
    start(connected("token", ""));
    assertTrue(run("minemapshare maybe").contains("Use minemapshare on or minemapshare off"));
    assertEquals(0, service.requests());
    run("minemapshare on");
    // The console switch must both set the service's playerVisibility flag and print the success
    // line.
    await(() -> service.playerVisibility() && printed().contains("Server markers enabled."));
    run("minemapshare off");
    await(() -> !service.playerVisibility() && printed().contains("Server markers disabled."));
  }

  @Test
  void sharingPlayersReachTheServiceUntilTheyStopOrQuit() throws Exception {
    startConnected();
    String skin = "0123456789abcdef0123456789abcdef";
    run("join Alex https://textures.minecraft.net/texture/" + skin);
    // Until the console enables markers, a player's request is refused.
    assertTrue(run("as Alex minemapshare on").contains("Alex: This server has disabled ValmeDor player markers."));
    run("minemapshare on");
    await(() -> printed().contains("Server markers enabled."));
    run("join Bob");
    run("move Bob world_the_end 0 5 0");
    // world_the_end has no map on this service, so Bob is refused; a leading slash is accepted
    // too.
    assertTrue(run("as Bob /minemapshare on").contains("Bob: This world is not connected to a ValmeDor map."));
    assertTrue(run("as Alex /minemapshare on").contains("Your ValmeDor position is shared"));

    run("move Alex world 20.5 -59 -7.5");
    // Waits for a single entry showing the new x, since earlier reports may still carry the spawn
    // position.
    await(() -> service.players("o") != null && service.players("o").size() == 1 && service.players("o").get(0).getAsJsonObject().get("x").getAsDouble() == 20.5);
    JsonObject alex = service.players("o").get(0).getAsJsonObject();
    assertEquals("Alex", alex.get("name").getAsString());
    assertEquals(-7.5, alex.get("z").getAsDouble());
    // The skin field is the last path segment of the texture URL.
    assertEquals(skin, alex.get("skin").getAsString());
    assertFalse(alex.get("mining").getAsBoolean());
    // Breaking the block just below Alex must make later reports set mining.
    run("break Alex 21 -60 -8");
    await(() -> service.players("o").get(0).getAsJsonObject().get("mining").getAsBoolean());

    run("as Alex minemapshare off");
    // No ticks run here, so the removal must come from work the command already started.
    await(() -> service.players("o").isEmpty(), false);
    run("as Alex minemapshare on");
    await(() -> !service.players("o").isEmpty());
    run("quit Alex");
    await(() -> service.players("o").isEmpty(), false);
  }
}
