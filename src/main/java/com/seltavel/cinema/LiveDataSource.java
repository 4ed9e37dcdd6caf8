package com.seltavel.cinema;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Data source for one live channel. It maps "cinema-live" URIs to the authorized stream URL,
 * follows redirects itself, and rewrites whole HLS playlists before the player reads them.
 */
final class LiveDataSource extends BaseDataSource {
    static final class Factory implements DataSource.Factory {
        private final LiveClient client;
        private final LiveCatalog.Channel channel;
        private final HlsSequenceNormalizer manifests = new HlsSequenceNormalizer();
        private PortalLiveStream stream;

        Factory(LiveClient client, LiveCatalog.Channel channel) {
            this.client = client;
            this.channel = channel;
        }

        /**
         * Authorizes at most once per factory, and every data source it creates shares the result.
         * The method is synchronized so that concurrent opens do not authorize twice. A failure
         * leaves stream null, so the next open tries again.
         */
        synchronized PortalLiveStream stream() throws IOException {
            try {
                if (stream == null) stream = client.stream(channel);
                return stream;
            } catch (Exception e) {
                throw new IOException("No se pudo autorizar este canal.", e);
            }
        }

        @Override
        public DataSource createDataSource() {
            return new LiveDataSource(this);
        }
    }

    private final Factory factory;
    private HttpURLConnection connection;
    private InputStream input;
    private Uri uri;
    private long remaining;
    private boolean started;

    private LiveDataSource(Factory factory) {
        // true marks this source as a network source for transfer listeners.
        super(true);
        this.factory = factory;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        PortalLiveStream stream = factory.stream();
        URI resource = URI.create("cinema-live".equals(dataSpec.uri.getScheme())
                ? stream.url
                : dataSpec.uri.toString());
        try {
            // At most four connections are made per open. A redirect on the fourth falls through
            // to the "too many redirects" error.
            for (int redirects = 0; redirects < 4; redirects++) {
                resource = stream.resource(resource);
                connection = (HttpURLConnection) resource.toURL().openConnection();
                // Redirects are followed by hand so that every hop passes through stream.resource
                // and the permits check before any stream headers are attached.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                if (stream.permits(resource)) {
                    for (Map.Entry<String, String> header :
                            stream.headers(System.currentTimeMillis()).entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // Example: position 100 with length 50 sends "bytes=100-149". Position 100 with an
                // unset length sends "bytes=100-". A read from 0 with no length sends no Range
                // header.
                if (dataSpec.position > 0 || dataSpec.length != C.LENGTH_UNSET) {
                    // An open-ended range leaves the end position empty.
                    String end = dataSpec.length == C.LENGTH_UNSET
                            ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1);
                    connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-" + end);
                }

                int status = connection.getResponseCode();
                String target = connection.getHeaderField("Location");
                // A 3xx without a Location header is not followed. It falls through to the status
                // check and fails there.
                if (status >= 300 && status <= 308 && target != null) {
                    resource = resource.resolve(target);
                    connection.disconnect();
                    connection = null;
                    resource = stream.resource(resource);
                    continue;
                }
                if (status != 200 && status != 206) {
                    throw new HttpDataSource.InvalidResponseCodeException(
                            status, null, null, Collections.emptyMap(), dataSpec, new byte[0]);
                }

                input = connection.getInputStream();
                uri = Uri.parse(resource.toString());
                long contentLength = connection.getContentLengthLong();
                // A 206 body already starts at the position, but a 200 body does not. Example: a
                // 200 with Content-Length 1000 for position 300 leaves 700 bytes.
                remaining = dataSpec.length != C.LENGTH_UNSET
                        ? dataSpec.length
                        : contentLength < 0
                        ? C.LENGTH_UNSET
                        : Math.max(0, contentLength - (status == 200 ? dataSpec.position : 0));
                String type = connection.getContentType();
                // && binds before ||, so this is true for a path ending in .m3u8 or for a content
                // type containing "mpegurl".
                boolean manifest = resource.getPath() != null
                        && resource.getPath().toLowerCase(Locale.ROOT).endsWith(".m3u8")
                        || type != null && type.toLowerCase(Locale.ROOT).contains("mpegurl");
                // Only whole-playlist reads are rewritten. Ranged reads pass through unchanged.
                // remaining is reset because the rewrite may change the size.
                if (manifest && dataSpec.position == 0 && dataSpec.length == C.LENGTH_UNSET) {
                    byte[] original = readManifest(input);
                    input.close();
                    byte[] rewritten = factory.manifests
                            .normalize(resource.toString(), new String(original, StandardCharsets.UTF_8))
                            .getBytes(StandardCharsets.UTF_8);
                    input = new ByteArrayInputStream(rewritten);
                    remaining = rewritten.length;
                }
                // A full response to a ranged request is skipped up to the requested position.
                if (status == 200 && dataSpec.position > 0) {
                    long skip = dataSpec.position;
                    byte[] buffer = new byte[8192];
                    while (skip > 0) {
                        int skipped = input.read(buffer, 0,
                                (int) Math.min(skip, buffer.length));
                        if (skipped < 0) throw new IOException("El segmento terminó antes de tiempo.");
                        skip -= skipped;
                    }
                }
                started = true;
                transferStarted(dataSpec);
                return remaining;
            }
            throw new IOException("El canal redirige demasiadas veces.");
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    /**
     * Reads the whole playlist into memory. It fails instead of truncating once more than 256 KiB
     * (262,144 bytes) would be held.
     */
    private static byte[] readManifest(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (out.size() + read > 256 * 1024) {
                throw new IOException("La lista del canal es demasiado grande.");
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    @Override
    public int read(byte[] buffer, int offset, int requested) throws IOException {
        if (requested == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        // The cast is safe because the value never exceeds requested, which is an int.
        int toRead = (int) (remaining == C.LENGTH_UNSET ? requested : Math.min(requested, remaining));
        int read = input.read(buffer, offset, toRead);
        if (read < 0) {
            if (remaining != C.LENGTH_UNSET) {
                // A body shorter than the known length is an error, not an end of input. The
                // recovery policy treats EOFException as a reason to reconnect.
                throw new EOFException("El segmento terminó antes de tiempo.");
            }
            return C.RESULT_END_OF_INPUT;
        }
        if (remaining != C.LENGTH_UNSET) remaining -= read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // These are the headers of the last connection opened, which is the final redirect hop.
        return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
    }

    @Override
    public void close() throws IOException {
        // The finally block disconnects and reports transferEnded even if closing the stream
        // throws. That report happens only once per successful open.
        try {
            if (input != null) input.close();
        } finally {
            input = null;
            if (connection != null) connection.disconnect();
            connection = null;
            uri = null;
            if (started) {
                started = false;
                transferEnded();
            }
        }
    }
}
