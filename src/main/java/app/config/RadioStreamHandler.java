package app.config;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens every URL as a StreamConnection and uses port 80 when the URL gives none.
 */
public class RadioStreamHandler extends URLStreamHandler {

    @Override
    protected int getDefaultPort() {
        return 80;
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new StreamConnection(url);
    }
}
