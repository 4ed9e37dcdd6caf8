package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Cinema's cloud account service, over HTTPS on this machine. It serves the calls
 * the TV makes and only those: pairing (code, QR, poll, ack), token refresh and logout, /v1/me,
 * profiles (five at most), snapshot with seq, progress batches, watch list, title history, the
 * event stream, membership and the billing QR. It keeps its own state, answers with serverTime
 * and merges progress and library records by the newest stamp, with an event for each newer one.
 * Pairing is confirmed only by confirm(), which stands for the phone; membership stays unpaid
 * until a test's own call to activateMembership().
 */
public final class CloudStandIn extends StandIn {
    private final String base;
    private final Map<String, JSONObject> pairings = new LinkedHashMap<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String[]> access = new LinkedHashMap<>();
    private final Map<String, String> refresh = new LinkedHashMap<>();
    /** Per profile: progress by namespace/episode, library and watch list by namespace/title. */
    private final Map<String, Map<String, JSONObject>> progress = new LinkedHashMap<>(),
            library = new LinkedHashMap<>(), watchlist = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> events = new LinkedHashMap<>();
    private final AtomicLong seq = new AtomicLong(), ids = new AtomicLong();
    /** How long an access token lasts; a test may shorten it. */
    public volatile long accessMillis = 15 * 60_000L;

    public CloudStandIn(int port) throws Exception {
        super(https(port));
        base = "https://localhost:" + port;
    }

    /** The phone side: the signed-in person confirms the code shown on the TV. Returns the user id. */
    public synchronized String confirm(String code) throws Exception {
        for (JSONObject pairing : pairings.values()) {
            if (pairing.getString("code").equals(code.replace(" ", ""))) {
                String uid = "u" + ids.incrementAndGet();
                users.put(uid, new JSONObject().put("uid", uid).put("verified", true).put("mustChangePassword", false)
                        .put("profiles", new JSONArray()).put("membership", new JSONObject().put("active", false)
                                .put("expiresAt", System.currentTimeMillis() - 86_400_000L)));
                pairing.put("uid", uid);
                return uid;
            }
        }
        throw new IllegalArgumentException("No pairing with code " + code);
    }

    /** Pays the membership until the given time (null: no end). Only tests call this. */
    public synchronized void activateMembership(String uid, Long until) throws Exception {
        users.get(uid).put("membership", new JSONObject().put("active", true).put("expiresAt", until == null ? JSONObject.NULL : until));
    }

    /**
     * An update that another device uploads for the profile (progress, with its library record
     * when it has one), stored as POST progress stores it; it reaches the TV through the event stream.
     */
    public synchronized void recordElsewhere(String profileId, JSONObject update) throws Exception {
        upload(profileId, update, new JSONArray(), new JSONArray());
    }

    public synchronized List<JSONObject> progress(String profileId) {
        return new ArrayList<>(progress.getOrDefault(profileId, Map.of()).values());
    }

    public synchronized List<JSONObject> watchlist(String profileId) {
        return new ArrayList<>(watchlist.getOrDefault(profileId, Map.of()).values());
    }

    public synchronized JSONArray profiles(String uid) throws Exception {
        return users.get(uid).getJSONArray("profiles");
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/billing-qr.png")) {
            send(exchange, 200, "image/png", qr(base + ("security".equals(query(exchange).get("purpose")) ? "/?view=security" : "/billing")));
            return;
        }
        if (path.endsWith("/events") && method.equals("GET")) {
            stream(exchange, path);
            return;
        }
        JSONObject answer;
        synchronized (this) {
            answer = answer(exchange, method, path);
        }
        int status = answer.optInt("status", 200);
        answer.remove("status");
        json(exchange, status, answer.put("serverTime", System.currentTimeMillis()));
    }

    private static JSONObject failure(int status, String code, String message) throws Exception {
        return new JSONObject().put("status", status).put("error", code).put("message", message);
    }

    private JSONObject answer(HttpExchange exchange, String method, String path) throws Exception {
        if (method.equals("POST") && path.equals("/v1/pairings")) {
            String id = UUID.randomUUID().toString(), code = String.format("%08d", Math.abs(id.hashCode()) % 100_000_000);
            JSONObject pairing = new JSONObject().put("id", id).put("secret", UUID.randomUUID().toString()).put("code", code);
            pairings.put(id, pairing);
            byte[] png = qr(base + "/activate?code=" + code);
            return new JSONObject(pairing.toString()).put("qr", "data:image/png;base64," + Base64.getEncoder().encodeToString(png));
        }
        if (method.equals("POST") && path.startsWith("/v1/pairings/")) {
            String[] parts = path.split("/");
            JSONObject pairing = pairings.get(parts[3]);
            if (pairing == null || !pairing.getString("secret").equals(body(exchange).optString("secret"))) {
                return failure(404, "PAIRING_NOT_FOUND", "El código ya no es válido.");
            }
            if (parts[4].equals("ack")) {
                pairings.remove(parts[3]);
                return new JSONObject().put("ok", true);
            }
            if (!pairing.has("uid")) return new JSONObject().put("pending", true);
            return session(pairing.getString("uid"));
        }
        if (method.equals("POST") && path.equals("/v1/auth/refresh")) {
            String uid = refresh.remove(body(exchange).optString("refreshToken"));
            return uid == null ? failure(401, "UNAUTHENTICATED", "Vincula tu cuenta para continuar.") : session(uid);
        }
        if (method.equals("POST") && path.equals("/v1/auth/logout")) {
            refresh.remove(body(exchange).optString("refreshToken"));
            return new JSONObject().put("ok", true);
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String[] holder = header == null ? null : access.get(header.replaceFirst("^Bearer ", ""));
        if (holder == null || Long.parseLong(holder[1]) < System.currentTimeMillis()) {
            return failure(401, "UNAUTHENTICATED", "Vincula tu cuenta para continuar.");
        }
        JSONObject user = users.get(holder[0]);
        if (path.equals("/v1/me")) return new JSONObject().put("user", publicUser(user));
        if (path.equals("/v1/membership/access")) return new JSONObject().put("membership", user.getJSONObject("membership"));
        if (path.equals("/v1/profiles")) {
            JSONArray profiles = user.getJSONArray("profiles");
            if (method.equals("GET")) return new JSONObject().put("profiles", profiles);
            if (profiles.length() >= 5) return failure(409, "PROFILE_LIMIT", "Ya tienes cinco perfiles.");
            JSONObject profile = profile(new JSONObject().put("id", "p" + ids.incrementAndGet()), body(exchange));
            if (profile == null) return failure(400, "INVALID_PROFILE", "Escribe un nombre");
            profiles.put(profile);
            return new JSONObject().put("profile", profile);
        }
        String[] parts = path.split("/");
        JSONObject owned = null;
        JSONArray profiles = user.getJSONArray("profiles");
        for (int index = 0; parts.length > 3 && index < profiles.length(); index++) {
            if (profiles.getJSONObject(index).getString("id").equals(parts[3])) owned = profiles.getJSONObject(index);
        }
        if (owned == null || !path.startsWith("/v1/profiles/")) return failure(404, "NOT_FOUND", "No encontrado.");
        String profileId = parts[3];
        String action = parts.length > 4 ? parts[4] : "";
        switch (method + " " + action) {
            case "PATCH " -> {
                JSONObject edited = profile(owned, body(exchange));
                return edited == null ? failure(400, "INVALID_PROFILE", "Escribe un nombre") : new JSONObject().put("profile", edited);
            }
            case "GET snapshot" -> {
                return new JSONObject().put("seq", seq.get())
                        .put("progress", new JSONArray(progress(profileId)))
                        .put("library", new JSONArray(library.getOrDefault(profileId, Map.of()).values()))
                        .put("watchlist", new JSONArray(watchlist(profileId)));
            }
            case "POST progress" -> {
                JSONArray updates = body(exchange).getJSONArray("updates");
                JSONArray merged = new JSONArray(), titles = new JSONArray();
                for (int index = 0; index < updates.length(); index++) upload(profileId, updates.getJSONObject(index), merged, titles);
                return new JSONObject().put("progress", merged).put("library", titles);
            }
            case "POST watchlist" -> {
                JSONObject item = body(exchange);
                String key = item.getString("namespace") + "/" + item.getString("titleId");
                Map<String, JSONObject> list = watchlist.computeIfAbsent(profileId, k -> new LinkedHashMap<>());
                JSONObject old = list.get(key);
                if (old == null || old.getLong("updated") <= item.getLong("updated")) {
                    list.put(key, item);
                    event(profileId, "watchlist", item);
                }
                return new JSONObject().put("item", list.get(key));
            }
            case "GET history" -> {
                Map<String, String> query = query(exchange);
                JSONArray found = new JSONArray();
                for (JSONObject record : progress(profileId)) {
                    if (record.getString("namespace").equals(query.get("namespace"))
                            && record.optString("titleId").equals(query.get("titleId"))) found.put(record);
                }
                return new JSONObject().put("progress", found);
            }
            default -> {
                return failure(404, "NOT_FOUND", "No encontrado.");
            }
        }
    }

    private JSONObject session(String uid) throws Exception {
        String token = UUID.randomUUID().toString(), renew = UUID.randomUUID().toString();
        long until = System.currentTimeMillis() + accessMillis;
        access.put(token, new String[] {uid, Long.toString(until)});
        refresh.put(renew, uid);
        return new JSONObject().put("accessToken", token).put("refreshToken", renew).put("expiresAt", until)
                .put("user", publicUser(users.get(uid)));
    }

    private static JSONObject publicUser(JSONObject user) throws Exception {
        return new JSONObject().put("uid", user.getString("uid")).put("verified", user.getBoolean("verified"))
                .put("mustChangePassword", user.getBoolean("mustChangePassword"));
    }

    /** Names are 1 to 32 characters once trimmed; avatars 0 to 7. */
    private static JSONObject profile(JSONObject target, JSONObject request) throws Exception {
        String name = request.optString("name").trim();
        if (name.isEmpty() || name.length() > 32) return null;
        return target.put("name", name).put("avatar", Math.floorMod(request.optInt("avatar"), 8));
    }

    /**
     * One uploaded update: its library record first, kept when it is as new as the stored one or
     * newer (with a library event), then its progress; adds what is stored to the answer's lists.
     */
    private void upload(String profileId, JSONObject update, JSONArray merged, JSONArray titles) throws Exception {
        if (update.has("library")) {
            JSONObject title = new JSONObject().put("body", update.getString("library")).put("updated", update.getLong("updated"));
            Map<String, JSONObject> records = library.computeIfAbsent(profileId, key -> new LinkedHashMap<>());
            String key = update.getString("namespace") + "/" + update.getString("titleId");
            JSONObject old = records.get(key);
            if (old == null || old.optLong("updated") <= title.optLong("updated")) {
                records.put(key, title);
                event(profileId, "library", title);
            }
            titles.put(records.get(key));
        }
        merged.put(saveProgress(profileId, update));
    }

    /** Keeps the newer of the stored and the given record (stamp, then finished, position, duration). */
    private JSONObject saveProgress(String profileId, JSONObject update) throws Exception {
        JSONObject record = new JSONObject();
        for (String key : new String[] {"namespace", "episode", "titleId", "position", "duration", "updated", "finished"}) {
            record.put(key, update.get(key));
        }
        Map<String, JSONObject> records = progress.computeIfAbsent(profileId, key -> new LinkedHashMap<>());
        String key = record.getString("namespace") + "/" + record.getString("episode");
        JSONObject old = records.get(key);
        if (old == null || newer(record, old)) {
            records.put(key, record);
            event(profileId, "progress", record);
            return record;
        }
        return old;
    }

    private static boolean newer(JSONObject next, JSONObject old) throws Exception {
        int compare = Long.compare(next.getLong("updated"), old.getLong("updated"));
        if (compare == 0) compare = Boolean.compare(next.getBoolean("finished"), old.getBoolean("finished"));
        if (compare == 0) compare = Long.compare(next.getLong("position"), old.getLong("position"));
        if (compare == 0) compare = Long.compare(next.getLong("duration"), old.getLong("duration"));
        return compare > 0;
    }

    private void event(String profileId, String type, JSONObject value) throws Exception {
        events.computeIfAbsent(profileId, key -> new ArrayList<>())
                .add(new JSONObject().put("id", seq.incrementAndGet()).put("type", type).put("data", value));
        notifyAll();
    }

    /** Server-sent events after ?since=, held open for a while and sent as they come. */
    private void stream(HttpExchange exchange, String path) throws Exception {
        String[] parts = path.split("/");
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        synchronized (this) {
            String[] holder = header == null ? null : access.get(header.replaceFirst("^Bearer ", ""));
            if (holder == null || Long.parseLong(holder[1]) < System.currentTimeMillis()) {
                json(exchange, 401, new JSONObject().put("error", "UNAUTHENTICATED"));
                return;
            }
        }
        long since = Long.parseLong(query(exchange).getOrDefault("since", "0"));
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        long end = System.currentTimeMillis() + 25_000;
        try (OutputStream out = exchange.getResponseBody()) {
            while (System.currentTimeMillis() < end) {
                List<JSONObject> due = new ArrayList<>();
                synchronized (this) {
                    for (JSONObject event : events.getOrDefault(parts[3], List.of())) {
                        if (event.getLong("id") > since) due.add(event);
                    }
                    if (due.isEmpty()) wait(200);
                }
                for (JSONObject event : due) {
                    out.write(("id: " + event.getLong("id") + "\nevent: " + event.getString("type") + "\ndata: "
                            + event.getJSONObject("data") + "\n\n").getBytes(StandardCharsets.UTF_8));
                    since = event.getLong("id");
                }
                // An idle round sends a comment line, the usual keep-alive of an event stream: the
                // TV's reader wakes, so its disconnect goes through at once.
                if (due.isEmpty()) out.write(":\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (java.io.IOException hungUp) {
            // The TV closed the stream.
        }
    }

    private static byte[] qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 180, 180);
        return png(matrix.getWidth(), matrix.getHeight(), (x, y) -> matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
    }
}
