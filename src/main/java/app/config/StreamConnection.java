/*
 * Sends a hand-built HTTP/1.0 request over a raw socket and parses the reply itself, so servers
 * answering with a non-HTTP status line still fit the HttpURLConnection API. connect() writes the
 * request, fills responseCode, responseMessage and the header map, and leaves the socket stream at
 * the first body byte. The connecting getters call it lazily, and a repeat call returns at once.
 */
package app.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Connection for icy:// URLs: a plain socket GET whose answer may start with the SHOUTcast status
 * line "ICY 200 OK", which HttpURLConnection cannot parse. The status and header lines are read
 * here; the body is the socket's stream.
 */
public class StreamConnection extends HttpURLConnection {
    private Socket socket;
    private InputStream input;
    /**
     * Keys are case-insensitive, so "content-type" finds "Content-Type", and a repeated name keeps
     * every value in arrival order.
     */
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public StreamConnection(URL url) {
        super(url);
    }

    @Override
    public void connect() throws IOException {
        if (connected) return;
        int port = url.getPort() == -1 ? 80 : url.getPort();
        socket = new Socket();
        socket.connect(new InetSocketAddress(url.getHost(), port), getConnectTimeout());
        socket.setSoTimeout(getReadTimeout());
        StringBuilder request = new StringBuilder();
        // getFile keeps the query string, so a path /live with query x=1 is sent as /live?x=1, and
        // an empty path becomes /.
        String path = url.getFile().isEmpty() ? "/" : url.getFile();
        // HTTP/1.0 rules out a chunked reply, so the body needs no decoding.
        request.append(method).append(' ').append(path).append(" HTTP/1.0\r\n")
                .append("Host: ").append(url.getHost()).append("\r\n");
        for (Map.Entry<String, List<String>> property : getRequestProperties().entrySet())
            for (String value : property.getValue())
                request.append(property.getKey()).append(": ").append(value).append("\r\n");
        request.append("\r\n");
        OutputStream output = socket.getOutputStream();
        output.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
        output.flush();
        input = socket.getInputStream();
        connected = true;

        // "ICY 200 OK" or "HTTP/1.x 200 OK", then header lines up to an empty line
        String statusLine = readLine();
        // A limit of 3 keeps spaces in the reason phrase: "ICY 200 OK" gives code 200 and message
        // "OK". A line with no space gives -1 and an empty message, and a non-numeric code throws
        // NumberFormatException.
        String[] status = statusLine.split(" ", 3);
        responseCode = status.length > 1 ? Integer.parseInt(status[1].trim()) : -1;
        responseMessage = status.length > 2 ? status[2] : "";
        String line;
        // readLine also returns an empty string at end of stream, so a reply cut off mid-headers
        // still ends this loop.
        while (!(line = readLine()).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0)
                headers.computeIfAbsent(line.substring(0, colon).trim(), k -> new ArrayList<>())
                        .add(line.substring(colon + 1).trim());
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reading one byte at a time leaves everything after the blank line unread for the body
        // stream; \r is dropped, so \r\n and \n both end a line.
        while ((b = input.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        return line.toString("ISO-8859-1");
    }

    @Override
    public int getResponseCode() throws IOException {
        connect();
        return responseCode;
    }

    @Override
    public String getResponseMessage() throws IOException {
        connect();
        return responseMessage;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        // This getter does not connect, so the map stays empty until connect has run.
        return Collections.unmodifiableMap(headers);
    }

    @Override
    public String getHeaderField(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        return input;
    }

    @Override
    public void disconnect() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public boolean usingProxy() {
        return false;
    }
}
