/*
 * Stand-in for the traffic-violation query service that com.ixvavo.api.client calls
 * (TaskQuery.queryTask). That service cannot be had here, so this small working replacement answers
 * on this machine only, computed from the data file it ships (violation-data.json on the class
 * path: app accounts, the province and city configs, cars with their numbers and violations) and
 * from each request. Point the client at it with the system property
 * com.ixvavo.api.client.base_url = "http://" + host() (HttpUtil.BASE_URL_PROPERTY).
 *
 * Protocol (HTTP 200 with a JSON answer for every call that reaches a known path; "status" 0 is
 * success, any other value an error named by "message"):
 *
 *   POST /api/weizhang/query_task   form: car_info, sign, timestamp, app_id (app_sdk is ignored)
 *       sign = MD5(app_id + car_info + timestamp + app_key), 32 lower-case hex digits (the rule of
 *       SignUtil.sign); timestamp in milliseconds, within 10 minutes of the server's clock.
 *       car_info is a JSON object: car_no (the plate, e.g. "粤B12345"), city_id (optional: else the
 *       city whose car_head starts the plate), engine_no, class_no, regist_no (as the city asks:
 *       its engineno/classno/registno give how many trailing characters must be sent).
 *       Answer: {"status":0,"message":"ok","car_no","city_id","city_name","count","total_fen",
 *       "total_money","historys":[...]}, each history in the form WeizhangResponseHistoryJson reads,
 *       newest first, only those in the asked city. A car the service does not know has none.
 *
 *   GET or POST /api/weizhang/get_all_config   form or query: app_id, timestamp, sign
 *       sign = MD5(app_id + timestamp + app_key). Answer: {"status":0,"message":"ok",
 *       "configs":[...]}, the form AllConfigJson.fromJson and ConfigCache.load read.
 *
 *   Error statuses: 5001 a parameter is missing, 5002 unknown app_id, 5003 bad or stale timestamp,
 *   5004 wrong sign, 5005 car_info is not a JSON object, 5006 car_info has no car_no, 5007 the city
 *   is not served, 5008 a number the city asks for is missing or too short, 5009 the numbers do not
 *   match the car.
 */
package com.calsalin.violationstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in violation-query server: a JDK HttpServer bound to 127.0.0.1. Each instance loads
 * the data file afresh; it changes nothing in it.
 */
public final class ViolationServer {

    public static final int DEFAULT_PORT = 8825;

    static final int OK = 0;
    static final int MISSING_PARAMETER = 5001;
    static final int UNKNOWN_APP = 5002;
    static final int BAD_TIMESTAMP = 5003;
    static final int BAD_SIGN = 5004;
    static final int BAD_CAR_INFO = 5005;
    static final int NO_CAR_NO = 5006;
    static final int CITY_NOT_SERVED = 5007;
    static final int NUMBER_REQUIRED = 5008;
    static final int NUMBER_MISMATCH = 5009;

    private static final long TIMESTAMP_WINDOW_MS = 10 * 60 * 1000L;
    private static final int MAX_BODY = 64 * 1024;

    private final HttpServer server;
    private final ExecutorService pool;
    private final JsonObject data;
    private final Map<String, String> appKeys = new HashMap<>();

    private ViolationServer(int port) throws IOException {
        data = load();
        for (JsonElement app : data.getAsJsonArray("apps")) {
            JsonObject a = app.getAsJsonObject();
            appKeys.put(a.get("app_id").getAsString(), a.get("app_key").getAsString());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "violation-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 at port (0: any free port). */
    public static ViolationServer start(int port) {
        try {
            ViolationServer s = new ViolationServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the violation server on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "127.0.0.1:PORT"; the client's setting is "http://" + host(). */
    public String host() {
        return "127.0.0.1:" + port();
    }

    /** Closes the port and ends the threads. */
    public void stop() {
        server.stop(0);
        pool.shutdown();
        try {
            if (!pool.awaitTermination(2, TimeUnit.SECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) {
        ViolationServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.host());
        System.out.flush();
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
                sendText(exchange, 403, "loopback only");
                return;
            }
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/api/weizhang/query_task")) {
                if (!method.equals("POST")) {
                    exchange.getResponseHeaders().set("Allow", "POST");
                    sendText(exchange, 405, "POST only");
                    return;
                }
                sendJson(exchange, queryTask(params(exchange)));
            } else if (path.equals("/api/weizhang/get_all_config")) {
                if (!method.equals("POST") && !method.equals("GET")) {
                    exchange.getResponseHeaders().set("Allow", "GET, POST");
                    sendText(exchange, 405, "GET or POST");
                    return;
                }
                sendJson(exchange, allConfig(params(exchange)));
            } else {
                sendText(exchange, 404, "not found");
            }
        } catch (RuntimeException e) {
            sendText(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** The query's fields and, for POST, the form fields of the body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        Charset charset = requestCharset(exchange.getRequestHeaders().getFirst("Content-Type"));
        form(exchange.getRequestURI().getRawQuery(), charset, p);
        if (exchange.getRequestMethod().equals("POST")) {
            form(new String(readBody(exchange.getRequestBody()), charset), charset, p);
        }
        return p;
    }

    private static Charset requestCharset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String s = part.trim();
                if (s.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    try {
                        return Charset.forName(s.substring("charset=".length()).trim());
                    } catch (IllegalArgumentException e) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static void form(String raw, Charset charset, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
            if (buf.size() > MAX_BODY) {
                throw new IOException("body too long");
            }
        }
        return buf.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, JsonObject answer) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ------------------------------------------------------------------ the service

    JsonObject allConfig(Map<String, String> p) {
        JsonObject refused = checkApp(p, "");
        if (refused != null) {
            return refused;
        }
        JsonObject answer = answer(OK, "ok");
        answer.add("configs", data.getAsJsonArray("configs").deepCopy());
        return answer;
    }

    JsonObject queryTask(Map<String, String> p) {
        String carInfoText = p.get("car_info");
        if (carInfoText == null) {
            return answer(MISSING_PARAMETER, "missing parameter: car_info");
        }
        JsonObject refused = checkApp(p, carInfoText);
        if (refused != null) {
            return refused;
        }

        JsonObject carInfo;
        try {
            JsonElement e = JsonParser.parseString(carInfoText);
            if (!e.isJsonObject()) {
                return answer(BAD_CAR_INFO, "car_info is not a JSON object");
            }
            carInfo = e.getAsJsonObject();
        } catch (RuntimeException e) {
            return answer(BAD_CAR_INFO, "car_info is not a JSON object");
        }

        String carNo = normalizePlate(text(carInfo, "car_no"));
        if (carNo.isEmpty()) {
            return answer(NO_CAR_NO, "car_info has no car_no");
        }

        JsonObject city = null;
        JsonObject province = null;
        String cityIdText = text(carInfo, "city_id");
        for (JsonElement pe : data.getAsJsonArray("configs")) {
            JsonObject pc = pe.getAsJsonObject();
            for (JsonElement ce : pc.getAsJsonArray("citys")) {
                JsonObject cc = ce.getAsJsonObject();
                boolean match = cityIdText.isEmpty()
                        ? carNo.startsWith(normalizePlate(cc.get("car_head").getAsString()))
                                && (city == null || cc.get("car_head").getAsString().length() > city.get("car_head").getAsString().length())
                        : cityIdText.equals(cc.get("city_id").getAsString());
                if (match) {
                    city = cc;
                    province = pc;
                }
            }
        }
        if (city == null) {
            return answer(CITY_NOT_SERVED, cityIdText.isEmpty()
                    ? "no served city has plates starting like " + carNo
                    : "city " + cityIdText + " is not served");
        }

        String[][] numbers = {{"engineno", "engine_no", "engine number"}, {"classno", "class_no", "frame number"},
                {"registno", "regist_no", "registration number"}};
        for (String[] n : numbers) {
            int need = city.get(n[0]).getAsInt();
            if (need > 0 && text(carInfo, n[1]).length() < need) {
                return answer(NUMBER_REQUIRED, city.get("city_name").getAsString() + " asks for the last " + need
                        + " characters of the " + n[2] + " (" + n[1] + ")");
            }
        }

        JsonObject car = null;
        for (JsonElement e : data.getAsJsonArray("cars")) {
            if (normalizePlate(e.getAsJsonObject().get("car_no").getAsString()).equals(carNo)) {
                car = e.getAsJsonObject();
            }
        }

        int cityId = city.get("city_id").getAsInt();
        JsonObject answer = answer(OK, "ok");
        answer.addProperty("car_no", carNo);
        answer.addProperty("city_id", cityId);
        answer.addProperty("city_name", city.get("city_name").getAsString());
        JsonArray historys = new JsonArray();
        int totalFen = 0;
        int totalMoney = 0;
        if (car != null) {
            for (String[] n : numbers) {
                int need = city.get(n[0]).getAsInt();
                if (need > 0 && !tail(text(carInfo, n[1]), need).equalsIgnoreCase(tail(text(car, n[1]), need))) {
                    return answer(NUMBER_MISMATCH, "the " + n[2] + " does not match " + carNo);
                }
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : car.getAsJsonArray("historys")) {
                JsonObject h = e.getAsJsonObject();
                if (h.get("city_id").getAsInt() == cityId) {
                    JsonObject copy = h.deepCopy();
                    copy.addProperty("car_id", car.get("car_id").getAsInt());
                    copy.addProperty("province_id", province.get("province_id").getAsInt());
                    copy.addProperty("city_name", city.get("city_name").getAsString());
                    found.add(copy);
                }
            }
            // "yyyy-MM-dd HH:mm:ss" sorts as text: newest first.
            found.sort((a, b) -> b.get("occur_date").getAsString().compareTo(a.get("occur_date").getAsString()));
            for (JsonObject h : found) {
                historys.add(h);
                totalFen += h.get("fen").getAsInt();
                totalMoney += h.get("money").getAsInt();
            }
        }
        answer.addProperty("count", historys.size());
        answer.addProperty("total_fen", totalFen);
        answer.addProperty("total_money", totalMoney);
        answer.add("historys", historys);
        return answer;
    }

    /**
     * Checks app_id, timestamp and sign = MD5(app_id + signedData + timestamp + app_key); null when
     * they hold, else the error answer.
     */
    private JsonObject checkApp(Map<String, String> p, String signedData) {
        for (String name : new String[] {"sign", "timestamp", "app_id"}) {
            if (p.get(name) == null || p.get(name).isEmpty()) {
                return answer(MISSING_PARAMETER, "missing parameter: " + name);
            }
        }
        String appId = p.get("app_id");
        String appKey = appKeys.get(appId);
        if (appKey == null) {
            return answer(UNKNOWN_APP, "unknown app_id " + appId);
        }
        long ts;
        try {
            ts = Long.parseLong(p.get("timestamp"));
        } catch (NumberFormatException e) {
            return answer(BAD_TIMESTAMP, "timestamp is not a number");
        }
        if (Math.abs(System.currentTimeMillis() - ts) > TIMESTAMP_WINDOW_MS) {
            return answer(BAD_TIMESTAMP, "timestamp is more than 10 minutes from the server's time");
        }
        if (!md5(appId + signedData + p.get("timestamp") + appKey).equalsIgnoreCase(p.get("sign"))) {
            return answer(BAD_SIGN, "sign does not match");
        }
        return null;
    }

    private static JsonObject answer(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    /** Upper case, without spaces, dots and dashes: "粤b 123-45" and "粤B12345" are one plate. */
    private static String normalizePlate(String plate) {
        return plate.replaceAll("[\\s.\\-·]", "").toUpperCase(Locale.ROOT);
    }

    private static String tail(String s, int n) {
        return s.length() <= n ? s : s.substring(s.length() - n);
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject load() throws IOException {
        InputStream in = ViolationServer.class.getClassLoader().getResourceAsStream("violation-data.json");
        if (in == null) {
            throw new IOException("violation-data.json is not on the class path");
        }
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }
}
