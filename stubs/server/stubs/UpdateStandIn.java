package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Cinema's update server (https://updates.example, which a run maps to this machine
 * with -Djdk.net.hosts.file). It serves one APK of this package and /downloads/manifest.json
 * worked out from that file: its kind, version and versionCode (read with aapt), href, size and
 * SHA-256.
 */
public final class UpdateStandIn extends StandIn {
    private final File apk;
    /** Serve the file with one byte changed, as a file altered on its way; a test sets it. */
    public volatile boolean tampered;
    public volatile int downloads, checks;

    /** apk: a file named Example-Cinema-TV-<version>.apk. */
    public UpdateStandIn(int port, File apk) throws Exception {
        super(https(port));
        this.apk = apk;
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] data = Files.readAllBytes(apk.toPath());
        if (path.equals("/downloads/manifest.json")) {
            checks++;
            Process dump = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
            String badging = new String(dump.getInputStream().readAllBytes());
            dump.waitFor();
            Matcher version = Pattern.compile("versionCode='([0-9]+)' versionName='([^']+)'").matcher(badging);
            if (!version.find()) throw new IllegalStateException("Not an APK: " + apk);
            JSONObject item = new JSONObject().put("kind", "tv").put("version", version.group(2))
                    .put("versionCode", Long.parseLong(version.group(1)))
                    .put("href", "/downloads/" + apk.getName()).put("bytes", data.length)
                    .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(data)));
            json(exchange, 200, new JSONObject().put("version", 1).put("items", new JSONArray().put(item)));
            return;
        }
        if (path.equals("/downloads/" + apk.getName())) {
            downloads++;
            if (tampered) data[data.length / 2] ^= 1;
            send(exchange, 200, "application/vnd.android.package-archive", data);
            return;
        }
        send(exchange, 404, "text/plain", new byte[0]);
    }

    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 255));
        return out.toString();
    }
}
