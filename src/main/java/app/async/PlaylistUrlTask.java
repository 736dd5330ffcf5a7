/*
 * Resolves a stream link in two downloads on a worker thread. The first is an XML document giving
 * a SMIL URL and a server, and the second is the playlist at that URL with its host swapped for
 * the server. The first chunklist name in the playlist text becomes the result, placed in the same
 * directory as the playlist. Any failure or missing piece yields an empty string. The handler
 * receives the result on the main thread.
 */
package app.async;

import app.config.AppHelper;
import app.config.PlayerUi;

import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Async task for resolving playlist stream link
 */
public class PlaylistUrlTask extends AsyncTask<Void, Void, String> {
    private AppHelper.StringCallback handler;
    private String link;

    public PlaylistUrlTask(String link, AppHelper.StringCallback handler) {
        this.link = link;
        this.handler = handler;
    }

    protected String fetchStreamUrl(Void... params) {
        String result = "";
        InputStream stream = null;
        try {
            URL url = new URL(link);
            stream = url.openStream();
            if (stream != null) {
                String text = AppHelper.readStream(stream);
                stream.close();
                if (!text.equals("")) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // Do not expand entity references from the downloaded document
                    factory.setExpandEntityReferences(false);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    // The downloaded text is re-encoded as UTF-8 bytes so the parser reads it from
                    // memory.
                    stream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
                    Document document = builder.parse(stream);
                    Element root = document.getDocumentElement();
                    if (root != null) {
                        NodeList smilUrlNodes = root.getElementsByTagName("SmilURL");
                        NodeList serverNodes = root.getElementsByTagName("Server");
                        if (smilUrlNodes != null && smilUrlNodes.getLength() > 0 && serverNodes != null && serverNodes.getLength() > 0) {
                            // Only the first SmilURL and first Server elements are used, each read
                            // from its first child's text.
                            String smilUrl = smilUrlNodes.item(0).getFirstChild().getNodeValue();
                            String server = serverNodes.item(0).getFirstChild().getNodeValue();
                            // String.replace swaps every occurrence of the host text. If the
                            // SmilURL host is h1 and Server is s2, each h1 in the URL becomes s2.
                            String playlist = smilUrl.replace((new URL(smilUrl)).getHost(), server);
                            stream.close();
                            stream = (new URL(playlist)).openStream();
                            if (stream != null) {
                                text = AppHelper.readStream(stream);
                                if (!text.equals("")) {
                                    // The lazy group captures the shortest text after "chunklist"
                                    // that is followed by any character and "m3u", optionally
                                    // "m3u8". In "chunklist_w123.m3u8" the group is "_w123".
                                    Pattern pattern = Pattern.compile("chunklist(.+?).m3u8?");
                                    Matcher matcher = pattern.matcher(text);
                                    if (matcher.find() && playlist.contains("playlist")) {
                                        String link = "chunklist" + matcher.group(1) + ".m3u8";
                                        // Everything from "playlist" onward is replaced by the
                                        // chunklist name, so ".../live/playlist.m3u8" becomes
                                        // ".../live/chunklist_w123.m3u8".
                                        result = playlist.substring(0, playlist.indexOf("playlist")) + link;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (SAXException | ParserConfigurationException | IOException | NetworkOnMainThreadException e) {
            PlayerUi.logError(e);
        } finally {
            // This closes whichever stream was opened last.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    PlayerUi.logError(e);
                }
            }
        }

        return result;
    }

    /**
     * The handler always receives either the resolved URL or an empty string.
     */
    protected void deliverResult(String result) {
        super.onPostExecute("");
        if (handler != null) {
            handler.accept(result);
        }
    }

    protected String doInBackground(Void... params) {
        return this.fetchStreamUrl(params);
    }

    protected void onPostExecute(String result) {
        this.deliverResult(result);
    }
}
