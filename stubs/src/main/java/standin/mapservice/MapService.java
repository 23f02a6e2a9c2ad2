// Stand-in for the ValmeDor map service, not the service itself: the three /api/server-agent/ endpoints
// that ValmeDor Sync calls, on localhost only, kept in memory. Start it with
//   java -cp <stubs jar> standin.mapservice.MapService <port> <token> <id>,<name>,<dimension>...
package standin.mapservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * Every request goes through handle, which counts it. A request gets 401 unless its Authorization
 * header is the Bearer token; otherwise it is routed on method and path. Settings lists each map
 * with its count of saved chunks, blocks gunzips the body and keeps the newest record per
 * chunkX,chunkZ, and players replaces the map's list. An unknown worldId or route gives 404, and
 * the public getters let tests read what was stored.
 */
public class MapService {
  private record RemoteMap(String id, String name, String dimension) {}

  private final Gson gson = new Gson();
  private final String token;
  private final HttpServer server;
  private final Map<String, RemoteMap> maps = new LinkedHashMap<>();
  private final Map<String, Map<String, JsonObject>> chunks = new ConcurrentHashMap<>();
  private final Map<String, JsonArray> players = new ConcurrentHashMap<>();
  private final AtomicInteger requests = new AtomicInteger();
  private volatile boolean playerVisibility;

  /** Each map is written id,name,dimension. Port 0 takes a free port. */
  public MapService(int port, String token, String... maps) throws IOException {
    this.token = token;
    for (String map : maps) {
      String[] parts = map.split(",", 3);
      this.maps.put(parts[0], new RemoteMap(parts[0], parts[1], parts[2]));
      chunks.put(parts[0], new ConcurrentHashMap<>());
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    MapService service = new MapService(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
    System.out.println("ValmeDor map service stand-in on http://localhost:" + service.port() + " with maps " + service.maps.keySet());
  }

  public int port() { return server.getAddress().getPort(); }
  public void stop() { server.stop(0); }
  public int requests() { return requests.get(); }
  public boolean playerVisibility() { return playerVisibility; }
  /** The newest record of each chunk of a map, by "chunkX,chunkZ". */
  public Map<String, JsonObject> chunks(String mapId) { return chunks.get(mapId); }
  /** The latest player list of a map, or null before the first. */
  public JsonArray players(String mapId) { return players.get(mapId); }

  private void handle(HttpExchange exchange) throws IOException {
    requests.incrementAndGet();
    String body = "";
    int status;
    if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) status = 401;
    else switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
      case "GET /api/server-agent/settings" -> { body = settings(); status = 200; }
      case "POST /api/server-agent/settings" -> { playerVisibility = read(exchange.getRequestBody()).get("enabled").getAsBoolean(); status = 200; }
      case "POST /api/server-agent/blocks" -> status = blocks(read(new GZIPInputStream(exchange.getRequestBody())));
      case "POST /api/server-agent/players" -> status = players(read(exchange.getRequestBody()));
      default -> status = 404;
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private String settings() {
    JsonArray worlds = new JsonArray();
    for (RemoteMap map : maps.values()) {
      JsonObject world = new JsonObject();
      world.addProperty("id", map.id());
      world.addProperty("name", map.name());
      world.addProperty("dimension", map.dimension());
      world.addProperty("scannedChunks", chunks.get(map.id()).size());
      worlds.add(world);
    }
    JsonObject data = new JsonObject();
    data.addProperty("playerVisibilityEnabled", playerVisibility);
    data.add("worlds", worlds);
    JsonObject response = new JsonObject();
    response.add("data", data);
    return gson.toJson(response);
  }

  private int blocks(JsonObject body) {
    RemoteMap map = maps.get(body.get("worldId").getAsString());
    if (map == null) return 404;
    Map<String, JsonObject> saved = chunks.get(map.id());
    JsonArray records = body.getAsJsonArray("records");
    int volumes = 0;
    for (JsonElement element : records) {
      JsonObject record = element.getAsJsonObject();
      if (record.has("prismarine")) volumes++;
      saved.put(record.get("chunkX").getAsInt() + "," + record.get("chunkZ").getAsInt(), record);
    }
    System.out.println(map.name() + ": " + records.size() + " records received, " + volumes + " with a block volume, " + saved.size() + " chunks saved.");
    return 200;
  }

  private int players(JsonObject body) {
    RemoteMap map = maps.get(body.get("worldId").getAsString());
    if (map == null) return 404;
    JsonArray list = body.getAsJsonArray("players");
    players.put(map.id(), list);
    StringJoiner line = new StringJoiner("; ", map.name() + " players: ", "").setEmptyValue(map.name() + " players: none");
    for (JsonElement element : list) {
      JsonObject player = element.getAsJsonObject();
      line.add(player.get("name").getAsString() + " at " + block(player, "x") + " " + block(player, "y") + " " + block(player, "z") + (player.get("mining").getAsBoolean() ? ", mining" : ""));
    }
    System.out.println(line);
    return 200;
  }

  private static long block(JsonObject player, String axis) { return (long) Math.floor(player.get(axis).getAsDouble()); }

  private JsonObject read(InputStream body) throws IOException {
    try (InputStreamReader reader = new InputStreamReader(body, StandardCharsets.UTF_8)) { return gson.fromJson(reader, JsonObject.class); }
  }
}
