/*
 * Stand-in for the tracking server that the app's HTTP client (com.calsalin.app.car.service.CarOnlineApi)
 * calls. The real server cannot be had here, so this small working replacement answers the same
 * protocol on this machine only: every call is POST http://HOST/api/CODE with form fields, answered
 * by JSON {"status": int, "message": text, "data": ...}, status 1 meaning success. The answers are
 * computed from the data file it ships (tracking-data.json on the class path: accounts with
 * passwords, sub-accounts, devices and their states, track points, fences, settings, alarms,
 * adverts, blacklist, places, area regions) and from what the app has set since the server started.
 */
package com.calsalin.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-in tracking server: a JDK HttpServer bound to 127.0.0.1 that serves
 * <ul>
 * <li>POST /api/CODE: the API of CarOnlineApi (see TrackingState for each code);</li>
 * <li>GET /files/NAME: the advert images, solid-colour PNGs generated from the data file;</li>
 * <li>GET /adver/ID: the page an advert leads to;</li>
 * <li>GET /commands?imei=..&token=..: the command page of a device (CarOnlineApi.getCommandListUrl).</li>
 * </ul>
 * Each instance loads the data file afresh and keeps all state in memory.
 */
public final class TrackingServer {

    public static final int DEFAULT_PORT = 8824;

    private static final int THREADS = 4;
    private static final int QUEUE = 64;
    private static final int MAX_BODY = 1 << 20;

    private final HttpServer server;
    private final ThreadPoolExecutor pool;
    private final TrackingState state;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final AtomicInteger active = new AtomicInteger();
    private volatile boolean stopped;

    private TrackingServer(int port) throws IOException {
        TrackingData data = TrackingData.load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        state = new TrackingState(data, System.currentTimeMillis(), "127.0.0.1:" + server.getAddress().getPort());
        AtomicInteger count = new AtomicInteger();
        ThreadFactory threads = r -> {
            Thread t = new Thread(r, "tracking-server-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        pool = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(QUEUE),
                threads, new ThreadPoolExecutor.CallerRunsPolicy());
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 at port (0: any free port). */
    public static TrackingServer start(int port) {
        try {
            TrackingServer s = new TrackingServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the tracking server on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "127.0.0.1:PORT", the value for the app's server_host setting. */
    public String host() {
        return "127.0.0.1:" + port();
    }

    /** Refuses new calls, lets running ones finish (up to a second), closes the port and ends the threads. */
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        long until = System.currentTimeMillis() + 1000;
        while (active.get() > 0 && System.currentTimeMillis() < until) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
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

    /** The push id sent with the account's last login (API 1001), or null. */
    public String pushId(String account) {
        return state.pushId(account);
    }

    /** The last SMS code that the server "sent" to phone (API 1024 or 1032), or null. */
    public String lastSmsCode(String phone) {
        return state.lastSmsCode(phone);
    }

    /** How many times API 1514 reported event (1 click, 2 shown) of the advert. */
    public int adverEventCount(int adverId, int event) {
        return state.adverEventCount(adverId, event);
    }

    /** Sets the log policy that API 2283 answers, as the server's operators would. */
    public void setLogPolicy(boolean uploadLog, boolean wifiOnly) {
        state.setLogPolicy(uploadLog, wifiOnly);
    }

    /** The LogUploadInfo JSON texts received by API 2282, oldest first, each with the log file's text as "log". */
    public List<String> uploadedLogs() {
        return state.uploadedLogs();
    }

    /** Puts the device (one without a loop track) at lat, lng from now on, as its GPS report would. */
    public void moveDevice(String imei, double lat, double lng) {
        state.moveDevice(imei, lat, lng);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        TrackingServer s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.host());
        System.out.flush();
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        active.incrementAndGet();
        try {
            if (stopped) {
                sendText(exchange, 503, "text/plain", "stopping");
                return;
            }
            if (!exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
                sendText(exchange, 403, "text/plain", "loopback only");
                return;
            }
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            if (path.startsWith("/api/")) {
                if (!method.equals("POST")) {
                    exchange.getResponseHeaders().set("Allow", "POST");
                    sendText(exchange, 405, "text/plain", "POST only");
                    return;
                }
                api(exchange, path.substring("/api/".length()));
            } else if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                sendText(exchange, 405, "text/plain", "GET only");
            } else if (path.startsWith("/files/")) {
                byte[] png = state.file(decode(path.substring("/files/".length())));
                if (png == null) {
                    sendText(exchange, 404, "text/plain", "no such file");
                } else {
                    send(exchange, 200, "image/png", png);
                }
            } else if (path.startsWith("/adver/")) {
                TrackingState.Page page = state.adverPage(path.substring("/adver/".length()));
                sendText(exchange, page.httpStatus, "text/html; charset=UTF-8", page.html);
            } else if (path.equals("/commands")) {
                TrackingState.Page page = state.commandsPage(form(exchange.getRequestURI().getRawQuery()));
                sendText(exchange, page.httpStatus, "text/html; charset=UTF-8", page.html);
            } else if (path.equals("/")) {
                sendText(exchange, 200, "text/plain; charset=UTF-8", "stand-in tracking server " + host() + "\n");
            } else {
                sendText(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            try {
                sendText(exchange, 500, "text/plain; charset=UTF-8", "server error: " + e);
            } catch (IOException | RuntimeException late) {
                // the answer had already begun; closing the exchange below ends it
            }
        } finally {
            exchange.close();
            active.decrementAndGet();
        }
    }

    private void api(HttpExchange exchange, String codeText) throws IOException {
        int code;
        try {
            code = Integer.parseInt(codeText);
        } catch (NumberFormatException e) {
            sendText(exchange, 404, "text/plain", "no such API");
            return;
        }
        byte[] body = readBody(exchange.getRequestBody());
        if (body == null) {
            sendText(exchange, 413, "text/plain", "request too large");
            return;
        }
        Map<String, String> fields = form(exchange.getRequestURI().getRawQuery());
        fields.putAll(form(new String(body, StandardCharsets.UTF_8)));
        TrackingState.Answer answer = state.call(code, fields, exchange.getRequestHeaders().getFirst("Host"));
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", answer.status);
        envelope.addProperty("message", answer.message);
        envelope.add("data", answer.data == null ? JsonNull.INSTANCE : answer.data);
        sendText(exchange, 200, "application/json; charset=UTF-8", gson.toJson((JsonElement) envelope));
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            if (bytes.size() + n > MAX_BODY) {
                return null;
            }
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** Parses name=value&... (URL-encoded, UTF-8); a later repeat of a name wins. */
    static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return fields;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            fields.put(name, value);
        }
        return fields;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return text;
        }
    }

    private static void sendText(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
