package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the portal, the video provider behind Cinema's library (VOD and live TV). It keeps
 * a small catalogue of its own (movies, series with seasons, live categories and channels, one
 * restricted), signs the TV in, pages, searches, filters by tag, gives details and authorizes
 * playback that expires. Images and media are synthesized: solid-colour PNGs, WAV tones for
 * titles, and for live channels an HLS playlist that moves on with time, behind a redirect.
 */
public final class PortalStandIn extends StandIn {
    public static final String USER = "cinema-tv", SECRET = "sala-9-demo", CODE = "cinema-demo";
    static final String[] MOVIE_TAGS = {"Acción", "Comedia", "Drama", "Aventuras", "Horror", "Familia",
            "Romántico", "Fantastico", "Guerra", "Deporte", "Occidental", "Nativo"};
    private static final String[] WORDS = {"Sombra", "Río", "Horizonte", "Faro", "Tormenta", "Brújula",
            "Eco", "Jaguar", "Cometa", "Laberinto", "Marea", "Volcán", "Espejo", "Sabana", "Relámpago", "Niebla"};
    private static final String[] PLACES = {"del Norte", "de Cristal", "Perdido", "de Medianoche", "Salvaje",
            "de Papel", "en Llamas"};

    private final String base;
    private final Map<String, JSONObject> assets = new LinkedHashMap<>();
    private final List<String> home = new ArrayList<>();
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final Map<String, Long> grants = new ConcurrentHashMap<>();
    private final List<JSONObject> channels = new ArrayList<>();
    /** How long a playback grant lasts; a test may shorten it. */
    public volatile long grantMillis = 10 * 60_000L;
    public volatile int logins, searches;
    /** How many playback grants were given. */
    public volatile int grantsGiven;
    /** A wait before each media answer, as a slow network has; a test sets it. */
    public volatile long mediaDelayMs;
    /** The next media playlists that declare their sequence from 0, as an origin restarted; a test sets it. */
    public volatile int resetSequence;
    /** The next live segments answered with 503; a test sets it. */
    public volatile int failSegments;
    /** The live files asked for, in order. */
    public final List<String> liveRequests = java.util.Collections.synchronizedList(new ArrayList<>());
    /** How many of the next grants are already expired where the media is served; a test sets it. */
    public volatile int deadGrants;

    public PortalStandIn(int port) throws Exception {
        super(port);
        base = "http://127.0.0.1:" + port;
        for (int index = 0; index < 48; index++) {
            String id = String.format(Locale.ROOT, "m%03d", index + 1);
            String tags = MOVIE_TAGS[index % MOVIE_TAGS.length] + (index % 3 == 0 ? ",Drama" : "");
            JSONObject movie = asset(id, "movie", WORDS[index % WORDS.length] + " " + PLACES[index % PLACES.length], tags, index);
            if (index == 0) movie.put("description", "Un faro, una tormenta y un secreto. Tráiler: https://www.youtube.com/watch?v=cinema00001");
            assets.put(id, movie);
            if (index < 20) home.add(id);
        }
        String[] series = {"Casa de los Vientos", "Guardianes del Faro", "Crónicas de la Marea", "Ciudad Eco",
                "El Último Jaguar", "Familia Brújula"};
        for (int index = 0; index < series.length; index++) {
            String id = "s" + (index + 1);
            JSONObject show = asset(id, "teleplay", series[index], index == 5 ? "Familia,Comedia" : "Drama,Aventuras", 60 + index);
            JSONArray seasons = new JSONArray();
            int count = index % 2 == 0 ? 2 : 3;
            int total = 0;
            for (int season = 1; season <= count; season++) {
                String seasonId = season == 1 ? id : id + "-t" + season;
                seasons.put(new JSONObject().put("contentId", seasonId).put("seasonNumber", season));
                JSONArray episodes = new JSONArray();
                for (int episode = 1; episode <= 4; episode++) {
                    episodes.put(new JSONObject().put("contentId", seasonId + "-e" + episode)
                            .put("name", "Capítulo " + episode).put("seriesNumber", episode));
                }
                total += 4;
                JSONObject seasonAsset = season == 1 ? show : asset(seasonId, "teleplay", series[index], "Drama", 60 + index);
                seasonAsset.put("simpleProgramList", episodes);
                if (season > 1) assets.put(seasonId, seasonAsset.put("hidden", true));
            }
            show.put("sameSeasonSeriesList", seasons).put("updateCount", total);
            for (int season = 2; season <= count; season++) assets.get(id + "-t" + season).put("sameSeasonSeriesList", seasons);
            assets.put(id, show);
            home.add(id);
        }
        String[][] categories = {{"1", "ChannelList"}, {"2", "Noticias"}, {"3", "Deportes"}};
        for (int index = 0; index < 60; index++) {
            String category = index < 8 ? "2" : index < 14 ? "3" : "1";
            channels.add(new JSONObject().put("channelCode", String.format(Locale.ROOT, "ch%02d", index + 1))
                    .put("name", (index == 6 ? "Canal Reservado " : "Canal ") + (index + 1)).put("channelNumber", index + 1)
                    .put("category", category).put("restricted", index == 6)
                    .put("posterUrl", base + "/images/ch" + (index + 1) + ".png"));
        }
        liveCategories = new JSONArray();
        for (String[] category : categories) {
            liveCategories.put(new JSONObject().put("columnId", Long.parseLong(category[0])).put("name", category[1]));
        }
    }

    private final JSONArray liveCategories;

    private JSONObject asset(String id, String type, String name, String tags, int index) throws Exception {
        return new JSONObject().put("contentId", id).put("programType", type).put("name", name)
                .put("description", "<p>" + name + ": una historia de la colección de prueba.</p>")
                .put("tags", tags).put("duration", (80 + index % 40) + " min").put("director", "Dirección " + (index + 1))
                .put("score", 6 + index % 4).put("shelveTime", String.format(Locale.ROOT, "2026-%02d-%02d 10:00:00", 1 + index % 11, 1 + index % 27))
                .put("updateTime", "2026-12-01 09:00:00")
                .put("posterList", new JSONArray()
                        .put(new JSONObject().put("fileUrl", base + "/images/" + id + "-p.png").put("fileType", "cover").put("size", "400x600"))
                        .put(new JSONObject().put("fileUrl", base + "/images/" + id + "-b.png").put("fileType", "poster").put("size", "1280x720")));
    }

    /** Adds one episode to a series' last season, as the portal does when a new one is shelved. */
    public synchronized void addEpisode(String seriesId) throws Exception {
        JSONObject show = assets.get(seriesId);
        JSONArray seasons = show.getJSONArray("sameSeasonSeriesList");
        String last = seasons.getJSONObject(seasons.length() - 1).getString("contentId");
        JSONArray episodes = assets.get(last).getJSONArray("simpleProgramList");
        int number = episodes.length() + 1;
        episodes.put(new JSONObject().put("contentId", last + "-e" + number).put("name", "Capítulo " + number)
                .put("seriesNumber", number));
        show.put("updateCount", show.getInt("updateCount") + 1);
    }

    /** Puts a catalogue title on the home shelves, as newly shelved. */
    public synchronized void shelve(String id, String shelveTime) throws Exception {
        assets.get(id).put("shelveTime", shelveTime);
        if (!home.contains(id)) home.add(0, id);
    }

    /** Ends every session, so the next call must sign in again. */
    public void expireSessions() {
        sessions.clear();
    }

    @Override
    synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (path.startsWith("/images/")) {
            send(exchange, 200, "image/png", png(path.endsWith("-b.png") ? 64 : 40, path.endsWith("-b.png") ? 36 : 60,
                    0x204060 + Math.abs(path.hashCode() % 0x9F9F9F)));
            return;
        }
        if (path.startsWith("/media/")) {
            media(exchange, path.substring("/media/".length()), query.get("grant"));
            return;
        }
        if (path.startsWith("/live/")) {
            live(exchange, path, query.get("grant"));
            return;
        }
        if (path.equals("/api/login")) {
            JSONObject login = body(exchange);
            if (!USER.equals(login.optString("user")) || !SECRET.equals(login.optString("secret"))
                    || !CODE.equals(login.optString("portalCode"))) {
                json(exchange, 403, new JSONObject().put("code", "LOGIN_FAILED"));
                return;
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, System.currentTimeMillis() + 3_600_000L);
            logins++;
            json(exchange, 200, new JSONObject().put("code", "0").put("token", token).put("expiresIn", 3600));
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Long until = auth == null ? null : sessions.get(auth.replaceFirst("^Bearer ", ""));
        if (until == null || until < System.currentTimeMillis()) {
            json(exchange, 401, new JSONObject().put("code", "SESSION_EXPIRED"));
            return;
        }
        JSONObject answer = new JSONObject().put("code", "0");
        switch (path) {
            case "/api/home" -> {
                JSONArray recent = new JSONArray(), movies = new JSONArray(), shows = new JSONArray();
                for (String id : home) {
                    JSONObject item = listed(assets.get(id));
                    (item.getString("programType").equals("movie") ? movies : shows).put(item);
                    if (recent.length() < 8) recent.put(item);
                }
                answer.put("shelves", new JSONArray()
                        .put(new JSONObject().put("name", "Estrenos").put("assetList", recent))
                        .put(new JSONObject().put("name", "Películas").put("assetList", movies))
                        .put(new JSONObject().put("name", "Series").put("assetList", shows)));
            }
            case "/api/columns" -> answer.put("columnList", new JSONArray()
                    .put(new JSONObject().put("id", 10).put("parentId", 100).put("name", "Todo"))
                    .put(new JSONObject().put("id", 11).put("parentId", 101).put("name", "Películas"))
                    .put(new JSONObject().put("id", 12).put("parentId", 102).put("name", "Series")));
            case "/api/assets", "/api/search" -> {
                if (path.equals("/api/search")) searches++;
                String column = query.getOrDefault("columnId", "100");
                String tag = query.getOrDefault("tag", "");
                String keyword = fold(query.getOrDefault("keyword", ""));
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject asset : assets.values()) {
                    if (asset.optBoolean("hidden")) continue;
                    boolean movie = asset.getString("programType").equals("movie");
                    if (column.equals("101") && !movie || column.equals("102") && movie) continue;
                    if (!tag.isEmpty() && !List.of(asset.getString("tags").split(",")).contains(tag)) continue;
                    if (!keyword.isEmpty() && !fold(asset.getString("name")).contains(keyword)) continue;
                    found.add(listed(asset));
                }
                int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
                int size = Integer.parseInt(query.getOrDefault("pageSize", "40"));
                JSONArray list = new JSONArray();
                for (int index = (page - 1) * size; index < Math.min(found.size(), page * size); index++) list.put(found.get(index));
                answer.put("assetList", list).put("totalSize", found.size());
            }
            case "/api/detail" -> {
                JSONObject asset = assets.get(query.get("contentId"));
                if (asset == null) {
                    json(exchange, 404, new JSONObject().put("code", "NOT_FOUND"));
                    return;
                }
                answer.put("asset", asset);
            }
            case "/api/play" -> {
                JSONObject request = body(exchange);
                String id = request.optString("contentId");
                if (!playable(id)) {
                    json(exchange, 404, new JSONObject().put("code", "NOT_FOUND"));
                    return;
                }
                String grant = UUID.randomUUID().toString();
                grants.put(grant, deadGrants > 0 ? 0L : System.currentTimeMillis() + grantMillis);
                if (deadGrants > 0) deadGrants--;
                grantsGiven++;
                answer.put("playUrl", base + "/media/" + id + ".wav?grant=" + grant)
                        .put("headers", new JSONObject().put("X-Portal-Grant", grant))
                        .put("expiresIn", grantMillis / 1000);
            }
            case "/api/live/categories" -> answer.put("recommendList", liveCategories);
            case "/api/live/channels" -> {
                String category = query.getOrDefault("columnId", "1");
                String keyword = fold(query.getOrDefault("keyword", ""));
                int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject channel : channels) {
                    if (!category.equals("1") && !category.equals(channel.getString("category"))) continue;
                    if (!keyword.isEmpty() && !fold(channel.getString("name")).contains(keyword)) continue;
                    found.add(channel);
                }
                JSONArray list = new JSONArray();
                for (int index = (page - 1) * 50; index < Math.min(found.size(), page * 50); index++) list.put(found.get(index));
                answer.put("channelList", list);
            }
            case "/api/live/play" -> {
                JSONObject request = body(exchange);
                JSONObject channel = null;
                for (JSONObject value : channels) {
                    if (value.getString("channelCode").equals(request.optString("channelCode"))) channel = value;
                }
                if (channel == null || channel.getBoolean("restricted")) {
                    json(exchange, 403, new JSONObject().put("code", channel == null ? "NOT_FOUND" : "RESTRICTED"));
                    return;
                }
                String grant = UUID.randomUUID().toString();
                grants.put(grant, System.currentTimeMillis() + grantMillis);
                grantsGiven++;
                answer.put("playUrl", base + "/live/" + channel.getString("channelCode") + "/play.m3u8?grant=" + grant)
                        .put("headers", new JSONObject().put("X-Portal-Grant", grant))
                        .put("mediaOrigins", new JSONArray().put(base));
            }
            default -> {
                json(exchange, 404, new JSONObject().put("code", "NOT_FOUND"));
                return;
            }
        }
        json(exchange, 200, answer);
    }

    private boolean playable(String id) throws Exception {
        if (assets.containsKey(id) && assets.get(id).getString("programType").equals("movie")) return true;
        for (JSONObject asset : assets.values()) {
            JSONArray episodes = asset.optJSONArray("simpleProgramList");
            for (int index = 0; episodes != null && index < episodes.length(); index++) {
                if (episodes.getJSONObject(index).getString("contentId").equals(id)) return true;
            }
        }
        return false;
    }

    /** What lists carry: no seasons or episodes, those come with the details. */
    private static JSONObject listed(JSONObject asset) throws Exception {
        JSONObject item = new JSONObject(asset.toString());
        item.remove("sameSeasonSeriesList");
        item.remove("simpleProgramList");
        return item;
    }

    private boolean granted(HttpExchange exchange, String grant) throws Exception {
        Long until = grant == null ? null : grants.get(grant);
        String header = exchange.getRequestHeaders().getFirst("X-Portal-Grant");
        if (until == null || until < System.currentTimeMillis() || !grant.equals(header)) {
            json(exchange, 403, new JSONObject().put("code", "GRANT_EXPIRED"));
            return false;
        }
        return true;
    }

    private void media(HttpExchange exchange, String name, String grant) throws Exception {
        if (mediaDelayMs > 0) Thread.sleep(mediaDelayMs);
        if (!granted(exchange, grant)) return;
        send(exchange, 200, "audio/wav", wav(20));
    }

    /**
     * /live/<code>/play.m3u8 redirects to the channel's media playlist: a window of five 2-second
     * segments that moves on with the clock. Segments are ADTS AAC frames behind an ID3 timestamp.
     */
    private void live(HttpExchange exchange, String path, String grant) throws Exception {
        if (mediaDelayMs > 0) Thread.sleep(mediaDelayMs);
        if (!granted(exchange, grant)) return;
        String[] parts = path.split("/");
        String code = parts[2], file = parts[3];
        liveRequests.add(file);
        if (file.equals("play.m3u8")) {
            exchange.getResponseHeaders().set("Location", "/live/" + code + "/media.m3u8?grant=" + grant);
            send(exchange, 302, "text/plain", new byte[0]);
            return;
        }
        if (file.equals("media.m3u8")) {
            long newest = System.currentTimeMillis() / 2000;
            long declared = resetSequence > 0 ? 0 : newest - 4;
            if (resetSequence > 0) resetSequence--;
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:")
                    .append(declared).append('\n');
            for (long segment = newest - 4; segment <= newest; segment++) {
                playlist.append("#EXTINF:2.0,\nseg-").append(segment).append(".aac?grant=").append(grant).append('\n');
            }
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (file.startsWith("seg-")) {
            if (failSegments > 0) {
                failSegments--;
                send(exchange, 503, "text/plain", new byte[0]);
                return;
            }
            send(exchange, 200, "audio/aac", segment(Long.parseLong(file.substring(4, file.indexOf('.')))));
            return;
        }
        send(exchange, 404, "text/plain", new byte[0]);
    }

    /** Two seconds of 44.1 kHz mono AAC-LC frames in ADTS, after an ID3 PRIV start time (90 kHz). */
    static byte[] segment(long number) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] owner = "com.apple.streaming.transportStreamTimestamp\0".getBytes(StandardCharsets.US_ASCII);
        long pts = (number * 2 * 90_000L) & 0x1FFFFFFFFL;
        int frame = owner.length + 8;
        out.write(new byte[] {'I', 'D', '3', 4, 0, 0});
        out.write(syncsafe(10 + frame));
        out.write("PRIV".getBytes(StandardCharsets.US_ASCII));
        out.write(syncsafe(frame));
        out.write(new byte[] {0, 0});
        out.write(owner);
        for (int shift = 56; shift >= 0; shift -= 8) out.write((int) (pts >> shift) & 255);
        byte[] payload = {0x01, 0x18, 0x20, 0x07};
        int length = 7 + payload.length;
        for (int index = 0; index < 86; index++) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (length >> 11 & 3)),
                    (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC});
            out.write(payload);
        }
        return out.toByteArray();
    }

    private static byte[] syncsafe(int value) {
        return new byte[] {(byte) (value >> 21 & 127), (byte) (value >> 14 & 127), (byte) (value >> 7 & 127), (byte) (value & 127)};
    }

    /** A mono 16-bit 8 kHz tone of the given length, a plain WAV file. */
    public static byte[] wav(int seconds) throws IOException {
        int rate = 8000, samples = rate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        out.write(le32(36 + samples * 2));
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        out.write(le32(16));
        out.write(new byte[] {1, 0, 1, 0});
        out.write(le32(rate));
        out.write(le32(rate * 2));
        out.write(new byte[] {2, 0, 16, 0});
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        out.write(le32(samples * 2));
        for (int index = 0; index < samples; index++) {
            int value = (int) (3000 * Math.sin(2 * Math.PI * 440 * index / rate));
            out.write(value & 255);
            out.write(value >> 8 & 255);
        }
        return out.toByteArray();
    }

    private static byte[] le32(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    private static String fold(String value) {
        return java.text.Normalizer.normalize(value.toLowerCase(Locale.ROOT), java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").trim();
    }
}
