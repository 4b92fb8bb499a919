/*
 * Stand-in for the app's server, the API at pref "db_url" (".../wuc_ws/dpr.php/wuc?"): a small working replacement on
 * 127.0.0.1 with in-memory state. Requests are HTTP GETs with ACTION=..., the action's parameters and TOKEN=cookie
 * token; answers are JSON objects with RESPONSE_TYPE "1", or "0" and RESPONSE_ERROR_CODE (300 bad or unknown
 * parameter, 301 no valid TOKEN, 310 wrong password, 312 user exists, 318 DID not the user's, 329 wrong user name).
 */
package wucserver;

import com.opentok.android.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WucServer {

    /** A user account; tests set the public fields. Its INFO_STAMPs are computed from the fields. */
    public static class User {
        public int id;
        /** Null or empty for an account made through OAuth only. */
        public String password;
        public String oAuthType = "";
        public String companyName = "";
        public String logoUrl = "";
        public String flagUrl = "";
        public int rating;
        /** SERVICES.LOCATION of get_user_service_status: 1 on, 0 off. */
        public int locationService = 1;
        public boolean privacyAcked;
        /** Sent as PREFS by get_prefs (String, Integer or Boolean values). */
        public Map<String, Object> prefs = new LinkedHashMap<>();
        /** The ScreenConfig JSON fields sent by get_user_ux_actions (String or Integer values). */
        public Map<String, Object> screenConfig = new LinkedHashMap<>();
    }

    public static class Device {
        public int did;
        public int userId;
        public String version = "";
        public String countryCode = "";
        public String regId = "";
        public boolean invisible;
        /** The last location parameters sent (LAT, LNG, ...). */
        public Map<String, String> location = new LinkedHashMap<>();
    }

    /** A live session activated by a broadcaster's device. */
    public static class Room {
        public String sessionId;
        public String broadcasterId;
        public int did;
        public int userId;
        public String address;
    }

    /** A recording; listed once stopped. */
    public static class Archive {
        public String id;
        public String name;
        public String sessionId;
        public int did;
        public int userId;
        public String description;
        public long startedAt;
        public long stoppedAt;
    }

    /** One cookie token's sign-in. */
    static class Login {
        User user;
        int did = -1;
        String prefsStamp = "";
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<Integer, Device> devices = new LinkedHashMap<>();
    /** Live rooms by session id. */
    public final Map<String, Room> rooms = new LinkedHashMap<>();
    public final Map<String, Archive> archives = new LinkedHashMap<>();
    /** Answered pair requests: PAIR_STRING → TRIGGER (ACCEPT, REJECT, SWIPE_DISMISS). */
    public final Map<String, String> pairs = new LinkedHashMap<>();
    /** Every sendCoordinates' parameters, DID included. */
    public final List<Map<String, String>> coordinates = new ArrayList<>();
    /** Every request received: its parameters (first value of each), ACTION included. */
    public final List<Map<String, String>> log = new CopyOnWriteArrayList<>();
    /** The video service API key handed out in the prefs as "video_api_key". */
    public final String apiKey;

    final Map<String, Login> logins = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private int port;
    private int nextUserId = 1;
    private int nextDid = 101;
    private int nextArchive = 1;

    private WucServer() {
        apiKey = String.valueOf(40000000 + random.nextInt(10000000));
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static WucServer start() throws IOException {
        WucServer server = new WucServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.http.createContext("/wuc_ws/dpr.php/wuc", server::handle);
        server.http.start();
        server.port = server.http.getAddress().getPort();
        Session.connectionLeft = server::connectionLeft;
        return server;
    }

    public int port() {
        return port;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/wuc_ws/dpr.php/wuc?";
    }

    public void stop() {
        http.stop(0);
    }

    /** Starts a stopped server again at the same port, keeping its state. */
    public void restart() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/wuc_ws/dpr.php/wuc", this::handle);
        http.start();
    }

    /** Adds a user with the given password, the default prefs and a screen config with all five screens. */
    public synchronized User addUser(String email, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.password = password;
        u.prefs.put("IS_SHARE", "0");
        u.prefs.put("SHARE_MESSAGE", "");
        u.prefs.put("PRODUCTS_VERSION", "{\"android\":\"1.0.0\",\"android_pro\":\"1.0.0\"}");
        u.prefs.put("video_api_key", apiKey);
        String[] screens = { "map_screen", "viewer_screen", "start_cast_screen", "subs_screen", "archive_screen" };
        u.screenConfig.put("num_of_active_screens", screens.length);
        u.screenConfig.put("landing_page", "start_cast_screen");
        u.screenConfig.put("public_network", 0);
        u.screenConfig.put("theme_color", "#2196F3");
        u.screenConfig.put("text_color", "#FFFFFF");
        u.screenConfig.put("color_update", 0);
        for (String s : screens) {
            u.screenConfig.put(s, 1);
        }
        users.put(email, u);
        return u;
    }

    /** Adds a device to the user and returns its DID. */
    public synchronized int addDevice(User user) {
        Device d = new Device();
        d.did = nextDid++;
        d.userId = user.id;
        devices.put(d.did, d);
        return d.did;
    }

    /** Signs the user in on the given device (-1 for none) and returns the new cookie token. */
    public synchronized String signIn(User user, int did) {
        Login login = new Login();
        login.user = user;
        login.did = did;
        String token = newToken();
        logins.put(token, login);
        return token;
    }

    /** The actions received so far, in order. */
    public List<String> actions() {
        List<String> list = new ArrayList<>();
        for (Map<String, String> p : log) {
            list.add(p.get("ACTION"));
        }
        return list;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> q = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            q.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        Map<String, String> p = new LinkedHashMap<>();
        q.forEach((k, v) -> p.put(k, v.get(0)));
        log.add(p);

        Map<String, Object> r;
        try {
            r = answer(p.getOrDefault("ACTION", ""), p, q);
        } catch (NumberFormatException e) {
            r = error(300);
        }
        byte[] body = json(r).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private Map<String, Object> answer(String action, Map<String, String> p, Map<String, List<String>> q) {
        Map<String, Object> r = ok();
        switch (action) {
            case "user_exists":
                r.put("IS_EXISTS", users.containsKey(p.get("LOGIN_NAME")) ? 1 : 0);
                return r;
            case "signin":
            case "signin_by_o_auth":
            case "signup":
            case "signup_by_o_auth":
                return signIn(action.startsWith("signup"), p);
        }

        Login login = logins.get(p.getOrDefault("TOKEN", ""));
        if (login == null) {
            return error(301);
        }
        User user = login.user;
        int did = p.containsKey("DID") ? Integer.parseInt(p.get("DID")) : login.did;
        Device device = devices.get(did);
        if (action.startsWith("OpentokError_")) {
            // the report is kept in the log
            return r;
        }
        switch (action) {
            case "signout":
                logins.remove(p.get("TOKEN"));
                rooms.values().removeIf(room -> room.userId == user.id && room.did == did);
                return r;
            case "redim_ct": {
                logins.remove(p.get("TOKEN"));
                String token = newToken();
                logins.put(token, login);
                r.put("USER_COOKIE_TOKEN", token);
                return r;
            }
            case "prv_ack":
                user.privacyAcked = true;
                return r;
            case "get_prefs":
                login.prefsStamp = stamp(user.prefs);
                r.put("INFO_STAMP", login.prefsStamp);
                r.put("PREFS", user.prefs);
                return r;
            case "get_user_details":
                r.put("COMPANY_NAME", user.companyName);
                r.put("COMPANY_LOGO_URL", user.logoUrl);
                r.put("FLAG_URL", user.flagUrl);
                r.put("RATING", user.rating);
                r.put("INFO_STAMP", detailsStamp(user));
                return r;
            case "get_user_ux_actions":
                r.putAll(user.screenConfig);
                r.put("INFO_STAMP", stamp(user.screenConfig));
                return r;
            case "get_user_service_status":
                r.put("SERVICES", Map.of("LOCATION", user.locationService));
                return r;
            case "set_device":
                if (p.containsKey("DID")) {
                    if (device == null || device.userId != user.id) {
                        return error(318);
                    }
                } else {
                    device = devices.get(addDevice(user));
                }
                device.version = p.getOrDefault("VERSION", "");
                device.countryCode = p.getOrDefault("COUNTRY_CODE", "");
                login.did = device.did;
                r.put("DID", device.did);
                return r;
            case "get_device_to_remove":
                for (Device d : devices.values()) {
                    if (d.userId == user.id) {
                        r.put("DID", d.did);
                        return r;
                    }
                }
                return error(300);
            case "unset_device":
                if (device == null || device.userId != user.id) {
                    return error(318);
                }
                devices.remove(did);
                for (Login l : logins.values()) {
                    if (l.did == did) {
                        l.did = -1;
                    }
                }
                return r;
        }

        // the actions below are made on the user's own device (the DID given, or the sign-in's)
        if (device != null && device.userId != user.id) {
            return error(318);
        }
        switch (action) {
            case "init": {
                if (device == null) {
                    return error(318);
                }
                login.did = device.did;
                device.invisible = "1".equals(p.get("INVISIBLE"));
                if (!p.getOrDefault("REG_ID", "").isEmpty()) {
                    device.regId = p.get("REG_ID");
                }
                putLocation(device, p);
                Map<String, String> have = new LinkedHashMap<>();
                Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").matcher(p.getOrDefault("INFO_STAMPS", ""));
                while (m.find()) {
                    have.put(m.group(1), m.group(2));
                }
                login.prefsStamp = have.getOrDefault("get_prefs", "");
                Map<String, Object> flags = new LinkedHashMap<>();
                flags.put("get_prefs", stamp(user.prefs).equals(have.get("get_prefs")) ? 0 : 1);
                flags.put("get_user_details", detailsStamp(user).equals(have.get("get_user_details")) ? 0 : 1);
                flags.put("get_user_ux_actions", stamp(user.screenConfig).equals(have.get("get_user_ux_actions")) ? 0 : 1);
                r.put("INFO_STAMPS", flags);
                return r;
            }
            case "sendRegistration":
                if (device == null || p.getOrDefault("REG_ID", "").isEmpty()) {
                    return error(300);
                }
                device.regId = p.get("REG_ID");
                r.put("EMERGENCY", emergency(login));
                return r;
            case "sendCoordinates":
                if (device == null) {
                    return error(318);
                }
                putLocation(device, p);
                Map<String, String> sent = new LinkedHashMap<>(p);
                sent.remove("ACTION");
                sent.remove("TOKEN");
                coordinates.add(sent);
                r.put("EMERGENCY", emergency(login));
                return r;
            case "accept_pair_request":
            case "reject_pair_request":
                if (p.getOrDefault("PAIR_STRING", "").isEmpty()) {
                    return error(300);
                }
                pairs.put(p.get("PAIR_STRING"), p.getOrDefault("TRIGGER", ""));
                return r;
            case "activateRoom": {
                if (device == null || p.getOrDefault("SESSION_ID", "").isEmpty()) {
                    return error(300);
                }
                rooms.values().removeIf(room -> room.did == did);
                Room room = new Room();
                room.sessionId = p.get("SESSION_ID");
                room.broadcasterId = p.getOrDefault("BROADCASTER_ID", "");
                room.did = device.did;
                room.userId = user.id;
                room.address = address(device);
                rooms.put(room.sessionId, room);
                return r;
            }
            case "is_session_exists":
                return rooms.containsKey(p.getOrDefault("SESSION_ID", "")) ? r : error(300);
            case "joinLiveBroadcaster": {
                Room room = null;
                for (Room each : rooms.values()) {
                    if (String.valueOf(each.did).equals(p.get("SERVER_DID"))) {
                        room = each;
                    }
                }
                // no live session: an empty SESSION_ID
                r.put("SESSION_ID", room == null ? "" : room.sessionId);
                if (room != null) {
                    r.put("BROADCASTER_ID", room.broadcasterId);
                    r.put("SESSION_TOKEN", "T1==" + newToken());
                    r.put("ADDRESS", room.address);
                    r.put("SERVER_USER_ID", room.userId);
                }
                return r;
            }
            case "start_archive":
            case "sendArchiveID": {
                Room room = rooms.get(p.getOrDefault("SESSION_ID", ""));
                if (room == null || room.userId != user.id) {
                    return error(300);
                }
                Archive prev = archives.get(p.getOrDefault("PREV_ARCHIVE_ID", ""));
                if (prev != null && prev.stoppedAt == 0 && prev.userId == user.id) {
                    stopArchive(prev);
                }
                Archive a = archives.get(p.getOrDefault("ARCHIVE_ID", ""));
                if (a == null) {
                    a = new Archive();
                    a.id = p.containsKey("ARCHIVE_ID") ? p.get("ARCHIVE_ID") : String.valueOf(nextArchive++);
                    a.name = p.getOrDefault("ARCHIVE_NAME", "archive_" + a.id);
                    a.sessionId = room.sessionId;
                    a.did = room.did;
                    a.userId = user.id;
                    a.description = room.address;
                    a.startedAt = System.currentTimeMillis();
                    archives.put(a.id, a);
                    if (action.equals("start_archive")) {
                        // the video service tells the session's clients, as it does when archiving starts
                        Session.archiveStarted(a.sessionId, a.id, a.name);
                    }
                } else if (p.containsKey("ARCHIVE_NAME")) {
                    a.name = p.get("ARCHIVE_NAME");
                }
                r.put("ARCHIVE_ID", a.id);
                r.put("ARCHIVE_NAME", a.name);
                return r;
            }
            case "stop_archive": {
                Archive a = archives.get(p.getOrDefault("ARCHIVE_ID", ""));
                if (a == null || a.userId != user.id) {
                    return error(300);
                }
                if (a.stoppedAt == 0) {
                    stopArchive(a);
                }
                return r;
            }
            case "getArchivedBroadcasts": {
                List<Archive> list = new ArrayList<>();
                for (Archive a : archives.values()) {
                    if (a.userId == user.id && a.stoppedAt != 0) {
                        list.add(a);
                    }
                }
                String sort = p.getOrDefault("SORT_BY", "Latest");
                Comparator<Archive> by = sort.equals("Duration")
                        ? Comparator.comparingLong(a -> a.startedAt - a.stoppedAt)
                        : Comparator.comparingLong(a -> a.startedAt);
                list.sort(sort.equals("Earliest") || sort.equals("Duration") ? by : by.reversed());
                String host = "http://127.0.0.1:" + port();
                List<Object> videos = new ArrayList<>();
                for (Archive a : list) {
                    Map<String, Object> v = new LinkedHashMap<>();
                    v.put("URL", host + "/archive/" + a.id + ".mp4");
                    v.put("SHARE_URL", host + "/share/" + a.id);
                    v.put("PREVIEW", host + "/archive/" + a.id + ".jpg");
                    v.put("DESCRIPTION", a.description);
                    v.put("DATE", new SimpleDateFormat("yyyy-MM-dd").format(new Date(a.startedAt)));
                    v.put("TIME", new SimpleDateFormat("HH:mm").format(new Date(a.startedAt)));
                    v.put("ARCHIVE_ID", a.id);
                    long seconds = (a.stoppedAt - a.startedAt) / 1000;
                    v.put("DURATION", seconds >= 3600
                            ? String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                            : String.format("%02d:%02d", seconds / 60, seconds % 60));
                    v.put("DID", a.did);
                    videos.add(v);
                }
                r.put("COUNT", videos.size());
                r.put("VIDEOS", videos);
                return r;
            }
            case "removeMyVideo": {
                boolean all = "1".equals(p.get("IS_ALL"));
                List<String> ids = new ArrayList<>();
                for (String v : q.getOrDefault("ARCHIVE_ID", List.of())) {
                    ids.addAll(List.of(v.split(",")));
                }
                archives.values().removeIf(a -> a.userId == user.id && (all || ids.contains(a.id)));
                return r;
            }
        }
        return error(300);
    }

    /** Sign-in (a password in LOGIN_PASS, or an empty one with an O_AUTH_TYPE) or sign-up; answers a new cookie token. */
    private Map<String, Object> signIn(boolean signUp, Map<String, String> p) {
        String name = p.getOrDefault("LOGIN_NAME", "");
        String pass = p.getOrDefault("LOGIN_PASS", "");
        String oAuthType = p.getOrDefault("O_AUTH_TYPE", "");
        User user = users.get(name);
        if (signUp) {
            if (user != null) {
                return error(312);
            }
            if (name.isEmpty() || pass.isEmpty() && oAuthType.isEmpty()) {
                return error(300);
            }
            user = addUser(name, pass);
            user.oAuthType = oAuthType;
        } else if (user == null) {
            return error(329);
        } else if (pass.isEmpty() ? oAuthType.isEmpty() : !pass.equals(user.password)) {
            return error(310);
        }
        int did = -1;
        if (p.containsKey("DID") && !p.get("DID").equals("-1")) {
            Device device = devices.get(Integer.parseInt(p.get("DID")));
            if (device == null || device.userId != user.id) {
                return error(318);
            }
            did = device.did;
        }
        Map<String, Object> r = ok();
        r.put("USER_COOKIE_TOKEN", signIn(user, did));
        return r;
    }

    /** A video session connection left: the room it broadcast ends. */
    private synchronized void connectionLeft(String connectionId) {
        rooms.values().removeIf(room -> connectionId.equals(room.broadcasterId));
    }

    private void stopArchive(Archive a) {
        a.stoppedAt = System.currentTimeMillis();
        Session.archiveStopped(a.sessionId, a.id);
    }

    private void putLocation(Device device, Map<String, String> p) {
        for (String k : new String[] { "LAT", "LNG", "ADDRESS" }) {
            if (p.containsKey(k)) {
                device.location.put(k, p.get(k));
            }
        }
    }

    /** The device's last sent address, or its last coordinates, or "". */
    private static String address(Device d) {
        if (d.location.containsKey("ADDRESS")) {
            return d.location.get("ADDRESS");
        }
        return d.location.containsKey("LAT") ? d.location.get("LAT") + "," + d.location.get("LNG") : "";
    }

    /** "1" when the prefs changed since this sign-in last got them. */
    private String emergency(Login login) {
        return login.prefsStamp.isEmpty() || login.prefsStamp.equals(stamp(login.user.prefs)) ? "0" : "1";
    }

    private String detailsStamp(User u) {
        return stamp(List.of(u.companyName, u.logoUrl, u.flagUrl, u.rating));
    }

    private static String stamp(Object o) {
        return Integer.toHexString(json(o).hashCode());
    }

    private String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private static Map<String, Object> ok() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("RESPONSE_TYPE", "1");
        return r;
    }

    private static Map<String, Object> error(int code) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("RESPONSE_TYPE", "0");
        r.put("RESPONSE_ERROR_CODE", code);
        return r;
    }

    static String json(Object o) {
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object e : (List<?>) o) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e));
            }
            return sb.append(']').toString();
        }
        if (o instanceof Number || o instanceof Boolean || o == null) {
            return String.valueOf(o);
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }
}
