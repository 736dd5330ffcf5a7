/*
 * Accepts loopback connections on daemon threads and answers one request per connection with fixed
 * content, whatever else the client sends: the same silent MP3 frame over and over, a title taken
 * from the clock and one-colour images. A CONNECT is answered here over TLS with one certificate
 * for every host, where a proxy would tunnel to the host it names.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The local stand-in for the internet the app talks to (radio stations and their servers can't be
 * reached here). One small HTTP server on this machine's loopback address:
 * <ul>
 * <li>any path ending in .mp3: an endless MP3 stream (silent frames); with the request header
 * "Icy-MetaData: 1" it carries ICY metadata every icy-metaint bytes, a StreamTitle that changes
 * every three seconds; under /icy/ the answer starts with the SHOUTcast status line "ICY 200 OK";</li>
 * <li>/hls/metadata.xml, /hls/playlist.m3u8, /hls/chunklist_1.m3u8, /hls/seg.mp3: the SMIL-style
 * station description, its playlist and a live chunk list of MP3 segments;</li>
 * <li>/storage/PATH: the files the Firebase storage stand-in resolves (404 when absent);
 * /storage/logos/ID.png: a station logo;</li>
 * <li>/uc?id=ID: the station update, the files of the folder the system property standin.update
 * names (default stubs/standin/update) as a ZIP, each entry dated by its file; 404 without the
 * folder;</li>
 * <li>/api/channel/getListServersChannel/ID/TYPE and /api/channel/getTrackOnAir/ID/TYPE/: the
 * station API's JSON answers (a stream of this server, the title on air and its cover);</li>
 * <li>/images?q=QUERY: an image-search page naming a thumbnail "i.ytimg.com/vi/CODE"; /vi/CODE and
 * /cover/NAME: small solid PNG images;</li>
 * <li>CONNECT: the JVM's https proxy setting (https.proxyHost/https.proxyPort) sends the requests
 * for the host names the app writes (101.ru, i.ytimg.com) here; the server answers them over TLS
 * with the key in the PKCS12 file the system property standin.keystore names (password
 * "standin"), which the test trust store trusts.</li>
 * </ul>
 * Start: {@code java -Dstandin.keystore=src/test/resources/standin.p12 standin.StandInServer [port]}
 * (default 8765).
 */
public class StandInServer {
    /** One MPEG-1 layer III frame, 128 kbit/s, 44.1 kHz, stereo: header and silent data. */
    static final byte[] FRAME = new byte[417];
    static final int META_INTERVAL = 8192;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x00;
    }

    private final ServerSocket socket;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "stand-in server");
        thread.setDaemon(true);
        return thread;
    });

    public StandInServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        workers.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    workers.execute(() -> serve(client));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private final long started = System.currentTimeMillis();

    /** The title on air: the song changes every three seconds, the same for every listener. */
    public String titleOnAir() {
        int song = (int) ((System.currentTimeMillis() - started) / 3000) + 1;
        return "Artist " + song + " - Title " + song;
    }

    /** One request a connection (HTTP/1.0 style): the request line and headers, then the answer. */
    private void serve(Socket client) {
        try (Socket connection = client) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            if (request.length < 2) return;
            if (request[0].equals("CONNECT")) {
                connection.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                // The host named in the CONNECT line is never contacted; the decrypted request
                // goes through this same method, so a request to 101.ru ends up in the branches
                // below.
                SSLSocket tls = (SSLSocket) tls().createSocket(connection, "127.0.0.1", connection.getPort(), true);
                tls.setUseClientMode(false);
                serve(tls);
                return;
            }
            boolean head = request[0].equals("HEAD");
            String path = URI.create(request[1]).getPath();
            OutputStream out = connection.getOutputStream();
            if (path.endsWith(".mp3") && !path.startsWith("/hls/")) {
                // Any .mp3 path outside /hls/ gives the same stream, so every station URL plays
                // the same silence.
                stream(out, "1".equals(headers.get("icy-metadata")), path.startsWith("/icy/") ? "ICY 200 OK" : "HTTP/1.0 200 OK");
            } else if (path.equals("/hls/metadata.xml")) {
                reply(out, head, 200, "text/xml", "<Channel><SmilURL>http://smil.invalid:" + getPort()
                        + "/hls/playlist.m3u8</SmilURL><Server>127.0.0.1</Server></Channel>");
            } else if (path.equals("/hls/playlist.m3u8")) {
                reply(out, head, 200, "application/vnd.apple.mpegurl",
                        "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=128000,CODECS=\"mp4a.40.34\"\nchunklist_1.m3u8\n");
            } else if (path.equals("/hls/chunklist_1.m3u8")) {
                long sequence = System.currentTimeMillis() / 2000;
                reply(out, head, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                        + "#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n#EXTINF:2.0,\nseg.mp3?n=" + sequence
                        + "\n#EXTINF:2.0,\nseg.mp3?n=" + (sequence + 1) + "\n");
            } else if (path.equals("/hls/seg.mp3")) {
                // Every segment number gets the same 77 silent frames (77 × 417 = 32109 bytes),
                // whatever n asks for, where a live HLS server sends new audio for each sequence
                // number.
                byte[] segment = new byte[FRAME.length * 77];
                for (int i = 0; i < 77; i++) System.arraycopy(FRAME, 0, segment, i * FRAME.length, FRAME.length);
                reply(out, head, 200, "audio/mpeg", segment);
            } else if (path.startsWith("/api/channel/getListServersChannel/")) {
                reply(out, head, 200, "application/json", "{\"result\":[{\"urlStream\":\"\"},{\"urlStream\":\"http://127.0.0.1:"
                        + getPort() + "/101/" + path.split("/")[4] + ".mp3\"}]}");
            } else if (path.startsWith("/api/channel/getTrackOnAir/")) {
                String channel = path.split("/")[4];
                reply(out, head, 200, "application/json", "{\"result\":{\"short\":{\"title\":\"" + channel + " " + titleOnAir()
                        + "\",\"cover\":{\"coverHTTP\":null,\"cover200\":\"https://cdn.101.ru/cover/" + channel + ".png\"}}}}");
            } else if (path.equals("/images")) {
                String query = URI.create(request[1]).getQuery();
                reply(out, head, 200, "text/html", "<html><a href=\"https://i.ytimg.com/vi/" + Math.abs(query.hashCode()) + "\">"
                        + query + "</a></html>");
            } else if (path.startsWith("/vi/") || path.startsWith("/cover/") || path.startsWith("/storage/logos/")) {
                reply(out, head, 200, "image/png", picture(path.hashCode()));
            } else {
                Object file = Files.get(path);
                if (file == null && path.equals("/uc")) file = updateArchive();
                if (file == null) reply(out, head, 404, "text/plain", "Not found");
                else if (file instanceof byte[]) reply(out, head, 200, "application/octet-stream", (byte[]) file);
                else reply(out, head, 200, "text/plain", file.toString());
            }
        } catch (IOException | RuntimeException closedByClient) {
            // a player that stops reading closes the connection
        }
    }

    /** The update folder zipped, or null when there is no such folder. */
    static byte[] updateArchive() throws IOException {
        Path folder = Paths.get(System.getProperty("standin.update", "stubs/standin/update"));
        if (!java.nio.file.Files.isDirectory(folder)) return null;
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip); Stream<Path> paths = java.nio.file.Files.walk(folder)) {
            for (Path file : (Iterable<Path>) paths.filter(java.nio.file.Files::isRegularFile).sorted()::iterator) {
                ZipEntry entry = new ZipEntry(folder.relativize(file).toString().replace('\\', '/'));
                entry.setTime(java.nio.file.Files.getLastModifiedTime(file).toMillis());
                out.putNextEntry(entry);
                out.write(java.nio.file.Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return zip.toByteArray();
    }

    private static SSLSocketFactory tlsFactory;

    /** The TLS side of the server, with the key from the file standin.keystore names. */
    private static synchronized SSLSocketFactory tls() throws IOException {
        if (tlsFactory == null) {
            try (InputStream file = new FileInputStream(System.getProperty("standin.keystore"))) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(file, PASSWORD);
                KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                managers.init(keys, PASSWORD);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(managers.getKeyManagers(), null, null);
                tlsFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return tlsFactory;
    }

    private static final char[] PASSWORD = "standin".toCharArray();

    /** A 16 x 16 PNG in one colour chosen by the seed. */
    static byte[] picture(int seed) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) image.setRGB(i % 16, i / 16, seed | 0x404040);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) if (b != '\r') line.write(b);
        return line.toString("ISO-8859-1");
    }

    /** Files served by path, filled by whoever starts the server (the update ZIP, logos, ...). */
    public static final Map<String, Object> Files = new ConcurrentHashMap<>();

    private static void reply(OutputStream out, boolean head, int code, String type, String body) throws IOException {
        reply(out, head, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(OutputStream out, boolean head, int code, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (!head) out.write(body);
        out.flush();
    }

    /**
     * An endless MP3 stream, with ICY metadata blocks when the client asks for them. The header
     * names are written as SHOUTcast servers write them (lower case); a path under /icy/ answers
     * with the SHOUTcast status line "ICY 200 OK".
     */
    private void stream(OutputStream out, boolean metadata, String statusLine) throws IOException {
        out.write((statusLine + "\r\ncontent-type: audio/mpeg\r\nicy-br: 128\r\nicy-name: Stand-in radio\r\n"
                + (metadata ? "icy-metaint: " + META_INTERVAL + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        int position = 0, sinceMeta = 0;
        // The stream ends after ten minutes, where a live radio stream runs until the listener
        // leaves.
        long deadline = System.currentTimeMillis() + 10 * 60_000;
        while (System.currentTimeMillis() < deadline) {
            byte[] chunk = new byte[4096];
            for (int i = 0; i < chunk.length; i++) chunk[i] = FRAME[(position + i) % FRAME.length];
            position += chunk.length;
            int offset = 0;
            while (offset < chunk.length) {
                int n = metadata ? Math.min(chunk.length - offset, META_INTERVAL - sinceMeta) : chunk.length - offset;
                out.write(chunk, offset, n);
                offset += n;
                sinceMeta += n;
                if (metadata && sinceMeta == META_INTERVAL) {
                    out.write(metadataBlock(titleOnAir()));
                    sinceMeta = 0;
                }
            }
            out.flush();
            try {
                // 4096 bytes every 100 ms comes to at most about 40960 bytes a second, some 327
                // kbit/s, faster than the 128 kbit/s that icy-br announces, where a radio server
                // sends at the stream's bit rate.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A length byte (in 16-byte units) and "StreamTitle='...';" padded with zeros. */
    static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new StandInServer(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + port);
    }
}
