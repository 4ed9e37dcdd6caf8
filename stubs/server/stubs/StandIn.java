package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONObject;

/** Shared plumbing of the stand-in servers: an HTTP server on loopback and small helpers. */
abstract class StandIn implements AutoCloseable {
    final HttpServer server;

    StandIn(int port) throws IOException {
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    StandIn(HttpServer server) {
        this.server = server;
        server.setExecutor(Executors.newFixedThreadPool(12));
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (InterruptedException closing) {
                Thread.currentThread().interrupt();
            } catch (Exception error) {
                error.printStackTrace();
                send(exchange, 500, "application/json", "{\"code\":\"SERVER_ERROR\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    abstract void handle(HttpExchange exchange) throws Exception;

    @Override public void close() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /**
     * An HTTPS server on loopback with the stand-ins' certificate (target/standin.p12, made by the
     * build with keytool; the test runs trust it through their own settings).
     */
    static com.sun.net.httpserver.HttpsServer https(int port) throws Exception {
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream("target/standin.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        javax.net.ssl.KeyManagerFactory managers = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, "standin".toCharArray());
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS", "SunJSSE");
        context.init(managers.getKeyManagers(), null, null);
        com.sun.net.httpserver.HttpsServer server = com.sun.net.httpserver.HttpsServer.create(
                new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(context));
        return server;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static JSONObject body(HttpExchange exchange) throws Exception {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.isBlank() ? new JSONObject() : new JSONObject(text);
        }
    }

    static void json(HttpExchange exchange, int status, JSONObject value) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    /** A solid-colour PNG, written by hand so that no image library is needed. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        return png(width, height, (x, y) -> rgb);
    }

    /** A PNG of the colours that pixel gives for each place. */
    static byte[] png(int width, int height, java.util.function.IntBinaryOperator pixel) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int rgb = pixel.applyAsInt(x, y);
                raw.write(rgb >> 16 & 255);
                raw.write(rgb >> 8 & 255);
                raw.write(rgb & 255);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(file, "IHDR", new byte[] {0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8),
                (byte) height, 8, 2, 0, 0, 0});
        chunk(file, "IDAT", packed.toByteArray());
        chunk(file, "IEND", new byte[0]);
        return file.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream file, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        file.write(int32(data.length));
        file.write(name);
        file.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        file.write(int32((int) crc.getValue()));
    }

    static byte[] int32(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
