/*
 * Holds the signed-in cloud session as a process-wide singleton and sends JSON requests to a
 * configured HTTPS base. The constructor reads the base URL and portal code from app assets and
 * loads the stored session; accept, select, guest and logout change and persist the session,
 * refreshing cached user, profile and scope. call goes through access, which retries any pending
 * pairing acknowledgement and refreshes a token near expiry, then through raw, which also updates
 * the server clock offset behind time(). Session changes run under the instance lock; cached views
 * are volatile for lock-free reads.
 */
package com.seltavel.cinema;

import android.content.Context;
import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Cloud account session, persisted through PortalSessionStore. */
final class CloudAccount {
    /**
     * Carries a status and machine code beside the user-facing message; raw reports network and
     * parse errors as 503 NETWORK.
     */
    static final class Failure extends Exception {
        final int status; final String code;
        Failure(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }
    private static CloudAccount instance;
    private final PortalSessionStore storage;
    private JSONObject session = new JSONObject();
    private String base = "";
    private String portalNamespace = "";
    private volatile JSONObject cachedUser;
    private volatile JSONObject cachedProfile;
    private volatile String cachedScope = "";
    private volatile long offset;
    private String membershipAccount = "";
    private long membershipChecked = -1, membershipUntil;

    static synchronized CloudAccount get(Context c) {
        if (instance == null) instance = new CloudAccount(c.getApplicationContext());
        return instance;
    }

    private CloudAccount(Context c) {
        storage = new PortalSessionStore(c, "seltavel-cinema-account-v1", "cinema-account.enc");
        try {
            JSONObject cfg = new JSONObject(new String(CatalogIO.read(c.getAssets().open("cloud-parameters.json"), 4096),
                StandardCharsets.UTF_8));
            // The base must be https with no user info, query or fragment, and trailing slashes
            // are stripped. Any failure leaves base empty, so every request fails as
            // NOT_CONFIGURED, and also skips loading the session, which sits in the same try.
            URL url = new URL(cfg.getString("baseUrl"));
            if (!url.getProtocol().equals("https") || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null) throw new Exception();
            base = url.toString().replaceAll("/+$", "");
            session = storage.load(); offset = session.optLong("clockOffset", 0); cache();
        } catch (Exception ignored) {}
        try {
            JSONObject portal = new JSONObject(new String(CatalogIO.read(c.getAssets().open("portal-parameters.json"), 16384),
                StandardCharsets.UTF_8));
            portalNamespace = ProfileKeys.cloudNamespace(portal.getString("portalCode"));
        } catch (Exception ignored) {}
    }
    String base() { return base; }
    /** A signed-in scope on the portal uses the portal namespace; otherwise the
      * given local namespace is kept. */
    String namespace(String localNamespace, boolean portal, String scope) {
        return (!scope.isEmpty() && portal && !portalNamespace.isEmpty())
            ? portalNamespace : localNamespace;
    }
    JSONObject user() { return cachedUser; } JSONObject profile() { return cachedProfile; }
    String scope() { return cachedScope; }
    String profileId() { JSONObject p = profile(); return p == null ? "" : p.optString("id"); }
    String label() { JSONObject p = profile(); return p == null ? "Perfil" : p.optString("name", "Perfil"); }
    long time() { return System.currentTimeMillis() + offset; }

    /**
     * MembershipPolicy decides whether the last answer can be reused; the network check runs
     * outside the lock, an inactive membership throws 402 MEMBERSHIP_EXPIRED, and a null expiresAt
     * is stored as Long.MAX_VALUE.
     */
    void requireMembership() throws Exception {
        String uid = user() == null ? "" : user().optString("uid"); long elapsed = SystemClock.elapsedRealtime();
        synchronized (this) {
            if (MembershipPolicy.reusable(uid, membershipAccount, membershipChecked, elapsed, time(), membershipUntil))
                return;
        }
        JSONObject membership = call("GET", "/v1/membership/access", null).getJSONObject("membership");
        if (!membership.getBoolean("active"))
            throw new Failure(402, "MEMBERSHIP_EXPIRED", "Tu membresía venció. Renueva desde la web de Cinema.");
        synchronized (this) {
            membershipAccount = uid;
            membershipUntil = membership.isNull("expiresAt") ? Long.MAX_VALUE
                : membership.getLong("expiresAt");
            membershipChecked = SystemClock.elapsedRealtime();
        }
    }
    private void cache() {
        cachedUser = session.optJSONObject("user"); cachedProfile = session.optJSONObject("profile");
        cachedScope = cachedUser == null || cachedProfile == null ? ""
            : ProfileKeys.scope(cachedUser.optString("uid"), cachedProfile.optString("id"));
    }
    synchronized void select(JSONObject profile) throws Exception {
        session.put("profile", profile); persist(); }
    /**
     * The clock offset is copied into the new session; if saving fails, the previous session is
     * restored and the error rethrown.
     */
    synchronized void accept(JSONObject value) throws Exception {
        JSONObject previous = session; value.put("clockOffset", offset); session = value;
        try { persist(); } catch (Exception e) { session = previous; throw e; }
    }
    synchronized void acceptPair(JSONObject value, String pair, String secret) throws Exception {
        accept(value.put("pairId", pair).put("pairSecret", secret)); ackPair();
    }
    /**
     * Errors are swallowed, so the pair fields stay and the acknowledgement is tried again at the
     * next access().
     */
    private synchronized void ackPair() {
        if (!session.has("pairId")) return;
        try {
            raw("POST", "/v1/pairings/" + session.getString("pairId") + "/ack",
                new JSONObject().put("secret", session.getString("pairSecret")), null);
            session.remove("pairId"); session.remove("pairSecret"); persist();
        } catch (Exception ignored) {}
    }
    synchronized void guest() throws Exception { session.remove("profile"); persist(); }
    private void persist() throws Exception { storage.save(session); cache(); }

    private synchronized String access() throws Exception {
        ackPair();
        if (!session.has("refreshToken")) throw new Failure(401, "UNAUTHENTICATED", "Vincula tu cuenta para continuar.");
        // Refreshes when the token expires within 30 seconds of server-adjusted time, e.g.
        // expiresAt equal to time() plus 20000.
        if (session.optLong("expiresAt") <= time() + 30_000) refresh();
        return session.getString("accessToken");
    }
    private synchronized void refresh() throws Exception {
        // The selected profile is carried over because accept replaces the whole session with the
        // refresh response.
        JSONObject profile = profile();
        JSONObject next = raw("POST", "/v1/auth/refresh", new JSONObject().put("refreshToken", session.getString("refreshToken")), null);
        if (profile != null) next.put("profile", profile);
        accept(next);
    }
    JSONObject call(String method, String path, JSONObject body) throws Exception {
        String token = access();
        try { return raw(method, path, body, token); }
        catch (Failure failure) {
            if (failure.status != 401) throw failure;
            // Refreshes only if no other thread already replaced the token that got the 401; the
            // retry happens once, and a second 401 reaches the caller.
            synchronized (this) { if (token.equals(session.optString("accessToken"))) refresh(); }
            return raw(method, path, body, access());
        }
    }
    JSONObject publicCall(String path, JSONObject body) throws Exception { return raw("POST", path, body, null); }

    /** The local session is cleared even when the server logout fails. */
    synchronized void logout() throws Exception {
        // finally clears and persists the session even when the request throws, and the exception
        // still propagates.
        String refresh = session.optString("refreshToken"); try {
            if (!refresh.isEmpty()) raw("POST", "/v1/auth/logout", new JSONObject().put("refreshToken", refresh), null);
        } finally { session = new JSONObject(); persist(); }
    }

    /**
     * On 200 the caller owns the returned connection and must disconnect it; any other status
     * disconnects, refreshes on 401 and throws STREAM_RECONNECT.
     */
    HttpURLConnection events(String profileId, long after) throws Exception {
        HttpURLConnection c = connection("GET", "/v1/profiles/" + profileId + "/events?since=" + after, access());
        c.setReadTimeout(35_000); int status = c.getResponseCode();
        if (status != 200) { c.disconnect();
            if (status == 401) synchronized (this) { refresh(); } throw new Failure(status, "STREAM_RECONNECT", "Reconectando tu avance…"); }
        return c;
    }
    private HttpURLConnection connection(String method, String path, String token) throws Exception {
        if (base.isEmpty()) throw new Failure(503, "NOT_CONFIGURED", "El servicio de cuentas no está configurado.");
        // Only paths under /v1/ without ".." are sent, and redirects are not followed, so requests
        // stay on the base.
        if (!path.startsWith("/v1/") || path.contains("..")) throw new IllegalArgumentException();
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(10_000); c.setReadTimeout(15_000);
        c.setRequestMethod(method); c.setRequestProperty("Accept", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }
    private JSONObject raw(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection c = connection(method, path, token); long start = System.currentTimeMillis();
        try {
            if (body != null) { c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = c.getOutputStream()) { out.write(data); } }
            int status = c.getResponseCode(); InputStream stream = status >= 400 ? c.getErrorStream() : c.getInputStream();
            JSONObject value = new JSONObject(new String(CatalogIO.read(stream, 16 * 1024 * 1024), StandardCharsets.UTF_8));
            long server = value.optLong("serverTime", 0);
            // The server time is taken as stamped mid-trip: start 1000, end 1400 and serverTime
            // 5200 give an offset of 4000.
            if (server > 0) synchronized (this) { offset = server - (start + (System.currentTimeMillis() - start) / 2); }
            if (status >= 400) throw new Failure(status, value.optString("error"), value.optString("message", "No se pudo conectar con tu cuenta."));
            return value;
        } catch (Failure failure) { throw failure; }
        catch (Exception exception) { throw new Failure(503, "NETWORK", "No se pudo conectar con tu cuenta. Tu avance permanece en este TV."); }
        finally { c.disconnect(); }
    }
}
