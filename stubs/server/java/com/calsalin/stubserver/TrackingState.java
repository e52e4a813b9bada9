/*
 * Part of the stand-in for the tracking server that the app's CarOnlineApi calls (see TrackingServer):
 * what the server knows and how it answers each API call and page.
 */
package com.calsalin.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * What one stand-in tracking server knows: the data file's records, changed in memory by the
 * calls, plus the sessions, SMS codes, advert events and uploaded logs. Every API answer is
 * computed here from that state and the request; {@link #call} is the single entry, and it holds
 * the lock, so the HTTP threads never see half a change.
 */
final class TrackingState {

    static final int OK = 1;
    static final int FAILED = 0;
    static final int SESSION_EXPIRED = -11;
    static final int LOGIN_FAILED = 20021;
    static final String SESSION_EXPIRED_MESSAGE = "登录已过期，请重新登录";

    /** One API answer: the envelope's status and message and the data (null for none). */
    static final class Answer {
        final int status;
        final String message;
        final JsonElement data;

        Answer(int status, String message, JsonElement data) {
            this.status = status;
            this.message = message;
            this.data = data;
        }
    }

    /** An HTML page and its HTTP status. */
    static final class Page {
        final int httpStatus;
        final String html;

        Page(int httpStatus, String html) {
            this.httpStatus = httpStatus;
            this.html = html;
        }
    }

    /** A refusal that ends the handling of a call. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    /** An account or a sub-account: a node of the account tree that devices belong to. */
    private static final class Node {
        String id;
        String pid;
        String name;
        String showname;
        String password;
        String phone;
        boolean isAccount;
        TrackingData.Account root;
    }

    private static final class Session {
        String token;
        Node node;
        long expires;
        double[] phoneLocation;
    }

    private static final class SmsCode {
        String phone;
        String code;
        long expires;
    }

    private static final long SMS_CODE_SECONDS = 300;
    private static final Pattern MOBILE = Pattern.compile("1[3-9][0-9]{9}");
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9][0-9\\-]{4,19}");

    private final TrackingData data;
    private final long startMillis;
    private final long startSeconds;
    private final String selfHost;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Node> nodesByName = new LinkedHashMap<>();
    private final Map<String, Node> nodesById = new HashMap<>();
    private final Map<String, TrackingData.Device> devices = new LinkedHashMap<>();
    private final Map<String, TrackingData.Track> tracks = new HashMap<>();
    private final Map<String, TrackingData.Fence> fences = new HashMap<>();
    private final Map<String, TrackingData.Setting> settings = new HashMap<>();
    private final Map<Integer, String> alarmTypeNames = new LinkedHashMap<>();
    private final List<TrackingData.Alarm> alarms;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, SmsCode> smsCodes = new HashMap<>();
    private final Map<String, String> lastSmsByPhone = new HashMap<>();
    private final Map<String, String> pushIdByAccount = new HashMap<>();
    private final Map<String, Integer> adverEvents = new HashMap<>();
    private final List<String> uploadedLogs = new ArrayList<>();
    private final Map<String, byte[]> fileCache = new HashMap<>();
    private int nextFenceId = 3001;

    TrackingState(TrackingData data, long startMillis, String selfHost) {
        this.data = data;
        this.startMillis = startMillis;
        this.startSeconds = startMillis / 1000;
        this.selfHost = selfHost;
        for (TrackingData.Account a : data.accounts) {
            Node n = new Node();
            n.id = a.id;
            n.name = a.name;
            n.showname = a.showname;
            n.password = a.password;
            n.phone = a.phone;
            n.isAccount = true;
            n.root = a;
            nodesByName.put(n.name, n);
            nodesById.put(n.id, n);
        }
        for (TrackingData.SubAccount s : data.subAccounts) {
            Node n = new Node();
            n.id = s.id;
            n.pid = s.pid;
            n.name = s.name;
            n.showname = s.showname;
            n.password = s.password;
            n.phone = s.phone;
            nodesByName.put(n.name, n);
            nodesById.put(n.id, n);
        }
        for (Node n : nodesById.values()) {
            Node top = n;
            for (int hops = 0; !top.isAccount && hops < 32; hops++) {
                top = nodesById.get(top.pid);
            }
            if (!top.isAccount) {
                throw new IllegalStateException("sub-account " + n.name + " hangs under no account");
            }
            n.root = top.root;
        }
        for (TrackingData.Device d : data.devices) devices.put(d.imei, d);
        for (TrackingData.Track t : data.tracks) tracks.put(t.imei, t);
        for (TrackingData.Fence f : data.fences) {
            shape(f.shapeType, f.shapeParam == null ? "" : f.shapeParam);
            fences.put(f.imei, f);
            nextFenceId = Math.max(nextFenceId, parseIntOr(f.id, 0) + 1);
        }
        for (TrackingData.Setting s : data.settings) settings.put(s.imei, s);
        for (TrackingData.AlarmType t : data.alarmTypes) alarmTypeNames.put(t.id, t.name);
        alarms = new ArrayList<>(data.alarms);
    }

    // ------------------------------------------------------------------ entry

    /** Answers API code with the form fields; host is the Host header of the request (may be null). */
    synchronized Answer call(int code, Map<String, String> f, String host) {
        try {
            return dispatch(code, f, host == null || host.isEmpty() ? selfHost : host);
        } catch (Refusal r) {
            return new Answer(r.status, r.getMessage(), null);
        }
    }

    private Answer dispatch(int code, Map<String, String> f, String host) {
        switch (code) {
            case 2280: return ok(new JsonPrimitive(System.currentTimeMillis() + "," + selfHost));
            case 1001: return login(f);
            case 1065: return logout(f);
            case 1002: return accountLists(f);
            case 1005: return statesOfUser(f);
            case 1818: return devicesAndStatesOfUser(f);
            case 1003: return statesOfImeis(f);
            case 1819: return stateOfImei(f);
            case 1004: return history(f);
            case 1833: return search(f);
            case 1851: return subAccountLists(f);
            case 1034: return nearby(f);
            case 1006: return reverseGeocode(f);
            case 1007: return phoneLocation(f);
            case 1008: return fence(f);
            case 1009: return setFence(f);
            case 1015: return switchFence(f);
            case 1016:
                if (!f.containsKey("token")) {
                    return unsupported(code);
                }
                return fencePhone(f);
            case 1017: return deleteAlarms(f);
            case 1020: return updateDevice(f);
            case 1021: return new Answer(LOGIN_FAILED, "QQ登录服务不可用，无法绑定QQ号", null);
            case 1022: return new Answer(LOGIN_FAILED, "QQ登录服务不可用，请使用账号密码登录", null);
            case 1084:
                session(f);
                return new Answer(FAILED, "QQ登录服务不可用，无法解除绑定", null);
            case 1024: return sendBindCode(f);
            case 1025: return bindPhone(f);
            case 1032: return sendResetCode(f);
            case 1033: return resetPassword(f);
            case 1068: return setOverspeed(f);
            case 1071: return setAreaFence(f);
            case 1072: return deviceSetting(f);
            case 1512: return advers(host);
            case 1514: return adverEvent(f);
            case 1768: return searchBlacklist(f);
            case 2024: return version(f, host);
            case 2282: return uploadLog(f);
            case 2283: return appConfig(f);
            case 2575: return alarmCategories(f);
            case 2576: return alarmPage(f);
            default: return unsupported(code);
        }
    }

    private static Answer unsupported(int code) {
        return new Answer(FAILED, "不支持的接口 " + code, null);
    }

    private static Answer ok(JsonElement data) {
        return new Answer(OK, "成功", data);
    }

    // ------------------------------------------------------------------ accounts and sessions

    private Answer login(Map<String, String> f) {
        String account = str(f, "account").trim();
        Node node = nodesByName.get(account);
        if (node == null) {
            return new Answer(LOGIN_FAILED, "账号不存在", null);
        }
        if (node.password == null || !node.password.equals(str(f, "password"))) {
            return new Answer(LOGIN_FAILED, "密码错误", null);
        }
        pushIdByAccount.put(node.name, str(f, "pushId"));
        Session s = new Session();
        s.token = newToken();
        s.node = node;
        s.expires = nowSeconds() + data.sessionSeconds;
        sessions.put(s.token, s);

        JsonObject token = new JsonObject();
        token.addProperty("access_token", s.token);
        token.addProperty("account", node.name);
        token.addProperty("expires_in", data.sessionSeconds);
        token.addProperty("name", node.showname);
        token.addProperty("loginType", node.isAccount ? "P" : "C");
        token.addProperty("sp_addr", node.root.sp_addr);
        token.addProperty("sp_name", node.root.sp_name);
        token.addProperty("sp_phone", node.root.sp_phone);
        token.addProperty("sp_contact", node.root.sp_contact);
        token.addProperty("usertype", node.root.usertype);
        return ok(token);
    }

    private Answer logout(Map<String, String> f) {
        Session s = session(f);
        sessions.remove(s.token);
        return ok(null);
    }

    /** The live session of the call's token field; a missing, unknown or ended one is refused. */
    private Session session(Map<String, String> f) {
        Session s = sessions.get(str(f, "token"));
        if (s != null && s.expires <= nowSeconds()) {
            sessions.remove(s.token);
            s = null;
        }
        if (s == null) {
            throw new Refusal(SESSION_EXPIRED, SESSION_EXPIRED_MESSAGE);
        }
        return s;
    }

    /** The node called name (the session's own node when empty), which must be in the session's tree. */
    private Node user(Session s, String name) {
        if (name == null || name.trim().isEmpty()) {
            return s.node;
        }
        Node n = nodesByName.get(name.trim());
        if (n == null) {
            throw new Refusal(FAILED, "账号不存在");
        }
        if (!within(n, s.node)) {
            throw new Refusal(FAILED, "无权查看该账号");
        }
        return n;
    }

    /** The user field, or else the account field. */
    private Node userOrAccount(Session s, Map<String, String> f, String field) {
        String name = str(f, field);
        return user(s, name.trim().isEmpty() ? str(f, "account") : name);
    }

    private boolean within(Node n, Node top) {
        for (int hops = 0; n != null && hops < 32; hops++) {
            if (n == top) {
                return true;
            }
            n = n.pid == null ? null : nodesById.get(n.pid);
        }
        return false;
    }

    private List<Node> children(Node n) {
        List<Node> result = new ArrayList<>();
        for (Node c : nodesByName.values()) {
            if (n.id.equals(c.pid)) {
                result.add(c);
            }
        }
        return result;
    }

    /** The devices of the node and of the sub-accounts beneath it, in data order. */
    private List<TrackingData.Device> devicesOf(Node n) {
        List<TrackingData.Device> result = new ArrayList<>();
        for (TrackingData.Device d : devices.values()) {
            if (within(nodesByName.get(d.customer_name), n)) {
                result.add(d);
            }
        }
        return result;
    }

    private TrackingData.Device device(Session s, String imei) {
        TrackingData.Device d = devices.get(imei == null ? "" : imei.trim());
        if (d == null || !within(nodesByName.get(d.customer_name), s.node)) {
            throw new Refusal(FAILED, "设备不存在");
        }
        return d;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ lists and states

    private Answer accountLists(Map<String, String> f) {
        Session s = session(f);
        Node n = userOrAccount(s, f, "user");
        JsonObject lists = new JsonObject();
        lists.add("subAccounts", subAccountsJson(children(n)));
        lists.add("devices", devicesJson(devicesOf(n)));
        return ok(lists);
    }

    private Answer subAccountLists(Map<String, String> f) {
        Session s = session(f);
        Node n = userOrAccount(s, f, "name");
        JsonObject lists = new JsonObject();
        lists.add("subAccounts", subAccountsJson(children(n)));
        lists.add("devices", devicesJson(devicesOf(n)));
        return ok(lists);
    }

    private Answer statesOfUser(Map<String, String> f) {
        Session s = session(f);
        return ok(statesJson(devicesOf(userOrAccount(s, f, "user"))));
    }

    private Answer devicesAndStatesOfUser(Map<String, String> f) {
        Session s = session(f);
        List<TrackingData.Device> list = devicesOf(userOrAccount(s, f, "user"));
        JsonObject lists = new JsonObject();
        lists.add("devices", devicesJson(list));
        lists.add("states", statesJson(list));
        return ok(lists);
    }

    private Answer statesOfImeis(Map<String, String> f) {
        Session s = session(f);
        List<TrackingData.Device> list = new ArrayList<>();
        for (String imei : str(f, "imeis").split(",")) {
            TrackingData.Device d = devices.get(imei.trim());
            if (d != null && within(nodesByName.get(d.customer_name), s.node) && !list.contains(d)) {
                list.add(d);
            }
        }
        if (list.isEmpty()) {
            return new Answer(FAILED, "设备不存在", null);
        }
        return ok(statesJson(list));
    }

    private Answer stateOfImei(Map<String, String> f) {
        Session s = session(f);
        return ok(stateJson(device(s, str(f, "imei")), System.currentTimeMillis()));
    }

    /** A device's track from startTime to endTime (Unix seconds), oldest first; limit 0 is all of it. */
    private Answer history(Map<String, String> f) {
        TrackingData.Device d = device(session(f), str(f, "imei"));
        int limit = integer(f, "limit", 0);
        JsonArray points = new JsonArray();
        for (JsonObject p : trackPoints(d.imei, longer(f, "startTime", 0), longer(f, "endTime", 0),
                limit > 0 ? limit : Integer.MAX_VALUE)) {
            p.addProperty("imei", d.imei);
            points.add(p);
        }
        return ok(points);
    }

    private Answer search(Map<String, String> f) {
        Session s = session(f);
        Node scope = integer(f, "searchAll", 0) == 1 ? s.node : userOrAccount(s, f, "user");
        String keyword = str(f, "keyword").trim().toLowerCase(Locale.ROOT);
        List<TrackingData.Device> found = new ArrayList<>();
        for (TrackingData.Device d : devicesOf(scope)) {
            if (keyword.isEmpty() || contains(d.name, keyword) || contains(d.number, keyword)
                    || contains(d.imei, keyword)) {
                found.add(d);
            }
        }
        JsonObject lists = new JsonObject();
        lists.add("devices", devicesJson(found));
        lists.add("states", statesJson(found));
        return ok(lists);
    }

    /**
     * The session's devices in the box east/north/west/south (the app sends the corners of its
     * map there), or, when that box is empty, within radius metres of lng/lat.
     */
    private Answer nearby(Map<String, String> f) {
        Session s = session(f);
        double east = dbl(f, "east");
        double north = dbl(f, "north");
        double west = dbl(f, "west");
        double south = dbl(f, "south");
        double lng = dbl(f, "lng");
        double lat = dbl(f, "lat");
        double radius = dbl(f, "radius");
        boolean box = east > west && north > south;
        long now = System.currentTimeMillis();
        List<TrackingData.Device> found = new ArrayList<>();
        for (TrackingData.Device d : devicesOf(s.node)) {
            double[] p = position(d, now);
            if (box ? p[1] >= west && p[1] <= east && p[0] >= south && p[0] <= north
                    : distance(lat, lng, p[0], p[1]) <= radius) {
                found.add(d);
            }
        }
        JsonObject lists = new JsonObject();
        lists.add("devices", devicesJson(found));
        lists.add("states", statesJson(found));
        return ok(lists);
    }

    private JsonArray subAccountsJson(List<Node> nodes) {
        JsonArray array = new JsonArray();
        for (Node n : nodes) {
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id);
            o.addProperty("pid", n.pid);
            o.addProperty("name", n.name);
            o.addProperty("showname", n.showname);
            array.add(o);
        }
        return array;
    }

    private JsonArray devicesJson(List<TrackingData.Device> list) {
        JsonArray array = new JsonArray();
        for (TrackingData.Device d : list) {
            Node customer = nodesByName.get(d.customer_name);
            JsonObject o = new JsonObject();
            o.addProperty("imei", d.imei);
            o.addProperty("name", d.name);
            o.addProperty("number", d.number);
            o.addProperty("owner", d.owner);
            o.addProperty("dev_type", d.dev_type);
            o.addProperty("in_time", d.in_time);
            o.addProperty("out_time", d.out_time);
            o.addProperty("efence_support", d.efence_support);
            o.addProperty("tel", d.tel);
            o.addProperty("customer_id", parseIntOr(customer.id, 0));
            o.addProperty("customer_name", customer.name);
            o.addProperty("customer_showname", customer.showname);
            o.addProperty("phone", d.phone);
            o.addProperty("group_id", d.group_id);
            o.addProperty("group_name", d.group_name);
            array.add(o);
        }
        return array;
    }

    private JsonArray statesJson(List<TrackingData.Device> list) {
        long now = System.currentTimeMillis();
        JsonArray array = new JsonArray();
        for (TrackingData.Device d : list) {
            array.add(stateJson(d, now));
        }
        return array;
    }

    /** The state kind of the device at nowSec: the data's, except that a passed out_time means EXPIRE. */
    private String kind(TrackingData.Device d, long nowSec) {
        if (d.out_time > 0 && d.out_time <= nowSec) {
            return "EXPIRE";
        }
        return d.status.state.toUpperCase(Locale.ROOT);
    }

    /**
     * The device's state at the moment nowMillis, in DeviceState's fields. device_info_new carries
     * the server's state code, which DeviceState.getState() maps: 0 moving, 4 stopped, 3 offline,
     * 1 disabled, 2 expired. seconds is how long the device has been in that state (for an expired
     * device: since it expired).
     */
    private JsonObject stateJson(TrackingData.Device d, long nowMillis) {
        long now = nowMillis / 1000;
        TrackingData.Status st = d.status;
        String kind = kind(d, now);
        long changed = Math.min(startSeconds - st.since, now);
        double[] p = position(d, nowMillis);
        int acc = st.acc == null ? -1 : st.acc;
        int code;
        long gps;
        long heart;
        long seconds;
        long accSeconds = 0;
        int speed = 0;
        switch (kind) {
            case "RUNNING":
                code = 0;
                gps = now;
                heart = now;
                seconds = now - changed;
                speed = (int) p[2];
                acc = 1;
                accSeconds = seconds;
                break;
            case "STOP":
                code = 4;
                gps = changed;
                heart = Math.max(changed, now - Math.floorMod(now - startSeconds, 60L));
                seconds = now - changed;
                acc = 0;
                accSeconds = seconds;
                break;
            case "OFFLINE":
                code = 3;
                gps = changed;
                heart = changed;
                seconds = now - changed;
                break;
            case "DISABLE":
                code = 1;
                gps = changed;
                heart = changed;
                seconds = 0;
                break;
            case "EXPIRE":
                code = 2;
                gps = Math.min(changed, d.out_time > 0 ? d.out_time : changed);
                heart = gps;
                seconds = d.out_time > 0 ? Math.max(0, now - d.out_time) : now - changed;
                break;
            default:
                throw new IllegalStateException("unknown state " + st.state + " of " + d.imei);
        }
        if (!kind.equals("RUNNING") && !kind.equals("STOP")) {
            acc = -1;
        }
        int info = 0;
        if (p[0] != 0 || p[1] != 0) info |= 0x0001;
        if (p[0] < 0) info |= 0x0002;
        if (p[1] > 0) info |= 0x0004;
        if (acc == 1) info |= 0x2000;

        JsonObject o = new JsonObject();
        o.addProperty("imei", d.imei);
        o.addProperty("device_info_new", code);
        o.addProperty("seconds", seconds);
        o.addProperty("device_info", info);
        o.addProperty("lng", round6(p[1]));
        o.addProperty("lat", round6(p[0]));
        o.addProperty("course", (int) p[3]);
        o.addProperty("speed", speed);
        o.addProperty("server_time", now);
        o.addProperty("gps_time", gps);
        o.addProperty("sys_time", gps);
        o.addProperty("heart_time", heart);
        o.addProperty("acc", acc);
        o.addProperty("acc_seconds", accSeconds);
        if (st.locationType != null) o.addProperty("locationType", st.locationType);
        if (st.power != null) o.addProperty("power", st.power);
        return o;
    }

    /**
     * lat, lng, speed and course of the device at nowMillis. A moving device with a loop track is
     * where it has got to on its lap, driving since its state began; any other device is where its
     * state puts it.
     */
    private double[] position(TrackingData.Device d, long nowMillis) {
        TrackingData.Status st = d.status;
        TrackingData.Track t = tracks.get(d.imei);
        if (t != null && t.loop && kind(d, nowMillis / 1000).equals("RUNNING")) {
            List<TrackingData.Point> pts = t.points;
            long first = pts.get(0).gps_time;
            double lap = pts.get(pts.size() - 1).gps_time - first;
            double since = (nowMillis - (startMillis - st.since * 1000)) / 1000.0;
            double phase = first + ((since % lap) + lap) % lap;
            for (int i = 0; i + 1 < pts.size(); i++) {
                TrackingData.Point a = pts.get(i);
                TrackingData.Point b = pts.get(i + 1);
                if (phase >= a.gps_time && phase <= b.gps_time) {
                    double k = (phase - a.gps_time) / (double) (b.gps_time - a.gps_time);
                    return new double[] {a.lat + (b.lat - a.lat) * k, a.lng + (b.lng - a.lng) * k, b.speed, b.course};
                }
            }
        }
        return new double[] {st.lat, st.lng, st.speed, st.course};
    }

    /**
     * The device's track points (lat, lng, speed, course, gps_time in Unix seconds) from fromSec to
     * toSec and no later than now, oldest first, at most limit of them. For the history API.
     */
    private List<JsonObject> trackPoints(String imei, long fromSec, long toSec, int limit) {
        List<JsonObject> result = new ArrayList<>();
        TrackingData.Track t = tracks.get(imei);
        TrackingData.Device d = devices.get(imei);
        if (t == null || d == null) {
            return result;
        }
        long end = Math.min(toSec, nowSeconds());
        List<TrackingData.Point> pts = t.points;
        if (!t.loop) {
            for (TrackingData.Point p : pts) {
                long time = startSeconds + p.gps_time;
                if (time >= fromSec && time <= end && result.size() < limit) {
                    result.add(pointJson(p, time));
                }
            }
            return result;
        }
        long first = pts.get(0).gps_time;
        long lap = pts.get(pts.size() - 1).gps_time - first;
        long moveStart = startSeconds - d.status.since;
        long lapIndex = Math.max(0, (fromSec - moveStart) / lap - 1);
        for (; moveStart + lapIndex * lap <= end && result.size() < limit; lapIndex++) {
            for (int i = lapIndex == 0 ? 0 : 1; i < pts.size(); i++) {
                TrackingData.Point p = pts.get(i);
                long time = moveStart + lapIndex * lap + (p.gps_time - first);
                if (time >= fromSec && time <= end && result.size() < limit) {
                    result.add(pointJson(p, time));
                }
            }
        }
        return result;
    }

    private static JsonObject pointJson(TrackingData.Point p, long time) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p.lat);
        o.addProperty("lng", p.lng);
        o.addProperty("speed", p.speed);
        o.addProperty("course", p.course);
        o.addProperty("gps_time", time);
        return o;
    }

    // ------------------------------------------------------------------ places

    private Answer reverseGeocode(Map<String, String> f) {
        session(f);
        return ok(new JsonPrimitive(address(dbl(f, "lat"), dbl(f, "lng"))));
    }

    /** The address of the nearest place in the table, with how far away it is. */
    String address(double lat, double lng) {
        TrackingData.Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (TrackingData.Place p : data.places) {
            double dist = distance(lat, lng, p.lat, p.lng);
            if (dist < bestDistance) {
                best = p;
                bestDistance = dist;
            }
        }
        if (best == null || bestDistance > 30000) {
            return String.format(Locale.ROOT, "未知地点(纬度%.5f, 经度%.5f)", lat, lng);
        }
        if (bestDistance < 30) {
            return best.address + best.name;
        }
        if (bestDistance < 1000) {
            return best.address + best.name + "附近" + Math.round(bestDistance) + "米";
        }
        return best.address + best.name + String.format(Locale.ROOT, "附近%.1f公里", bestDistance / 1000);
    }

    private Answer phoneLocation(Map<String, String> f) {
        Session s = session(f);
        String[] parts = str(f, "location").split(",");
        if (parts.length != 2) {
            throw new Refusal(FAILED, "参数错误: location");
        }
        s.phoneLocation = new double[] {number(parts[0], "location"), number(parts[1], "location")};
        return ok(null);
    }

    // ------------------------------------------------------------------ fences and settings

    private Answer fence(Map<String, String> f) {
        Session s = session(f);
        TrackingData.Fence fence = fences.get(device(s, str(f, "imei")).imei);
        return ok(fence == null ? null : fenceJson(fence));
    }

    private Answer setFence(Map<String, String> f) {
        Session s = session(f);
        TrackingData.Device d = device(s, str(f, "imei"));
        if (!d.efence_support) {
            return new Answer(FAILED, "该设备不支持电子围栏", null);
        }
        int shapeType = integer(f, "shapeType", 0);
        String shapeParam = str(f, "shapeParam").trim();
        shape(shapeType, shapeParam);
        int validate = integer(f, "validate", 1);
        if (validate != 0 && validate != 1) {
            throw new Refusal(FAILED, "参数错误: validate");
        }
        TrackingData.Fence old = fences.get(d.imei);
        TrackingData.Fence fence = new TrackingData.Fence();
        fence.imei = d.imei;
        fence.id = old == null ? String.valueOf(nextFenceId++) : old.id;
        fence.shapeType = shapeType;
        fence.shapeParam = shapeParam;
        fence.validateFlag = validate;
        fence.phoneNum = old == null ? null : old.phoneNum;
        fences.put(d.imei, fence);
        return ok(null);
    }

    private Answer switchFence(Map<String, String> f) {
        Session s = session(f);
        TrackingData.Device d = device(s, str(f, "imei"));
        int validate = integer(f, "validate", -1);
        if (validate != 0 && validate != 1) {
            throw new Refusal(FAILED, "参数错误: validate");
        }
        TrackingData.Fence fence = fences.get(d.imei);
        if (fence == null) {
            if (validate == 0) {
                return ok(null);
            }
            return new Answer(FAILED, "该设备还没有设置围栏", null);
        }
        checkFenceId(fence, str(f, "fenceId"));
        fence.validateFlag = validate;
        return ok(null);
    }

    private Answer fencePhone(Map<String, String> f) {
        Session s = session(f);
        TrackingData.Device d = device(s, str(f, "imei"));
        TrackingData.Fence fence = fences.get(d.imei);
        if (fence == null) {
            return new Answer(FAILED, "该设备还没有设置围栏", null);
        }
        checkFenceId(fence, str(f, "fenceId"));
        String phone = str(f, "phone").trim();
        if (!phone.isEmpty() && !PHONE.matcher(phone).matches()) {
            return new Answer(FAILED, "手机号码格式不正确", null);
        }
        fence.phoneNum = phone.isEmpty() ? null : phone;
        return ok(null);
    }

    private static void checkFenceId(TrackingData.Fence fence, String fenceId) {
        String id = fenceId.trim();
        if (!id.isEmpty() && !id.equals("0") && !id.equals(fence.id)) {
            throw new Refusal(FAILED, "围栏不存在");
        }
    }

    /**
     * lat, lng and radius of a fence shape as the app writes it: circle 1 "lat,lng,radius",
     * polygon 2 "lng,lat;lng,lat;..." (at least three corners; the centre is their mean).
     */
    private static double[] shape(int shapeType, String param) {
        if (shapeType == 1) {
            String[] parts = param.split(",");
            if (parts.length != 3) {
                throw new Refusal(FAILED, "围栏参数错误");
            }
            double lat = number(parts[0], "shapeParam");
            double lng = number(parts[1], "shapeParam");
            double radius = number(parts[2], "shapeParam");
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180 || radius < 1 || radius > 100000) {
                throw new Refusal(FAILED, "围栏参数错误");
            }
            return new double[] {lat, lng, Math.round(radius)};
        }
        if (shapeType == 2) {
            double lat = 0;
            double lng = 0;
            int corners = 0;
            for (String corner : param.split(";")) {
                if (corner.trim().isEmpty()) {
                    continue;
                }
                String[] parts = corner.split(",");
                if (parts.length != 2) {
                    throw new Refusal(FAILED, "围栏参数错误");
                }
                double x = number(parts[0], "shapeParam");
                double y = number(parts[1], "shapeParam");
                if (Math.abs(y) > 90 || Math.abs(x) > 180) {
                    throw new Refusal(FAILED, "围栏参数错误");
                }
                lng += x;
                lat += y;
                corners++;
            }
            if (corners < 3) {
                throw new Refusal(FAILED, "多边形围栏至少需要3个点");
            }
            return new double[] {lat / corners, lng / corners, 0};
        }
        throw new Refusal(FAILED, "围栏类型错误");
    }

    private static JsonObject fenceJson(TrackingData.Fence fence) {
        double[] shape = shape(fence.shapeType, fence.shapeParam);
        JsonObject o = new JsonObject();
        o.addProperty("id", fence.id);
        o.addProperty("shapeType", fence.shapeType);
        o.addProperty("shapeParam", fence.shapeParam);
        o.addProperty("lat", round6(shape[0]));
        o.addProperty("lng", round6(shape[1]));
        o.addProperty("radius", (int) shape[2]);
        o.addProperty("validateFlag", fence.validateFlag);
        if (fence.phoneNum != null) o.addProperty("phoneNum", fence.phoneNum);
        return o;
    }

    private TrackingData.Setting setting(TrackingData.Device d) {
        TrackingData.Setting s = settings.get(d.imei);
        if (s == null) {
            s = new TrackingData.Setting();
            s.imei = d.imei;
            settings.put(d.imei, s);
        }
        if (s.overspeed == null) {
            s.overspeed = new TrackingData.Overspeed();
            s.overspeed.speed = data.defaultOverspeed > 0 ? data.defaultOverspeed : 120;
        }
        return s;
    }

    private Answer deviceSetting(Map<String, String> f) {
        Session s = session(f);
        TrackingData.Device d = device(s, str(f, "imei"));
        TrackingData.Setting setting = setting(d);
        JsonObject o = new JsonObject();
        TrackingData.Fence fence = fences.get(d.imei);
        if (fence != null) o.add("fence", fenceJson(fence));
        if (setting.areaFence != null) {
            JsonObject area = new JsonObject();
            area.addProperty("flag", setting.areaFence.flag);
            area.addProperty("id", setting.areaFence.id);
            area.addProperty("province", setting.areaFence.province);
            area.addProperty("city", setting.areaFence.city);
            area.addProperty("district", setting.areaFence.district);
            o.add("areaFence", area);
        }
        JsonObject overspeed = new JsonObject();
        overspeed.addProperty("flag", setting.overspeed.flag);
        overspeed.addProperty("speed", setting.overspeed.speed);
        o.add("overspeed", overspeed);
        return ok(o);
    }

    private Answer setOverspeed(Map<String, String> f) {
        Session s = session(f);
        TrackingData.Setting setting = setting(device(s, str(f, "imei")));
        boolean on = bool(f, "on");
        int speed = integer(f, "speed", setting.overspeed.speed);
        if (on && (speed < 1 || speed > 300)) {
            return new Answer(FAILED, "超速值须在1到300公里/小时之间", null);
        }
        setting.overspeed.flag = on;
        if (on) {
            setting.overspeed.speed = speed;
        }
        return ok(null);
    }

    private Answer setAreaFence(Map<String, String> f) {
        Session s = session(f);
        TrackingData.Setting setting = setting(device(s, str(f, "imei")));
        boolean on = bool(f, "on");
        String areaId = str(f, "areaId").trim();
        if (on && !areaId.isEmpty() && (setting.areaFence == null || !areaId.equals(setting.areaFence.id))) {
            if (!data.regions.containsKey(areaId)) {
                return new Answer(FAILED, "区域不存在", null);
            }
            // a province's code ends in 0000; its cities share its first two digits
            setting.areaFence = new TrackingData.AreaFence();
            setting.areaFence.id = areaId;
            setting.areaFence.province = data.regions.get(areaId.substring(0, 2) + "0000");
            setting.areaFence.city = areaId.endsWith("0000") ? "" : data.regions.get(areaId);
            setting.areaFence.district = "";
        } else if (setting.areaFence == null || (!areaId.isEmpty() && !areaId.equals(setting.areaFence.id))) {
            return new Answer(FAILED, "区域围栏不存在", null);
        }
        setting.areaFence.flag = on;
        return ok(null);
    }

    private Answer updateDevice(Map<String, String> f) {
        Session s = session(f);
        TrackingData.Device d = device(s, str(f, "imei"));
        String name = str(f, "name").trim();
        if (name.isEmpty()) {
            return new Answer(FAILED, "设备名称不能为空", null);
        }
        if (name.length() > 32) {
            return new Answer(FAILED, "设备名称不能超过32个字", null);
        }
        String phone = str(f, "phone").trim();
        if (!phone.isEmpty() && !PHONE.matcher(phone).matches()) {
            return new Answer(FAILED, "电话号码格式不正确", null);
        }
        d.name = name;
        d.phone = phone;
        d.number = str(f, "number").trim();
        return ok(null);
    }

    // ------------------------------------------------------------------ alarms

    /** The alarms of the imei, or of all the session's devices when imei is empty. */
    private List<TrackingData.Alarm> alarmsIn(Session s, String imei) {
        List<TrackingData.Alarm> result = new ArrayList<>();
        if (!imei.trim().isEmpty()) {
            TrackingData.Device d = device(s, imei);
            for (TrackingData.Alarm a : alarms) {
                if (a.imei.equals(d.imei)) result.add(a);
            }
            return result;
        }
        for (TrackingData.Alarm a : alarms) {
            if (within(nodesByName.get(devices.get(a.imei).customer_name), s.node)) result.add(a);
        }
        return result;
    }

    private long alarmTime(TrackingData.Alarm a) {
        return startSeconds - a.ago;
    }

    private String alarmTypeName(int id) {
        String name = alarmTypeNames.get(id);
        return name == null ? "其他报警" : name;
    }

    private Answer alarmCategories(Map<String, String> f) {
        Session s = session(f);
        long time = longer(f, "time", 0);
        Map<Integer, long[]> byType = new LinkedHashMap<>(); // type -> {count after time, latest}
        for (TrackingData.Alarm a : alarmsIn(s, str(f, "imei"))) {
            long[] c = byType.computeIfAbsent(a.alarm_type_id, k -> new long[] {0, 0});
            long t = alarmTime(a);
            if (t > time) c[0]++;
            c[1] = Math.max(c[1], t);
        }
        List<Map.Entry<Integer, long[]>> entries = new ArrayList<>(byType.entrySet());
        entries.sort((x, y) -> Long.compare(y.getValue()[1], x.getValue()[1]));
        JsonArray items = new JsonArray();
        for (Map.Entry<Integer, long[]> e : entries) {
            JsonObject o = new JsonObject();
            o.addProperty("alarm_type_id", e.getKey());
            o.addProperty("alarm_type", alarmTypeName(e.getKey()));
            o.addProperty("alarm_num", e.getValue()[0]);
            o.addProperty("send_time", e.getValue()[1]);
            o.addProperty("alarm_num_alias", 0);
            o.addProperty("isAlias", false);
            items.add(o);
        }
        return ok(alarmBean(items));
    }

    /**
     * A page of alarms, newest first: time 0 gives the newest pageSize; "pre" the pageSize just
     * older than time; "next" the pageSize just newer than time. alarmTypeId -1 means all types.
     */
    private Answer alarmPage(Map<String, String> f) {
        Session s = session(f);
        String pageType = str(f, "pageType");
        if (!pageType.equals("pre") && !pageType.equals("next")) {
            throw new Refusal(FAILED, "参数错误: pageType");
        }
        int pageSize = Math.max(1, Math.min(100, integer(f, "pageSize", 15)));
        int typeId = integer(f, "alarmTypeId", -1);
        long time = longer(f, "time", 0);
        List<TrackingData.Alarm> list = new ArrayList<>();
        for (TrackingData.Alarm a : alarmsIn(s, str(f, "imei"))) {
            if (typeId < 0 || a.alarm_type_id == typeId) list.add(a);
        }
        list.sort((x, y) -> {
            int byTime = Long.compare(alarmTime(y), alarmTime(x));
            return byTime != 0 ? byTime : y.id.compareTo(x.id);
        });
        List<TrackingData.Alarm> page;
        if (time <= 0) {
            page = list.subList(0, Math.min(pageSize, list.size()));
        } else if (pageType.equals("pre")) {
            int from = 0;
            while (from < list.size() && alarmTime(list.get(from)) >= time) from++;
            page = list.subList(from, Math.min(from + pageSize, list.size()));
        } else {
            int newer = 0;
            while (newer < list.size() && alarmTime(list.get(newer)) > time) newer++;
            page = list.subList(Math.max(0, newer - pageSize), newer);
        }
        JsonArray items = new JsonArray();
        for (TrackingData.Alarm a : page) {
            TrackingData.Device d = devices.get(a.imei);
            JsonObject o = new JsonObject();
            o.addProperty("id", a.id);
            o.addProperty("alarm_time", alarmTime(a));
            o.addProperty("gps_time", alarmTime(a));
            o.addProperty("dev_type", d.dev_type);
            o.addProperty("dev_name", d.name);
            o.addProperty("speed", a.speed);
            o.addProperty("gps_status", a.gps_status == null ? "0" : a.gps_status);
            o.addProperty("dir", String.valueOf(a.course));
            o.addProperty("address", address(a.lat, a.lng));
            o.addProperty("lng", a.lng);
            o.addProperty("lat", a.lat);
            o.addProperty("alarm_type", alarmTypeName(a.alarm_type_id));
            o.addProperty("alarm_type_id", a.alarm_type_id);
            items.add(o);
        }
        return ok(alarmBean(items));
    }

    private static JsonObject alarmBean(JsonArray items) {
        JsonObject bean = new JsonObject();
        bean.addProperty("errorcode", 0);
        bean.addProperty("msg", "成功");
        bean.addProperty("success", true);
        bean.add("data", items);
        return bean;
    }

    private Answer deleteAlarms(Map<String, String> f) {
        Session s = session(f);
        Set<String> ids = new HashSet<>();
        for (String id : str(f, "alarmIds").split(",")) {
            if (!id.trim().isEmpty()) ids.add(id.trim());
        }
        if (ids.isEmpty()) {
            return new Answer(FAILED, "请选择要删除的报警", null);
        }
        Set<TrackingData.Alarm> visible = new HashSet<>(alarmsIn(s, ""));
        int removed = 0;
        for (Iterator<TrackingData.Alarm> it = alarms.iterator(); it.hasNext(); ) {
            TrackingData.Alarm a = it.next();
            if (ids.contains(a.id) && visible.contains(a)) {
                it.remove();
                removed++;
            }
        }
        if (removed == 0) {
            return new Answer(FAILED, "报警不存在", null);
        }
        return ok(null);
    }

    // ------------------------------------------------------------------ phone binding and password reset

    private Answer sendBindCode(Map<String, String> f) {
        Session s = session(f);
        String phone = str(f, "phone").trim();
        if (!MOBILE.matcher(phone).matches()) {
            return new Answer(FAILED, "手机号码格式不正确", null);
        }
        sendCode("bind:" + s.node.name, phone);
        return new Answer(OK, "验证码已发送", null);
    }

    private Answer bindPhone(Map<String, String> f) {
        Session s = session(f);
        String phone = str(f, "phone").trim();
        if (!checkCode("bind:" + s.node.name, phone, str(f, "smsCode").trim())) {
            return new Answer(FAILED, "验证码错误或已过期", null);
        }
        s.node.phone = phone;
        return new Answer(OK, "手机号绑定成功", null);
    }

    private Answer sendResetCode(Map<String, String> f) {
        Node n = nodesByName.get(str(f, "account").trim());
        if (n == null || n.password == null) {
            return new Answer(FAILED, "账号不存在", null);
        }
        if (n.phone == null || n.phone.isEmpty()) {
            return new Answer(FAILED, "该账号未绑定手机号，无法找回密码", null);
        }
        sendCode("reset:" + n.name, n.phone);
        String masked = n.phone.length() >= 11
                ? n.phone.substring(0, 3) + "****" + n.phone.substring(n.phone.length() - 4) : n.phone;
        return new Answer(OK, "验证码已发送至" + masked, null);
    }

    private Answer resetPassword(Map<String, String> f) {
        Node n = nodesByName.get(str(f, "account").trim());
        if (n == null || n.password == null) {
            return new Answer(FAILED, "账号不存在", null);
        }
        String password = str(f, "newPassword");
        if (password.length() < 6 || password.length() > 20) {
            return new Answer(FAILED, "新密码须为6到20位", null);
        }
        if (!checkCode("reset:" + n.name, n.phone, str(f, "smsCode").trim())) {
            return new Answer(FAILED, "验证码错误或已过期", null);
        }
        n.password = password;
        return new Answer(OK, "密码已重置", null);
    }

    /**
     * No text message is sent here. The six-digit code is only stored under its purpose for
     * checkCode, and under the phone number for lastSmsCode to read back. The service this
     * imitates delivers the code to the phone by SMS.
     */
    private void sendCode(String purpose, String phone) {
        SmsCode c = new SmsCode();
        c.phone = phone;
        c.code = String.format("%06d", random.nextInt(1000000));
        c.expires = nowSeconds() + SMS_CODE_SECONDS;
        smsCodes.put(purpose, c);
        lastSmsByPhone.put(phone, c.code);
    }

    /** Whether code is the live code of the purpose sent to phone; a right code is used up. */
    private boolean checkCode(String purpose, String phone, String code) {
        SmsCode c = smsCodes.get(purpose);
        if (c == null || c.expires <= nowSeconds() || !c.phone.equals(phone) || !c.code.equals(code)) {
            return false;
        }
        smsCodes.remove(purpose);
        return true;
    }

    synchronized String pushId(String account) {
        return pushIdByAccount.get(account);
    }

    synchronized String lastSmsCode(String phone) {
        return lastSmsByPhone.get(phone);
    }

    // ------------------------------------------------------------------ adverts, blacklist, app

    private Answer advers(String host) {
        JsonArray array = new JsonArray();
        for (TrackingData.Adver a : data.advers) {
            JsonObject o = new JsonObject();
            o.addProperty("adverId", a.adverId);
            o.addProperty("cityCode", a.cityCode);
            o.addProperty("type", a.type);
            o.addProperty("adverUrl", "http://" + host + "/files/" + a.file);
            o.addProperty("adverJpumpUrl", "http://" + host + "/adver/" + a.adverId);
            byte[] image = file(a.file);
            if (image != null) o.addProperty("md5", md5(image));
            o.addProperty("adverType", a.adverType);
            array.add(o);
        }
        return ok(array);
    }

    private Answer adverEvent(Map<String, String> f) {
        int id = integer(f, "adverId", 0);
        int event = integer(f, "event", 0);
        if (adver(id) == null) {
            return new Answer(FAILED, "广告不存在", null);
        }
        if (event != 1 && event != 2) {
            throw new Refusal(FAILED, "参数错误: event");
        }
        adverEvents.merge(id + ":" + event, 1, Integer::sum);
        return ok(null);
    }

    synchronized int adverEventCount(int adverId, int event) {
        return adverEvents.getOrDefault(adverId + ":" + event, 0);
    }

    private TrackingData.Adver adver(int id) {
        for (TrackingData.Adver a : data.advers) {
            if (a.adverId == id) return a;
        }
        return null;
    }

    private Answer searchBlacklist(Map<String, String> f) {
        session(f);
        String name = str(f, "name").trim();
        JsonArray array = new JsonArray();
        for (TrackingData.Blacklist b : data.blacklist) {
            if (name.isEmpty() || contains(b.user_name, name) || name.equals(b.id_card_no)
                    || name.equals(b.drive_card_no)) {
                JsonObject o = new JsonObject();
                o.addProperty("id_card_no", b.id_card_no);
                o.addProperty("customer_id", b.customer_id);
                o.addProperty("customer_name", b.customer_name);
                o.addProperty("create_time", b.create_time);
                o.addProperty("incident_desp", b.incident_desp);
                o.addProperty("incident_date", b.incident_date);
                o.addProperty("drive_card_no", b.drive_card_no);
                o.addProperty("sex", b.sex);
                o.addProperty("user_name", b.user_name);
                o.addProperty("customer_phone", b.customer_phone);
                array.add(o);
            }
        }
        return ok(array);
    }

    /** update is true when the data's version is newer than the one the app sends. */
    private Answer version(Map<String, String> f, String host) {
        String latest = data.version.verName == null ? "" : data.version.verName;
        boolean update = compareVersions(latest, str(f, "version")) > 0;
        JsonObject o = new JsonObject();
        o.addProperty("update", update);
        o.addProperty("verName", latest);
        if (update && data.version.apk != null) {
            o.addProperty("url", "http://" + host + "/files/" + data.version.apk);
        }
        return ok(o);
    }

    private Answer uploadLog(Map<String, String> f) {
        JsonObject info = logInfo(f);
        info.addProperty("log", str(f, "log"));
        uploadedLogs.add(info.toString());
        return ok(null);
    }

    private Answer appConfig(Map<String, String> f) {
        logInfo(f);
        JsonObject o = new JsonObject();
        o.addProperty("uploadLog", data.appConfig.uploadLog);
        o.addProperty("wifiOnly", data.appConfig.wifiOnly);
        return ok(o);
    }

    private static JsonObject logInfo(Map<String, String> f) {
        try {
            JsonElement info = JsonParser.parseString(str(f, "info"));
            if (info.isJsonObject()) {
                return info.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // answered below
        }
        throw new Refusal(FAILED, "参数错误: info");
    }

    synchronized void setLogPolicy(boolean uploadLog, boolean wifiOnly) {
        data.appConfig.uploadLog = uploadLog;
        data.appConfig.wifiOnly = wifiOnly;
    }

    synchronized void moveDevice(String imei, double lat, double lng) {
        devices.get(imei).status.lat = lat;
        devices.get(imei).status.lng = lng;
    }

    synchronized List<String> uploadedLogs() {
        return Collections.unmodifiableList(new ArrayList<>(uploadedLogs));
    }

    // ------------------------------------------------------------------ pages and files

    /** The generated PNG of a file named in the data file, or null. */
    synchronized byte[] file(String name) {
        byte[] bytes = fileCache.get(name);
        if (bytes == null) {
            for (TrackingData.FileSpec spec : data.files) {
                if (spec.name.equals(name)) {
                    // Each named file is produced as a single-colour PNG of the listed size (64
                    // when no size is given) and colour, rather than served as a stored picture.
                    // The bytes are cached, so later calls return the same array, and the md5 sent
                    // with the adverts stays stable.
                    bytes = Png.solid(spec.size > 0 ? spec.size : 64, Png.color(spec.color));
                    fileCache.put(name, bytes);
                }
            }
        }
        return bytes;
    }

    synchronized Page adverPage(String id) {
        TrackingData.Adver a = adver(parseIntOr(id, -1));
        if (a == null) {
            return new Page(404, html("广告", "<p>广告不存在</p>"));
        }
        return new Page(200, html(a.title, "<h1>" + escape(a.title) + "</h1><img src=\"/files/"
                + escape(a.file) + "\" alt=\"\" style=\"max-width:100%\">"));
    }

    /** The command page of a device: the commands that its type supports. */
    synchronized Page commandsPage(Map<String, String> q) {
        Session s = sessions.get(str(q, "token"));
        if (s == null || s.expires <= nowSeconds()) {
            return new Page(401, html("设备指令", "<p>" + SESSION_EXPIRED_MESSAGE + "</p>"));
        }
        TrackingData.Device d = devices.get(str(q, "imei"));
        if (d == null || !within(nodesByName.get(d.customer_name), s.node)) {
            return new Page(404, html("设备指令", "<p>设备不存在</p>"));
        }
        List<TrackingData.Command> list = data.commands == null ? null : data.commands.get(d.dev_type);
        if (list == null && data.commands != null) {
            list = data.commands.get("*");
        }
        boolean online = !"true".equalsIgnoreCase(str(q, "offline"));
        StringBuilder body = new StringBuilder();
        body.append("<h1>").append(escape(d.name)).append(" (").append(escape(d.dev_type)).append(")</h1>");
        body.append("<p>IMEI ").append(escape(d.imei)).append(online ? "，设备在线，指令立即下发" : "，设备离线，指令将在上线后下发")
                .append("</p><ul id=\"commands\">");
        if (list != null) {
            for (TrackingData.Command c : list) {
                body.append("<li data-id=\"").append(c.id).append("\" data-type=\"").append(c.type).append("\">")
                        .append(escape(c.name)).append("</li>");
            }
        }
        body.append("</ul>");
        return new Page(200, html("设备指令", body.toString()));
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + escape(title)
                + "</title></head><body>" + body + "</body></html>";
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ helpers

    private long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    private static String str(Map<String, String> f, String name) {
        String value = f.get(name);
        return value == null ? "" : value;
    }

    private static int integer(Map<String, String> f, String name, int absent) {
        String value = str(f, name).trim();
        if (value.isEmpty()) {
            return absent;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Refusal(FAILED, "参数错误: " + name);
        }
    }

    private static long longer(Map<String, String> f, String name, long absent) {
        String value = str(f, name).trim();
        if (value.isEmpty()) {
            return absent;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new Refusal(FAILED, "参数错误: " + name);
        }
    }

    private static double dbl(Map<String, String> f, String name) {
        return number(str(f, name), name);
    }

    private static double number(String text, String name) {
        try {
            double value = Double.parseDouble(text.trim());
            if (!Double.isNaN(value) && !Double.isInfinite(value)) {
                return value;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new Refusal(FAILED, "参数错误: " + name);
    }

    private static boolean bool(Map<String, String> f, String name) {
        String value = str(f, name).trim();
        if (value.equals("true") || value.equals("1")) return true;
        if (value.equals("false") || value.equals("0")) return false;
        throw new Refusal(FAILED, "参数错误: " + name);
    }

    private static boolean contains(String text, String part) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static int parseIntOr(String text, int otherwise) {
        try {
            return Integer.parseInt(text);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static double round6(double value) {
        return Math.round(value * 1e6) / 1e6;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Compares dotted version names numerically ("2.0.10" > "2.0.9"); a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseIntOr(x[i].replaceAll("[^0-9]", ""), 0) : 0;
            int q = i < y.length ? parseIntOr(y[i].replaceAll("[^0-9]", ""), 0) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
