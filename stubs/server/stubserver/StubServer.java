// Stand-in server for the app's two backends (nodeserver.rewards.example and reports.studies.example),
// used by the tests and the start command. One HTTPS server answers both hosts; routes differ by path only.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every request from one handler that merges query and form-body parameters, routes on the
 * method plus the path, and answers JSON with a responseCode. A client first registers a phone,
 * which issues an OTP, then verifies it to get a sessionId. Basic credentials of user id and
 * sessionId then unlock the user details. Basic credentials of user id and phone buy an eaglelive
 * token, which the study endpoints require in an access-token header for the user id in their
 * path. Study times are offsets from the moment start ran, and start must run before any request
 * is handled.
 */
public final class StubServer {
    /**
     * Every logged line, in order, so tests can read what the server did; synchronized because
     * handler threads and start both add to it.
     */
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());

    private static final Gson GSON = new Gson();
    /**
     * Source for OTPs, session ids and tokens.
     */
    private static final SecureRandom RND = new SecureRandom();
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Held around all routing, so the maps, nextUserId and the User fields need no other locking.
     */
    private static final Object LOCK = new Object();

    /**
     * Stays null until start has fully succeeded; a second start call returns early only once it
     * is set.
     */
    private static HttpsServer server;
    private static JsonObject data;
    /**
     * Base instant for every study's offset minutes, set just before the server begins listening.
     */
    private static long startMillis;

    // In-memory state, guarded by LOCK.
    private static final Map<Integer, User> usersById = new HashMap<>();
    private static final Map<String, User> usersByPhone = new HashMap<>();
    /**
     * Device id string to the sequential number it was given.
     */
    private static final Map<String, Integer> devices = new HashMap<>();
    private static final Map<String, Integer> liveTokens = new HashMap<>(); // eaglelive token -> user id
    /**
     * The first registered phone gets id 1001, the next 1002.
     */
    private static int nextUserId = 1001;

    /**
     * otp and sessionId stay null until issued or verified. recruiter decides whether verifyOtp
     * compares against the issued OTP or a configured code.
     */
    private static final class User {
        final int id;
        final String phone;
        final LocalDate created = LocalDate.now();
        boolean recruiter;
        String otp, sessionId, gcmId;

        User(int id, String phone) { this.id = id; this.phone = phone; }
    }

    private StubServer() {}

    public static synchronized void start() {
        if (server != null) return;
        try {
            // The data file must hold countries, settings, recruiters, studies and interviewers,
            // which the routes read.
            String dataPath = System.getProperty("stubs.data", "stubs/server/data.json");
            data = JsonParser.parseString(Files.readString(Paths.get(dataPath))).getAsJsonObject();
            char[] pass = System.getProperty("stubs.storepass", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            // The stubs.keystore property has no default, so start fails unless it names a JKS
            // keystore.
            try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) { ks.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            // Uses the Conscrypt provider when one is registered, else the platform's default TLS.
            SSLContext ssl = Security.getProvider("Conscrypt") != null
                    ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            // Defaults to 443, the port an HTTPS URL implies without one.
            int port = Integer.parseInt(System.getProperty("stubs.port", "443"));
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            // Daemon threads let the JVM exit when a test finishes without stopping the server.
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            // One context for all paths, so routing happens in route rather than in the server.
            s.createContext("/", StubServer::handle);
            startMillis = System.currentTimeMillis();
            // The dispatcher thread inherits the daemon flag of the thread that starts the server.
            Thread starter = new Thread(s::start, "stub-server-start");
            starter.setDaemon(true);
            starter.start();
            // Waiting here makes start return only after the server is listening, so callers can
            // send requests at once.
            starter.join();
            // Assigned only on success; after a failure it stays null and a later start tries
            // again.
            server = s;
            log("listening on 127.0.0.1:" + port);
        } catch (Exception e) {
            throw new RuntimeException("stub server failed to start", e);
        }
    }

    private static void log(String line) {
        LOG.add(line);
        System.out.println("[stub-server] " + line);
    }

    private static void handle(HttpExchange ex) {
        try (ex) {
            // Trailing slashes are dropped, so "/api/users/" routes like "/api/users".
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            // Body pairs are parsed after the query, so a key in both keeps the body's value.
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            JsonObject reply;
            synchronized (LOCK) {
                reply = route(ex.getRequestMethod() + " " + path, params, ex);
            }
            // Only an unmatched route gives HTTP 404; errors from matched routes go out as HTTP
            // 200 with their own responseCode.
            int status = reply == null ? 404 : 200;
            if (reply == null) reply = error(404, "Not found");
            byte[] body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            // The exchange is still closed by the try, but a client may get no reply at all.
            System.out.println("[stub-server] error: " + e);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // A pair without '=' gets an empty value, so "a=1&&b" gives a="1" and b="".
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Returns the regex groups when {@code request} matches, else null. */
    private static String[] match(String request, String regex) {
        // matches needs the whole "METHOD path" string, so "GET /api/users/5/otp" never satisfies
        // the "GET /api/users/(\d+)" pattern.
        Matcher m = Pattern.compile(regex).matcher(request);
        if (!m.matches()) return null;
        String[] g = new String[m.groupCount() + 1];
        for (int i = 0; i <= m.groupCount(); i++) g[i] = m.group(i);
        return g;
    }

    private static JsonObject route(String req, Map<String, String> p, HttpExchange ex) {
        String[] g;
        // The request string carries only the path, so query parameters never affect which route
        // matches.
        if (match(req, "GET /api/validation/getCountryList") != null) {
            return obj("responseCode", 1, "countries", data.getAsJsonArray("countries"));
        }
        if (match(req, "POST /api/devices") != null) return registerDevice(p);
        if (match(req, "POST /api/users") != null) return registerUser(p);
        if ((g = match(req, "PUT /api/users/(\\d+)/otp")) != null) return verifyOtp(user(g[1]), p);
        if ((g = match(req, "GET /api/users/(\\d+)/otp")) != null) {
            User u = user(g[1]);
            if (u == null) return error(0, "User not found");
            issueOtp(u);
            return ok();
        }
        if ((g = match(req, "GET /api/users/(\\d+)")) != null) {
            User u = user(g[1]);
            String[] cred = basic(ex);
            // A user who has never verified an OTP has no sessionId and always gets "Session
            // expired".
            if (u == null || cred == null || u.sessionId == null
                    || !cred[0].equals(String.valueOf(u.id)) || !cred[1].equals(u.sessionId)) {
                return error(0, "Session expired");
            }
            return obj("responseCode", 1, "userDetails", obj("id", u.id, "phoneNo", u.phone, "sessionId", u.sessionId));
        }
        if ((g = match(req, "PUT /api/users/(\\d+)/gcm")) != null) {
            User u = user(g[1]);
            if (u == null) return error(0, "User not found");
            // A missing gcmId is stored as an empty string.
            u.gcmId = p.getOrDefault("gcmId", "");
            log("gcm for " + u.id + ": " + u.gcmId);
            return ok();
        }
        if (match(req, "POST /eaglelive/login") != null) {
            String[] cred = basic(ex);
            User u = cred == null ? null : user(cred[0]);
            // Here the Basic password must be the phone number, yet the user must also hold a
            // session.
            if (u == null || u.sessionId == null || !u.phone.equals(cred[1])) return error(0, "Session expired");
            String token = randomHex(24);
            // Tokens are never removed, so every login adds one and all stay valid.
            liveTokens.put(token, u.id);
            return obj("responseCode", 1, "eaglelive_token", token);
        }
        // The number comes before "-app", as in token/1001-app, which checks the caller's token
        // against user 1001.
        if ((g = match(req, "GET /v2/eaglelive/respondent/token/(\\d+)-app")) != null) {
            if (!tokenOk(ex, g[1])) return error(403, "Session expired");
            return obj("responseCode", 1, "token", randomHex(32), "identity", g[1]);
        }
        if ((g = match(req, "GET /v2/eaglelive/list/respondent/(\\d+)")) != null) {
            if (!tokenOk(ex, g[1])) return error(403, "Session expired");
            JsonArray list = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("studies")) list.add(studyView(e.getAsJsonObject()));
            return obj("responseCode", 1, "studies", list);
        }
        if ((g = match(req, "GET /v2/eaglelive/list/joinroom/(\\d+)/(\\d+)")) != null) {
            // The first number is the study and the second the user the token must belong to.
            if (!tokenOk(ex, g[2])) return error(403, "Session expired");
            return joinRoom(Integer.parseInt(g[1]));
        }
        return null;
    }

    private static JsonObject registerDevice(Map<String, String> p) {
        String deviceId = p.get("deviceId");
        if (deviceId == null || deviceId.isEmpty()) return error(0, "deviceId missing");
        // The first new deviceId gets 1 and the next 2; a repeated deviceId keeps its number.
        Integer id = devices.computeIfAbsent(deviceId, k -> devices.size() + 1);
        log("device " + id + " recorded: deviceId=" + deviceId + ", email=" + p.getOrDefault("email", "")
                + ", platform=" + p.getOrDefault("platform", ""));
        return obj("responseCode", 1, "id", id);
    }

    private static JsonObject registerUser(Map<String, String> p) {
        String phone = p.getOrDefault("phoneNo", "").trim();
        boolean valid = false;
        for (JsonElement c : data.getAsJsonArray("countries")) {
            // The phone is valid if it matches the whole of any country's phone_regex.
            valid |= phone.matches(c.getAsJsonObject().get("phone_regex").getAsString());
        }
        if (!valid) return error(8, "Please enter a valid phone number.");
        // A phone seen before reuses its user, keeping id and session, but gets a fresh OTP and
        // recruiter flag.
        User u = usersByPhone.get(phone);
        boolean isNew = u == null;
        if (isNew) {
            u = new User(nextUserId++, phone);
            usersByPhone.put(phone, u);
            usersById.put(u.id, u);
        }
        // Recruiter only when isRecruiter equals "true" ignoring case; absent means false.
        u.recruiter = "true".equalsIgnoreCase(p.get("isRecruiter"));
        issueOtp(u);
        JsonObject settings = data.getAsJsonObject("settings");
        return obj("responseCode", 1, "showSmsOtpBtn", settings.get("showSmsOtpBtn"),
                "showCallOtpBtn", settings.get("showCallOtpBtn"),
                "userDetails", obj("id", u.id, "isUserNew", isNew ? 1 : 0, "phoneType", "prepaid",
                        "operator", "Stub Telecom", "alternateEmail", "", "cityName", "", "cityId", 0));
    }

    private static JsonObject verifyOtp(User u, Map<String, String> p) {
        if (u == null) return error(0, "User not found");
        // Referral fields are only logged, never stored.
        if (p.containsKey("organisationCode") || p.containsKey("phoneNo")) {
            log("referral for " + u.id + ": organisationCode=" + p.getOrDefault("organisationCode", "")
                    + ", phoneNo=" + p.getOrDefault("phoneNo", ""));
        }
        JsonObject codes = data.getAsJsonObject("recruiters");
        String expected = u.recruiter
                ? (codes.has(u.phone) ? codes.get(u.phone).getAsString() : null) : u.otp;
        String given = p.getOrDefault("otp", "").trim();
        if (expected == null || !expected.equals(given)) return error(0, "Invalid OTP");
        // Each success replaces the sessionId, so Basic credentials built from an earlier one stop
        // working.
        u.sessionId = randomHex(16);
        return obj("responseCode", 1, "userDetails", obj("id", u.id, "sessionId", u.sessionId, "phoneNo", u.phone,
                "name", "", "fbId", "", "fbEmail", "", "signupDate", u.created.toString()));
    }

    private static JsonObject joinRoom(int studyId) {
        for (JsonElement e : data.getAsJsonArray("studies")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("id").getAsInt() != studyId) continue;
            long now = System.currentTimeMillis();
            // Both ends are inclusive. Offsets of -5 and 55 make the study live from five minutes
            // before start until 55 minutes after it.
            boolean live = now >= at(s, "startOffsetMinutes") && now <= at(s, "endOffsetMinutes");
            JsonArray interviewers = new JsonArray();
            JsonArray configured = data.getAsJsonObject("interviewers").getAsJsonArray(String.valueOf(studyId));
            if (live && configured != null) {
                for (JsonElement i : configured) {
                    // Copied so adding room_id never changes the loaded data between calls.
                    JsonObject copy = i.getAsJsonObject().deepCopy();
                    copy.add("room_id", s.get("room_id"));
                    interviewers.add(copy);
                }
            }
            return obj("responseCode", 1,
                    "studies", obj("status", live ? "1" : "0", "room_id", s.get("room_id"), "interviewers_id", interviewers));
        }
        return error(0, "Study not found");
    }

    private static JsonObject studyView(JsonObject s) {
        // The offsets are swapped for absolute times, so the client sees real dates.
        JsonObject v = s.deepCopy();
        v.remove("startOffsetMinutes");
        v.remove("endOffsetMinutes");
        v.addProperty("interviewDateTime", format(at(s, "startOffsetMinutes")));
        v.addProperty("interviewDateTime_end", format(at(s, "endOffsetMinutes")));
        return v;
    }

    private static long at(JsonObject study, String offsetField) {
        // Offset minutes times 60000 added to the start instant; 30 gives startMillis plus
        // 1,800,000.
        return startMillis + study.get(offsetField).getAsLong() * 60_000L;
    }

    private static String format(long millis) {
        // Uses the system default zone, so the printed times follow the host's clock.
        return DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    private static void issueOtp(User u) {
        // Any number from 0 to 9999 padded to four digits, e.g. 42 becomes "0042".
        u.otp = String.format("%04d", RND.nextInt(10_000));
        log("OTP for " + u.phone + ": " + u.otp);
    }

    private static User user(String id) {
        try {
            // Too many digits for an int overflow into NumberFormatException, which also gives
            // null.
            return usersById.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean tokenOk(HttpExchange ex, String userId) {
        String token = ex.getRequestHeaders().getFirst("access-token");
        Integer owner = token == null ? null : liveTokens.get(token.trim());
        // Compared as strings, so a path id "01001" fails for owner 1001.
        return owner != null && String.valueOf(owner).equals(userId);
    }

    /** Decodes "Authorization: Basic base64(a:b)" into {a, b}, or null. */
    private static String[] basic(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) return null;
        h = h.trim();
        // The "Basic" prefix is optional and matched ignoring case.
        if (h.regionMatches(true, 0, "Basic", 0, 5)) h = h.substring(5);
        try {
            String plain = new String(Base64.getMimeDecoder().decode(h.replaceAll("\\s", "")), StandardCharsets.UTF_8);
            int colon = plain.indexOf(':');
            // Split at the first colon, so the password may contain colons; both halves are
            // trimmed.
            return colon < 0 ? null : new String[] {plain.substring(0, colon).trim(), plain.substring(colon + 1).trim()};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        // Two hex characters per byte, so 16 bytes give 32 characters.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Builds a JSON object from alternating keys and values. */
    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Expects an even count with String keys. Values go through Gson, so numbers, strings
            // and the JsonElements from data or nested obj calls become JSON values.
            o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return o;
    }

    private static JsonObject ok() {
        return obj("responseCode", 1);
    }

    private static JsonObject error(int code, String message) {
        // The code travels only in the body; route errors such as 403 still leave with HTTP 200.
        return obj("responseCode", code, "errorMessage", message);
    }
}
