package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * The local stand-in for the internet the app talks to (radio stations and their servers can't be
 * reached here). One small HTTP server on this machine's loopback address:
 * <ul>
 * <li>any path ending in .mp3: an endless MP3 stream (silent frames); with the request header
 * "Icy-MetaData: 1" it carries ICY metadata every icy-metaint bytes, a StreamTitle that changes
 * every few blocks;</li>
 * <li>/hls/metadata.xml, /hls/playlist.m3u8, /hls/chunklist_1.m3u8, /hls/seg.mp3: the SMIL-style
 * station description, its playlist and a live chunk list of MP3 segments;</li>
 * <li>/storage/PATH: the files the Firebase storage stand-in resolves (404 when absent).</li>
 * </ul>
 * Start: {@code java standin.StandInServer [port]} (default 8765).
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

    private final HttpServer server;

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The title the stream announces in its n-th metadata block. */
    public static String titleFor(int block) {
        int song = block / 4 + 1;
        return "Artist " + song + " - Title " + song;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith(".mp3") && !path.startsWith("/hls/")) {
                stream(exchange);
            } else if (path.equals("/hls/metadata.xml")) {
                String base = "http://127.0.0.1:" + getPort();
                reply(exchange, 200, "text/xml", "<Channel><SmilURL>http://smil.invalid:" + getPort()
                        + "/hls/playlist.m3u8</SmilURL><Server>127.0.0.1</Server><Base>" + base + "</Base></Channel>");
            } else if (path.equals("/hls/playlist.m3u8")) {
                reply(exchange, 200, "application/vnd.apple.mpegurl",
                        "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=128000,CODECS=\"mp4a.40.34\"\nchunklist_1.m3u8\n");
            } else if (path.equals("/hls/chunklist_1.m3u8")) {
                long sequence = System.currentTimeMillis() / 2000;
                reply(exchange, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                        + "#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n#EXTINF:2.0,\nseg.mp3?n=" + sequence
                        + "\n#EXTINF:2.0,\nseg.mp3?n=" + (sequence + 1) + "\n");
            } else if (path.equals("/hls/seg.mp3")) {
                byte[] segment = new byte[FRAME.length * 77];
                for (int i = 0; i < 77; i++) System.arraycopy(FRAME, 0, segment, i * FRAME.length, FRAME.length);
                reply(exchange, 200, "audio/mpeg", segment);
            } else {
                Object file = Files.get(path);
                if (file == null) reply(exchange, 404, "text/plain", "Not found");
                else if (file instanceof byte[]) reply(exchange, 200, "application/octet-stream", (byte[]) file);
                else reply(exchange, 200, "text/plain", file.toString());
            }
        } catch (IOException closedByClient) {
            // a player that stops reading closes the stream
        } finally {
            exchange.close();
        }
    }

    /** Files served by path, filled by whoever starts the server (the update ZIP, logos, ...). */
    public static final java.util.Map<String, Object> Files = new java.util.concurrent.ConcurrentHashMap<>();

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        reply(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** An endless MP3 stream, with ICY metadata blocks when the client asks for them. */
    private static void stream(HttpExchange exchange) throws IOException {
        boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", "128");
        exchange.getResponseHeaders().set("icy-name", "Stand-in radio");
        if (metadata) exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        int position = 0, sinceMeta = 0, block = 0;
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
                    out.write(metadataBlock(titleFor(block++)));
                    sinceMeta = 0;
                }
            }
            out.flush();
            try {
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
