/*
 * STAND-IN: a plain replacement for the game's backend (ShftApi.API_URL), which cannot be had here.
 * It serves, on this machine's loopback, every path that ShftApi calls, keeping its state in memory.
 * The applications, their API keys and advertisements come from stubs/backend.json, the advertisement
 * images from stubs/assets. A user's record keeps what its last install posted under "device". Point the library at it with ShftSdk.setApiUrl(stub.getApiUrl(), ...).
 */
package com.pelribex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShftBackendStub {
  private static final Path STUB_DIR = Paths.get("stubs");

  private final HttpServer server;
  private final JsonObject applications;
  private final Map<String, JsonObject> users = new HashMap<>();
  private final Map<String, String> tokenUsers = new HashMap<>();
  private final Map<String, String> tokenApps = new HashMap<>();
  private final Map<String, JsonObject> properties = new HashMap<>();
  private final Map<String, Map<String, Integer>> leaderboards = new HashMap<>();

  /** An answer other than 200, with its reason. */
  private static class HttpError extends Exception {
    final int status;

    HttpError(int status, String reason) {
      super(reason);
      this.status = status;
    }
  }

  public static ShftBackendStub start() throws IOException {
    return new ShftBackendStub();
  }

  private ShftBackendStub() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    String data = new String(Files.readAllBytes(STUB_DIR.resolve("backend.json")), StandardCharsets.UTF_8);
    applications = JsonParser.parseString(data.replace("{{stub}}", base)).getAsJsonObject().getAsJsonObject("applications");
    server.createContext("/api/v1/", this::handleApi);
    server.createContext("/assets/", this::handleAsset);
    server.start();
  }

  public String getApiUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1";
  }

  public void stop() {
    server.stop(0);
  }

  private void handleAsset(HttpExchange exchange) throws IOException {
    Path file = STUB_DIR.resolve("assets").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
    if (!Files.isRegularFile(file)) {
      send(exchange, 404, "image/png", new byte[0]);
      return;
    }
    send(exchange, 200, "image/png", Files.readAllBytes(file));
  }

  private void handleApi(HttpExchange exchange) throws IOException {
    String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring("/api/v1/".length());
    Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
    String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    JsonObject answer;
    int status = 200;
    try {
      JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
      answer = answer(exchange, route, query, body);
    } catch (HttpError | RuntimeException e) {
      status = e instanceof HttpError ? ((HttpError) e).status : 400;
      answer = new JsonObject();
      answer.addProperty("error", String.valueOf(e.getMessage()));
    }
    send(exchange, status, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  private JsonObject answer(HttpExchange exchange, String route, Map<String, String> query, JsonObject body) throws HttpError {
    Matcher m;
    if ((m = match("POST applications/([^/]+)/auth/user(?:/([^/]+))?", route)) != null) {
      return authenticate(m.group(1), m.group(2), exchange.getRequestHeaders().getFirst("SHFT-API-KEY"), body);
    }
    String token = exchange.getRequestHeaders().getFirst("authorization");
    String tokenUser = tokenUsers.get(token);
    if (tokenUser == null) {
      throw new HttpError(401, "invalid access token");
    }
    if ((m = match("POST users/facebook/applications/([^/]+)/properties", route)) != null) {
      return facebookUsersProperties(m.group(1), body.get("facebookIds").getAsString(), query.get("properties"));
    }
    if ((m = match("(GET|PATCH) users/([^/]+)(?:/applications/([^/]+)/properties)?", route)) != null) {
      if (!m.group(2).equals(tokenUser)) {
        throw new HttpError(403, "token does not belong to user " + m.group(2));
      }
      if (m.group(3) == null) {
        JsonObject user = users.get(tokenUser);
        if (m.group(1).equals("PATCH")) {
          merge(user, body);
        }
        return user;
      }
      JsonObject userProperties = properties.computeIfAbsent(tokenUser + "/" + m.group(3), k -> new JsonObject());
      if (m.group(1).equals("PATCH") && body.has("properties")) {
        merge(userProperties, body.getAsJsonObject("properties"));
      }
      JsonObject answer = new JsonObject();
      answer.add("properties", userProperties);
      return answer;
    }
    if (match("GET leaderboards/entries", route) != null) {
      return leaderboard(query);
    }
    if ((m = match("PUT leaderboards/entries/([^/]+)", route)) != null) {
      if (!m.group(1).equals(tokenUser)) {
        throw new HttpError(403, "token does not belong to user " + m.group(1));
      }
      int value = body.get("value").getAsInt();
      leaderboards.computeIfAbsent(query.get("appId") + "/" + query.get("name"), k -> new HashMap<>()).put(tokenUser, value);
      JsonObject entry = new JsonObject();
      entry.addProperty("name", query.get("name"));
      entry.addProperty("userId", tokenUser);
      entry.addProperty("value", value);
      return entry;
    }
    if (match("GET advertisements/xpromo", route) != null) {
      JsonObject answer = new JsonObject();
      answer.add("advertisements", applications.getAsJsonObject(tokenApps.get(token)).get("advertisements"));
      return answer;
    }
    throw new HttpError(404, "no such path: " + route);
  }

  private JsonObject authenticate(String appId, String userId, String apiKey, JsonObject body) throws HttpError {
    JsonObject application = applications.getAsJsonObject(appId);
    if (application == null) {
      throw new HttpError(404, "unknown application " + appId);
    }
    if (!application.get("apiKey").getAsString().equals(apiKey)) {
      throw new HttpError(403, "bad API key");
    }
    if (userId == null) {
      userId = UUID.randomUUID().toString();
    }
    if (!users.containsKey(userId)) {
      JsonObject user = new JsonObject();
      user.addProperty("userId", userId);
      users.put(userId, user);
    }
    users.get(userId).add("device", body);
    String token = UUID.randomUUID().toString();
    tokenUsers.put(token, userId);
    tokenApps.put(token, appId);

    JsonObject answer = new JsonObject();
    answer.addProperty("userId", userId);
    answer.addProperty("accessToken", token);
    answer.add("advertisements", application.get("advertisements"));
    return answer;
  }

  private JsonObject facebookUsersProperties(String appId, String facebookIds, String names) {
    List<String> ids = Arrays.asList(facebookIds.split("\\s*,\\s*"));
    JsonArray found = new JsonArray();
    for (JsonObject user : users.values()) {
      JsonElement facebookId = user.get("facebookId");
      if (facebookId == null || !ids.contains(facebookId.getAsString())) {
        continue;
      }
      String userId = user.get("userId").getAsString();
      JsonObject stored = properties.getOrDefault(userId + "/" + appId, new JsonObject());
      JsonObject named = new JsonObject();
      for (String name : names == null ? new String[0] : names.split(",")) {
        if (stored.has(name)) {
          named.add(name, stored.get(name));
        }
      }
      JsonObject entry = new JsonObject();
      entry.addProperty("userId", userId);
      entry.add("facebookId", facebookId);
      entry.add("properties", named);
      found.add(entry);
    }
    JsonObject answer = new JsonObject();
    answer.add("users", found);
    return answer;
  }

  private JsonObject leaderboard(Map<String, String> query) {
    List<Map.Entry<String, Integer>> scores = new ArrayList<>(
        leaderboards.getOrDefault(query.get("appId") + "/" + query.get("name"), new HashMap<>()).entrySet());
    scores.sort((a, b) -> b.getValue() - a.getValue());
    int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
    int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(scores.size())));
    JsonArray entries = new JsonArray();
    for (int i = offset; i < Math.min(scores.size(), offset + limit); i++) {
      JsonObject entry = new JsonObject();
      entry.addProperty("rank", i + 1);
      entry.addProperty("userId", scores.get(i).getKey());
      entry.addProperty("value", scores.get(i).getValue());
      entries.add(entry);
    }
    JsonObject answer = new JsonObject();
    answer.addProperty("name", query.get("name"));
    answer.addProperty("total", scores.size());
    answer.add("entries", entries);
    return answer;
  }

  private static Matcher match(String pattern, String route) {
    Matcher m = Pattern.compile(pattern).matcher(route);
    return m.matches() ? m : null;
  }

  private static void merge(JsonObject into, JsonObject from) {
    for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
      into.add(entry.getKey(), entry.getValue());
    }
  }

  private static Map<String, String> parseQuery(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] nameValue = pair.split("=", 2);
        query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
      }
    }
    return query;
  }

  private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
