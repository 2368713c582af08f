package com.welnelor.batterymonitoring.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend (app.example, battery.example, updates.example, monitor.example,
 * api.example): a small working replacement written from the app's callers, not the real service.
 * It loads stubs/data.json at start and computes every reply from its state: accounts and
 * sessions, the vehicle mapping and real battery exchanges with receipts, readings from
 * per-battery parameters with times relative to now, abnormal events from the readings against
 * the alert settings, notifications, device reports and the app update.
 *
 * <p>In a test JVM: {@link #ensureRunning()}. As its own process: {@link #main}.
 */
public final class StubServer {
  // Robolectric loads this class once per sandbox class loader, so "already running" is kept in a
  // system property, which all of them share.
  private static final String RUNNING = "stubs.running";
  /** Hosts listed in this property answer 503, as a backend that is down. */
  public static final String OFFLINE = "stubs.offline";
  /** Hosts listed in this property carry out a request, then its answer is lost on the way (504). */
  public static final String LOST = "stubs.lostAnswers";
  /** JSON whose members replace those of the data's "device": an administrator's changes, set by a test. */
  public static final String DEVICE = "stubs.device";
  private static final String CHARGE = "Charge ST.";
  private static final long SLOT = 10 * 60_000L;
  private static final ZoneId BANGKOK = ZoneId.of("Asia/Bangkok");
  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
  private static final String[] METRICS = {"SOC", "TEMP", "DIFFVOLT", "DIFFTEMP"};

  /** Exchanges whose answer is to be lost: their normal reply is not sent. */
  private static final java.util.Set<HttpExchange> LOSING = java.util.concurrent.ConcurrentHashMap.newKeySet();

  private final JsonObject data;
  private final List<JsonObject> batteries = new ArrayList<>();
  private final Map<String, String[]> sessions = new HashMap<>(); // token -> username, csrf
  private final Map<String, int[]> failures = new HashMap<>(); // username -> count, blocked until (s)
  private final Map<String, JsonObject> receipts = new LinkedHashMap<>();
  private final List<JsonObject> moves = new ArrayList<>();
  private final Map<String, JsonObject> devices = new LinkedHashMap<>();
  private final List<String> usedCodes = new ArrayList<>();
  private final Map<String, String> pushTokens = new HashMap<>();
  private final List<JsonObject> acknowledgements = new ArrayList<>();
  private final List<JsonObject> events = new ArrayList<>();
  private final Map<String, JsonObject> openEvents = new HashMap<>();
  private JsonObject settings;
  private long processedSlot;
  private long nextEventId = 1000;

  StubServer(JsonObject data) {
    this.data = data;
    data.getAsJsonArray("batteries").forEach(b -> batteries.add(b.getAsJsonObject()));
    settings = data.getAsJsonObject("alert_settings").deepCopy();
    processedSlot = System.currentTimeMillis() / SLOT - 30L * 24 * 6;
  }

  public static void main(String[] args) throws Exception {
    HttpsServer server = start();
    System.out.println("stub server listening on https://" + server.getAddress());
  }

  /** Starts the server unless this JVM already did, or another process listens on the port. */
  public static String ensureRunning() throws Exception {
    synchronized (System.getProperties()) {
      String mode = System.getProperty(RUNNING);
      if (mode == null) {
        mode = listening() ? "external" : "in-jvm:" + start().getAddress();
        System.setProperty(RUNNING, mode);
      }
      return mode;
    }
  }

  public static HttpsServer start() throws Exception {
    JsonObject data;
    try (InputStream in = new FileInputStream(System.getProperty("stubs.data", "stubs/data.json"))) {
      data = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.port", 443)), 50);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
    StubServer stub = new StubServer(data);
    server.createContext("/", stub::handle);
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stub-server");
      t.setDaemon(true);
      return t;
    }));
    server.start();
    return server;
  }

  /** TLS context from the PKCS12 key store that tools/stub-cert.xml makes. */
  static SSLContext sslContext() throws Exception {
    char[] pass = System.getProperty("stubs.storepass", "changeit").toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/server.p12"))) {
      ks.load(in, pass);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    kmf.init(ks, pass);
    SSLContext ctx = SSLContext.getInstance("TLS", tlsProvider());
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  /**
   * Conscrypt when it is on the class path (Robolectric's test JVM puts it first for the whole
   * JVM, and the JDK's own TLS then fails at the first handshake), else the JDK's SunJSSE.
   */
  static Provider tlsProvider() {
    Provider p = Security.getProvider("Conscrypt");
    if (p != null) return p;
    try {
      return (Provider) Class.forName("org.conscrypt.OpenSSLProvider").getConstructor().newInstance();
    } catch (ReflectiveOperationException | LinkageError e) {
      return Security.getProvider("SunJSSE");
    }
  }

  private static boolean listening() {
    try (Socket s = new Socket()) {
      s.connect(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.port", 443)), 500);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  // ---- requests ----

  /** A reply that ends the request with a status and a JSON error. */
  private static final class Reply extends RuntimeException {
    final int status;

    Reply(int status, String error) {
      super(error, null, false, false);
      this.status = status;
    }
  }

  private final class Call {
    final HttpExchange ex;
    final String path;
    final Map<String, String> query = new HashMap<>();
    final String body;

    Call(HttpExchange ex) throws IOException {
      this.ex = ex;
      path = ex.getRequestURI().getPath().replaceFirst("^/", "");
      String raw = ex.getRequestURI().getRawQuery();
      if (raw != null) query.putAll(form(raw));
      body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    boolean post() {
      return "POST".equals(ex.getRequestMethod());
    }

    JsonObject json() {
      try {
        return JsonParser.parseString(body).getAsJsonObject();
      } catch (RuntimeException e) {
        throw new Reply(400, "Send a JSON object.");
      }
    }

    String header(String name) {
      String value = ex.getRequestHeaders().getFirst(name);
      return value == null ? "" : value;
    }

    String cookie(String name) {
      for (String c : header("Cookie").split(";\\s*")) {
        if (c.startsWith(name + "=")) return c.substring(name.length() + 1);
      }
      return "";
    }

    /** The signed-in account, or 401. */
    JsonObject account() {
      String[] session = sessions.get(cookie("battery_session"));
      if (session == null) throw new Reply(401, "Sign in first.");
      return accountNamed(session[0]);
    }

    /** The account of a write, which must carry the session's CSRF token. */
    JsonObject writer() {
      JsonObject account = account();
      if (!sessions.get(cookie("battery_session"))[1].equals(header("X-CSRF-Token"))) {
        throw new Reply(403, "The request is missing its security token. Reload and retry.");
      }
      return account;
    }
  }

  private static Map<String, String> form(String raw) {
    Map<String, String> out = new HashMap<>();
    for (String pair : raw.split("&")) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return out;
  }

  private void handle(HttpExchange ex) throws IOException {
    String host = ex.getRequestHeaders().getFirst("Host");
    host = host == null ? "" : host.replaceFirst(":\\d+$", "");
    try {
      if (List.of(System.getProperty(OFFLINE, "").split(",")).contains(host)) {
        throw new Reply(503, "The service is down.");
      }
      Call call = new Call(ex);
      boolean lost = List.of(System.getProperty(LOST, "").split(",")).contains(host);
      if (lost) LOSING.add(ex);
      synchronized (this) {
        switch (host) {
          case "updates.example", "monitor.example" -> updates(call);
          case "api.example" -> legacy(call);
          default -> app(call);
        }
      }
      if (lost) {
        LOSING.remove(ex);
        throw new Reply(504, "The answer was lost on the way.");
      }
    } catch (Reply reply) {
      JsonObject error = new JsonObject();
      error.addProperty("error", reply.getMessage());
      boolean lost = LOSING.remove(ex);
      send(ex, lost ? 504 : reply.status, error);
    } catch (RuntimeException e) {
      JsonObject error = new JsonObject();
      error.addProperty("error", String.valueOf(e));
      LOSING.remove(ex);
      send(ex, 500, error);
    }
  }

  private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
    send(ex, status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
  }

  private static void send(HttpExchange ex, int status, byte[] bytes, String type) throws IOException {
    if (LOSING.contains(ex)) return;
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (var out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private void app(Call c) throws IOException {
    if (c.header("X-Battery-Device").isEmpty()) throw new Reply(400, "Unknown device.");
    JsonObject out = new JsonObject();
    switch ((c.post() ? "POST " : "GET ") + c.path) {
      case "POST login" -> {
        login(c);
        return;
      }
      case "POST logout" -> {
        sessions.remove(c.cookie("battery_session"));
        c.ex.getResponseHeaders().add("Set-Cookie", "battery_session=; Path=/; Max-Age=0; Secure; HttpOnly");
        send(c.ex, 204, new byte[0], "text/plain");
        return;
      }
      case "GET gateway/api/mobile-session" -> {
        JsonObject account = c.account();
        for (String key : List.of("username", "role", "shop")) out.add(key, account.get(key));
        out.add("shops", account.get("shops"));
        out.addProperty("csrf", sessions.get(c.cookie("battery_session"))[1]);
      }
      case "GET gateway/api/vehicle-mapping" -> out = mapping(scope(c.account()));
      case "POST gateway/api/vehicle-mapping" -> out = exchange(c.writer(), c.json(), c.header("X-Battery-Device"));
      case "GET gateway/api/exchange-receipt" -> {
        c.account();
        JsonObject receipt = receipts.get(c.query.getOrDefault("request_id", ""));
        if (receipt == null) throw new Reply(404, "No receipt for this reference.");
        out.add("receipt", receipt);
      }
      case "GET mobile/api/mapping-history" -> {
        List<String> shops = scope(c.account());
        String battery = c.query.getOrDefault("batteryNo", "");
        JsonArray items = new JsonArray();
        for (int i = moves.size() - 1; i >= 0; i--) {
          JsonObject move = moves.get(i);
          boolean involved = move.get("battery").getAsString().equals(battery)
              || move.getAsJsonArray("released_batteries").contains(new com.google.gson.JsonPrimitive(battery));
          if (involved && shops.contains(move.get("shop").getAsString())) items.add(move);
        }
        out.add("items", items);
      }
      case "GET api/latest" -> {
        long now = System.currentTimeMillis();
        JsonArray items = new JsonArray();
        for (JsonObject b : inScope(scope(c.account()))) items.add(latest(b, now));
        out.add("items", items);
      }
      case "GET mobile/api/battery-detail", "GET user/api/battery-detail" -> out = history(c);
      case "GET mobile/api/abnormal-events" -> {
        List<String> shops = scope(c.account());
        int days = Math.max(1, Math.min(90, intOr(c.query.get("days"), 30)));
        long since = System.currentTimeMillis() - days * 86_400_000L;
        JsonArray items = new JsonArray();
        for (JsonObject event : events()) {
          if (shops.contains(event.get("shopUser").getAsString()) && millis(event.get("last_time").getAsString()) >= since) {
            items.add(event);
          }
        }
        out.add("items", items);
      }
      case "GET mobile/api/config" -> {
        c.account();
        JsonObject v = settings.getAsJsonObject("values");
        JsonObject rules = new JsonObject();
        String[][] names = {{"soc", "soc_warning"}, {"temp", "temp_warning"}, {"diff_voltage", "diff_voltage_warning"},
            {"diff_temperature", "diff_temperature_warning"}, {"soc_critical", "soc_critical"},
            {"temp_critical", "temp_critical"}, {"diff_voltage_critical", "diff_voltage_critical"}};
        for (String[] n : names) rules.add(n[0], v.get(n[1]));
        out = data.getAsJsonObject("config").deepCopy();
        out.add("rules", rules);
      }
      case "GET admin/api/alert-settings" -> {
        admin(c.account());
        out = settings.deepCopy();
      }
      case "POST admin/api/alert-settings" -> {
        admin(c.writer());
        out = saveSettings(c.json());
      }
      case "GET mobile/api/notifications" -> out.add("items", notifications(scope(c.account()), c.query.getOrDefault("language", "en")));
      case "POST mobile/api/notification-ack" -> {
        JsonObject ack = c.json();
        ack.addProperty("username", c.writer().get("username").getAsString());
        ack.addProperty("device", c.header("X-Battery-Device"));
        acknowledgements.add(ack);
        out.addProperty("ok", true);
      }
      case "POST mobile/api/push-token" -> {
        JsonObject request = c.json();
        String key = c.writer().get("username").getAsString() + "|" + c.header("X-Battery-Device");
        if ("register".equals(string(request, "action"))) pushTokens.put(key, string(request, "token"));
        else pushTokens.remove(key);
        out.addProperty("ok", true);
      }
      case "GET admin/api/battery-group-health" -> {
        admin(c.account());
        JsonArray list = new JsonArray();
        JsonArray all = data.getAsJsonArray("group_events");
        for (int i = all.size() - 1; i >= 0; i--) list.add(all.get(i));
        out.add("events", list);
      }
      case "POST mobile/api/device" -> out = report(c.header("X-Battery-Device"), c.json());
      case "POST mobile/api/device/unlock" -> {
        String code = string(c.json(), "code");
        JsonArray codes = data.getAsJsonObject("device").getAsJsonArray("unlock_codes");
        String key = c.header("X-Battery-Device") + "|" + code;
        if (!codes.contains(new com.google.gson.JsonPrimitive(code)) || usedCodes.contains(key)) {
          throw new Reply(403, "This unlock code is not valid for this device.");
        }
        usedCodes.add(key);
        out.addProperty("ok", true);
      }
      default -> throw new Reply(404, "Not found.");
    }
    send(c.ex, 200, out);
  }

  // ---- accounts ----

  private JsonObject accountNamed(String username) {
    for (JsonElement a : data.getAsJsonArray("accounts")) {
      if (a.getAsJsonObject().get("username").getAsString().equals(username)) return a.getAsJsonObject();
    }
    throw new Reply(401, "Sign in first.");
  }

  private void login(Call c) throws IOException {
    Map<String, String> form = form(c.body);
    String username = form.getOrDefault("username", "");
    int[] failed = failures.computeIfAbsent(username, k -> new int[2]);
    long now = System.currentTimeMillis() / 1000;
    if (failed[1] > now) throw new Reply(429, "Too many attempts.");
    JsonObject account = null;
    for (JsonElement a : data.getAsJsonArray("accounts")) {
      JsonObject o = a.getAsJsonObject();
      if (o.get("username").getAsString().equals(username) && o.get("password").getAsString().equals(form.get("password"))) account = o;
    }
    if (account == null) {
      // Five failures in a row block the name for a minute.
      if (++failed[0] >= 5) {
        failed[0] = 0;
        failed[1] = (int) (now + 60);
      }
      throw new Reply(401, "Incorrect username or password.");
    }
    failed[0] = 0;
    String token = UUID.randomUUID().toString();
    sessions.put(token, new String[] {username, UUID.randomUUID().toString()});
    c.ex.getResponseHeaders().add("Set-Cookie", "battery_session=" + token + "; Path=/; Max-Age=86400; Secure; HttpOnly");
    c.ex.getResponseHeaders().add("Location", "/");
    send(c.ex, 302, new byte[0], "text/plain");
  }

  private static void admin(JsonObject account) {
    if (!"ADMIN".equals(account.get("role").getAsString())) throw new Reply(403, "Admin access required.");
  }

  /** The shops an account sees. */
  private static List<String> scope(JsonObject account) {
    List<String> shops = new ArrayList<>();
    account.getAsJsonArray("shops").forEach(s -> shops.add(s.getAsString()));
    return shops;
  }

  private List<JsonObject> inScope(List<String> shops) {
    List<JsonObject> out = new ArrayList<>();
    for (JsonObject b : batteries) if (shops.contains(b.get("shop").getAsString())) out.add(b);
    return out;
  }

  // ---- mapping and exchanges ----

  private JsonObject mapping(List<String> shops) {
    if (shops.isEmpty()) throw new Reply(403, "This account has no shop yet. Ask an administrator for access.");
    JsonArray vehicles = new JsonArray();
    for (JsonElement v : data.getAsJsonArray("vehicles")) {
      if (shops.contains(v.getAsJsonObject().get("shop").getAsString())) vehicles.add(v);
    }
    JsonArray list = new JsonArray();
    for (JsonObject b : inScope(shops)) {
      JsonObject a = new JsonObject();
      a.add("battery_no", b.get("battery_no"));
      a.add("vehicle", b.get("vehicle"));
      a.add("shop_user", b.get("shop"));
      a.addProperty("active", !b.has("active") || b.get("active").getAsBoolean());
      for (String key : List.of("typeo", "amp", "du", "duration_unit", "checko")) if (b.has(key)) a.add(key, b.get(key));
      list.add(a);
    }
    JsonObject out = new JsonObject();
    out.add("vehicles", vehicles);
    out.add("batteries", list);
    return out;
  }

  private JsonObject exchange(JsonObject account, JsonObject request, String device) {
    if (!"exchange".equals(string(request, "action"))) throw new Reply(400, "Unknown action.");
    String requestId = string(request, "request_id");
    JsonObject out = new JsonObject();
    JsonObject earlier = receipts.get(requestId);
    if (earlier != null) {
      out.addProperty("message", "Already saved.");
      out.add("receipt", earlier);
      return out;
    }
    List<String> shops = scope(account);
    String car = string(request, "vehicle");
    JsonObject vehicle = null;
    for (JsonElement v : data.getAsJsonArray("vehicles")) {
      JsonObject o = v.getAsJsonObject();
      if (o.get("car_no").getAsString().equalsIgnoreCase(car) && shops.contains(o.get("shop").getAsString())) vehicle = o;
    }
    if (vehicle == null) throw new Reply(404, "Vehicle " + car + " is not in your shops.");
    String code = string(request, "battery");
    JsonObject battery = null;
    for (JsonObject b : inScope(shops)) if (b.get("battery_no").getAsString().equalsIgnoreCase(code)) battery = b;
    if (battery == null) throw new Reply(404, "Battery " + code + " is not in your shops.");
    if (battery.has("active") && !battery.get("active").getAsBoolean()) throw new Reply(409, "Battery " + code + " is inactive.");
    if (!CHARGE.equalsIgnoreCase(battery.get("vehicle").getAsString())) throw new Reply(409, "Battery " + code + " is not at Charge ST.");
    String name = vehicle.get("car_no").getAsString();
    JsonArray released = new JsonArray();
    for (JsonObject b : batteries) {
      if (b.get("vehicle").getAsString().equalsIgnoreCase(name)) {
        b.addProperty("vehicle", CHARGE);
        released.add(b.get("battery_no"));
      }
    }
    battery.addProperty("vehicle", name);
    String now = format(System.currentTimeMillis());
    JsonObject receipt = new JsonObject();
    receipt.addProperty("id", String.valueOf(receipts.size() + 1));
    receipt.addProperty("saved_at", now);
    receipt.addProperty("request_id", requestId.isEmpty() ? UUID.randomUUID().toString() : requestId);
    receipt.addProperty("vehicle", name);
    receipt.add("battery", battery.get("battery_no"));
    receipt.add("released", released);
    receipts.put(receipt.get("request_id").getAsString(), receipt);
    JsonObject move = new JsonObject();
    move.addProperty("id", String.valueOf(moves.size() + 1));
    move.addProperty("occurred_at", now);
    move.addProperty("vehicle", name);
    move.add("battery", battery.get("battery_no"));
    move.add("released_batteries", released);
    move.add("actor", account.get("username"));
    move.addProperty("client_device_name", deviceName(device));
    move.addProperty("action", "exchange");
    move.add("shop", vehicle.get("shop"));
    moves.add(move);
    out.addProperty("message", "Saved " + name + " ← " + code + ".");
    out.add("receipt", receipt);
    return out;
  }

  // ---- readings ----

  /** A reading parameter at a time: its base value plus a slow wave, the same at the same time. */
  private static double wave(JsonObject b, String key, double swing, long time) {
    double base = b.get(key).getAsDouble();
    double period = 6 * 3_600_000.0 + b.get("battery_no").getAsString().hashCode() % 3_600_000;
    return base + swing * Math.sin(2 * Math.PI * time / period);
  }

  private static double value(JsonObject b, String metric, long time) {
    return switch (metric) {
      case "SOC" -> Math.max(0, Math.min(100, wave(b, "soc", b.get("swing").getAsDouble(), time)));
      case "TEMP" -> wave(b, "temp", 1.5, time);
      case "DIFFVOLT" -> wave(b, "diff_voltage", 0.01, time);
      case "DIFFTEMP" -> wave(b, "diff_temp", 0.4, time);
      case "CURRENT" -> wave(b, "current", Math.abs(b.get("current").getAsDouble()) * 0.1, time);
      default -> wave(b, "voltage", 0.3, time);
    };
  }

  private static long latestTime(JsonObject b, long now) {
    return now - b.get("age_seconds").getAsLong() * 1000;
  }

  private static double round(double v, int places) {
    double f = Math.pow(10, places);
    return Math.round(v * f) / f;
  }

  private JsonObject latest(JsonObject b, long now) {
    long t = latestTime(b, now);
    double soc = round(value(b, "SOC", t), 1);
    double temp = round(value(b, "TEMP", t), 1);
    double voltage = round(value(b, "VOLTAGE", t), 2);
    JsonObject o = new JsonObject();
    o.add("batteryNo", b.get("battery_no"));
    o.add("shopUser", b.get("shop"));
    o.add("batteryStatus", b.get("status"));
    o.addProperty("soc", soc);
    o.addProperty("avgTemperature", round(temp - 2, 1));
    o.addProperty("maxTemperature", temp);
    o.addProperty("diffTemperature", round(value(b, "DIFFTEMP", t), 1));
    o.addProperty("batteryTotalVoltage", voltage);
    o.addProperty("diffVoltage", round(value(b, "DIFFVOLT", t), 3));
    o.addProperty("inputVoltage", round(voltage + 0.4, 2));
    o.addProperty("outputVoltage", voltage);
    o.addProperty("stringCreatedTime", format(t));
    o.addProperty("capacity", round(b.get("capacity_mah").getAsDouble() / 1000 * soc / 100, 2));
    o.add("batteryCharge", b.get("soh"));
    o.add("failureCode", b.get("failure_code"));
    o.addProperty("batteryElectricity", round(value(b, "CURRENT", t), 1));
    o.add("batteryModel", b.get("model"));
    o.add("capacityMah", b.get("capacity_mah"));
    return o;
  }

  private JsonObject reading(JsonObject b, long t) {
    JsonObject r = new JsonObject();
    r.addProperty("recordedAt", format(t));
    r.addProperty("soc", round(value(b, "SOC", t), 1));
    r.addProperty("maxTemperature", round(value(b, "TEMP", t), 1));
    r.addProperty("diffVoltage", round(value(b, "DIFFVOLT", t), 3));
    r.addProperty("diffTemperature", round(value(b, "DIFFTEMP", t), 1));
    r.addProperty("totalVoltage", round(value(b, "VOLTAGE", t), 2));
    r.addProperty("capacity", round(b.get("capacity_mah").getAsDouble() / 1000 * value(b, "SOC", t) / 100, 2));
    r.add("soh", b.get("soh"));
    r.addProperty("current", round(value(b, "CURRENT", t), 1));
    return r;
  }

  private JsonObject history(Call c) {
    List<String> shops = scope(c.account());
    String code = c.query.getOrDefault("batteryNo", "");
    JsonObject battery = null;
    for (JsonObject b : inScope(shops)) if (b.get("battery_no").getAsString().equals(code)) battery = b;
    if (battery == null) throw new Reply(404, "Battery " + code + " is not in your shops.");
    int days = List.of(1, 7, 30).contains(intOr(c.query.get("days"), 1)) ? intOr(c.query.get("days"), 1) : 1;
    long now = System.currentTimeMillis();
    long last = latestTime(battery, now);
    long end = "event".equals(c.query.get("anchor")) && c.query.containsKey("at")
        ? Math.min(last, millis(c.query.get("at"))) : last;
    long start = end - days * 86_400_000L;
    long step = days == 1 ? SLOT : days == 7 ? 6 * SLOT : 18 * SLOT;
    JsonArray items = new JsonArray();
    for (long t = end - (end - start) / step * step; t <= end; t += step) items.add(reading(battery, t));
    JsonObject out = new JsonObject();
    out.addProperty("start", format(start));
    out.addProperty("end", format(end));
    out.add("latest", reading(battery, last));
    out.add("items", items);
    return out;
  }

  // ---- abnormal events ----

  private boolean breaches(JsonObject b, String metric, double v) {
    JsonObject limits = settings.getAsJsonObject("values");
    return switch (metric) {
      case "SOC" -> v < limits.get("soc_warning").getAsDouble();
      case "TEMP" -> v > limits.get("temp_warning").getAsDouble();
      case "DIFFVOLT" -> v > limits.get("diff_voltage_warning").getAsDouble();
      default -> v > limits.get("diff_temperature_warning").getAsDouble();
    };
  }

  /**
   * Walks the readings slot by slot up to now: a breach opens an event with the next id, goes on
   * while it lasts and clears when the value is back within the limit.
   */
  private List<JsonObject> events() {
    long now = System.currentTimeMillis();
    for (long slot = processedSlot + 1; slot <= now / SLOT; slot++) {
      long t = slot * SLOT;
      for (JsonObject b : batteries) {
        if (t > latestTime(b, now)) continue;
        for (String metric : METRICS) {
          String key = b.get("battery_no").getAsString() + "|" + metric;
          double v = value(b, metric, t);
          JsonObject open = openEvents.get(key);
          if (breaches(b, metric, v)) {
            if (open == null) {
              open = new JsonObject();
              open.addProperty("id", nextEventId++);
              open.addProperty("deviceId", batteries.indexOf(b) + 1);
              open.add("batteryNo", b.get("battery_no"));
              open.add("shopUser", b.get("shop"));
              open.addProperty("metric", metric);
              open.addProperty("cycle_status", "ACTIVE");
              open.addProperty("start_time", format(t));
              open.addProperty("start_value", round(v, 3));
              open.addProperty("updates_count", 0);
              open.addProperty("reset_reason", "");
              openEvents.put(key, open);
              events.add(open);
            }
            open.addProperty("last_time", format(t));
            open.addProperty("last_value", round(v, 3));
            open.addProperty("updates_count", open.get("updates_count").getAsInt() + 1);
          } else if (open != null) {
            open.addProperty("cycle_status", "CLEARED");
            open.addProperty("reset_reason", "Back within the limit");
            openEvents.remove(key);
          }
        }
      }
    }
    processedSlot = now / SLOT;
    List<JsonObject> newest = new ArrayList<>(events);
    java.util.Collections.reverse(newest);
    return newest.size() > 1000 ? newest.subList(0, 1000) : newest;
  }

  private JsonArray notifications(List<String> shops, String language) {
    JsonArray items = new JsonArray();
    boolean thai = "th".equals(language);
    for (JsonObject e : events()) {
      if (!"ACTIVE".equals(e.get("cycle_status").getAsString()) || !shops.contains(e.get("shopUser").getAsString())) continue;
      String battery = e.get("batteryNo").getAsString();
      String metric = e.get("metric").getAsString();
      JsonObject n = new JsonObject();
      n.add("id", e.get("id"));
      n.addProperty("battery", battery);
      n.add("measured_at", e.get("last_time"));
      n.addProperty("title", (thai ? "แจ้งเตือนแบต " : "Battery alert ") + battery);
      n.addProperty("body", metric + (thai ? " ผิดปกติ: " : " out of range: ") + e.get("last_value").getAsString());
      items.add(n);
    }
    return items;
  }

  // ---- settings ----

  private JsonObject saveSettings(JsonObject request) {
    if (intOr(string(request, "revision"), -1) != settings.get("revision").getAsInt()) {
      throw new Reply(409, "The limits were changed by someone else. Reload and try again.");
    }
    JsonObject values = request.getAsJsonObject("values");
    JsonObject stored = new JsonObject();
    for (String key : settings.getAsJsonObject("values").keySet()) {
      double v;
      try {
        v = values.get(key).getAsDouble();
      } catch (RuntimeException e) {
        throw new Reply(400, "Every limit needs a number: " + key + ".");
      }
      if (!Double.isFinite(v)) throw new Reply(400, "Every limit needs a number: " + key + ".");
      stored.addProperty(key, v);
    }
    settings.add("values", stored);
    settings.addProperty("revision", settings.get("revision").getAsInt() + 1);
    return settings.deepCopy();
  }

  // ---- devices ----

  private String deviceName(String id) {
    JsonObject device = devices.get(id);
    return device == null ? "" : device.get("name").getAsString();
  }

  private JsonObject report(String id, JsonObject request) {
    JsonObject settings = data.getAsJsonObject("device").deepCopy();
    String changed = System.getProperty(DEVICE);
    if (changed != null) JsonParser.parseString(changed).getAsJsonObject().entrySet().forEach(e -> settings.add(e.getKey(), e.getValue()));
    JsonObject device = devices.computeIfAbsent(id, k -> {
      JsonObject d = new JsonObject();
      d.addProperty("name", settings.get("name").getAsString() + " " + (devices.size() + 1));
      d.add("events", new JsonArray());
      return d;
    });
    JsonArray acknowledged = new JsonArray();
    JsonArray received = request.getAsJsonArray("events");
    if (received != null) {
      for (JsonElement e : received) {
        device.getAsJsonArray("events").add(e);
        acknowledged.add(e.getAsJsonObject().get("id"));
      }
    }
    device.add("pin_version", request.get("pin_version"));
    device.add("policy_report", request.get("policy"));
    JsonObject out = new JsonObject();
    out.add("name", device.get("name"));
    out.add("acknowledged_events", acknowledged);
    JsonObject pin = settings.getAsJsonObject("managed_pin");
    if (pin != null && pin.get("version").getAsInt() > intOr(string(request, "pin_version"), 0)) out.add("pin_update", pin);
    JsonElement policy = settings.get("policy");
    if (policy != null && !policy.isJsonNull()) out.add("policy", policy);
    return out;
  }

  // ---- updates ----

  private void updates(Call c) throws IOException {
    JsonObject update = data.getAsJsonObject("update");
    Path apk = Path.of(update.get("apk").getAsString());
    if (!Files.isRegularFile(apk)) throw new Reply(503, "No update file on this server.");
    byte[] bytes = Files.readAllBytes(apk);
    switch (c.path) {
      case "app/android/version" -> {
        JsonObject out = new JsonObject();
        out.add("version_code", update.get("version_code"));
        out.add("version_name", update.get("version_name"));
        out.add("release_notes", update.get("release_notes"));
        out.addProperty("download_path", "/app/android/download");
        out.addProperty("sha256", hex(bytes));
        send(c.ex, 200, out);
      }
      case "app/android/download" -> send(c.ex, 200, bytes, "application/vnd.android.package-archive");
      default -> throw new Reply(404, "Not found.");
    }
  }

  private static String hex(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  // ---- the older API ----

  private void legacy(Call c) throws IOException {
    JsonArray out = new JsonArray();
    long now = System.currentTimeMillis();
    switch (c.path) {
      case "api/latest" -> {
        for (JsonObject b : batteries) {
          JsonObject l = latest(b, now);
          JsonObject dto = new JsonObject();
          dto.addProperty("deviceId", "DEV-" + (batteries.indexOf(b) + 1));
          dto.add("batteryNo", b.get("battery_no"));
          dto.add("shopUser", b.get("shop"));
          dto.add("model", b.get("model"));
          dto.add("batteryElectricity", l.get("soc"));
          String status = b.get("status").getAsString();
          dto.addProperty("batteryStatus", status.startsWith("charg") ? "charge" : status.startsWith("discharg") ? "discharge" : "standby");
          dto.add("avgTemperature", l.get("avgTemperature"));
          dto.add("diffTemperature", l.get("diffTemperature"));
          dto.addProperty("avgVoltage", round(l.get("batteryTotalVoltage").getAsDouble() / 16, 2));
          dto.add("diffVoltage", l.get("diffVoltage"));
          dto.add("batteryTotalVoltage", l.get("batteryTotalVoltage"));
          dto.add("stringCreatedTime", l.get("stringCreatedTime"));
          out.add(dto);
        }
      }
      case "api/shops" -> {
        for (JsonObject b : batteries) if (!out.contains(b.get("shop"))) out.add(b.get("shop"));
      }
      case "api/batterynos" -> {
        String shop = c.query.get("shopUser");
        for (JsonObject b : batteries) if (shop == null || shop.equals(b.get("shop").getAsString())) out.add(b.get("battery_no"));
      }
      default -> throw new Reply(404, "Not found.");
    }
    send(c.ex, 200, out);
  }

  // ---- helpers ----

  private static String string(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e == null || e instanceof JsonNull ? "" : e.getAsString();
  }

  private static int intOr(String text, int fallback) {
    try {
      return (int) Double.parseDouble(text);
    } catch (RuntimeException e) {
      return fallback;
    }
  }

  private static String format(long millis) {
    return TIME.format(Instant.ofEpochMilli(millis).atZone(BANGKOK));
  }

  private static long millis(String text) {
    try {
      return OffsetDateTime.parse(text.trim().replace(' ', 'T')).toInstant().toEpochMilli();
    } catch (RuntimeException e) {
      throw new Reply(400, "Unreadable time: " + text);
    }
  }
}
