/*
 * Works out the title now playing on the current station and looks up a cover image for it. call()
 * runs Detect() and hands the result to RadioNetService.updateTrack. When the player has no track
 * text, Detect() opens the station stream with ICY metadata requested, reads the icy-* headers,
 * and decodes one metadata block; otherwise it takes the player's text. The title is then cleaned
 * and a cover is searched. Station name and description fill in for an empty or filtered title.
 * Last, replacement characters and repeated spaces or question marks are stripped. Cover state
 * lives in the static AppHelper.coverTitle and coverBitmap fields, which GetImageTrack reads and
 * writes.
 */
package com.mellabex.radionet.tasks;

import android.content.Context;

import com.mellabex.radionet.R;
import app.config.AppHelper;
import app.config.IcyMetaDataParser;
import app.config.AppSettings;
import com.mellabex.radionet.classes.UIUtils;
import com.mellabex.radionet.service.RadioNetService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Callable so it can be submitted to an executor; the returned String is the final title, ""
 * when nothing was found.
 */
public class DetectTrackTask implements Callable<String> {

    /**
     * Used for settings, string resources and the station's selected stream URL.
     */
    private final Context inputContext;

    public DetectTrackTask(Context context){
        this.inputContext = context;
    }

    /**
     * The cover is cleared before the setting check, so turning the image setting off still
     * removes an old cover. Only "Artist - Title" shaped text is searched. An unchanged title
     * (compared case-insensitively) is skipped entirely.
     */
    private static void GetImageTrack(Context context, String nowPlaying) throws IOException {
        if (AppHelper.coverTitle.equalsIgnoreCase(nowPlaying))
            return;
        AppHelper.clearCover();
        if (!AppSettings.isTrackImage(context)) return;
        if (!nowPlaying.contains(" - ")) return;
        if (nowPlaying.equals(" - ")) return;

        String trackEncoded = URLEncoder.encode(nowPlaying, "UTF-8");

        UIUtils.Write2Log("IcyMetaDataImage.track",nowPlaying);

        UIUtils.Write2Log("IcyMetaDataImage.YouTube.ImageUrl","");

        // The argument is already URL-encoded, e.g. "Artist - Song" becomes "Artist+-+Song".
        // coverTitle is set only on success, so a title that found nothing is searched again on
        // the next run.
        String imageUrl=SearchByGoogle(trackEncoded);
        UIUtils.Write2Log("IcyMetaDataImage.Google.ImageUrl",imageUrl);

        if (!imageUrl.equals("")){
            AppHelper.coverBitmap = UIUtils.getImageBitmap(imageUrl);
            AppHelper.coverTitle = nowPlaying;
            RadioNetService.notifyTrackCoverChanged();
        }
    }

    private static String SearchByGoogle(String html){
        String content = getPageContentByQuery("http://images.google.com/images?q=" + html);
        String code="";
        Matcher m = Pattern.compile("i.ytimg.com/vi/(.+?)\"").matcher(content);
        if (m.find()) code=m.group(1);

        UIUtils.Write2Log("IcyMetaDataImage.Google.code",code);

        if (code == null) code="";
        if (code.equals("")) return  "";
        return "https://i.ytimg.com/vi/" + code;
    }

    /**
     * Formats the query into the TrackSearchUrl resource and puts the first videoId value into the
     * TrackImageUrl resource; "" when no videoId appears.
     */
    private static String SearchByYouTube(Context context, String html) {
        String content = getPageContentByScanner(context.getResources().getString(R.string.TrackSearchUrl, html));
        String code="";
        Matcher m = Pattern.compile("videoId\":\"(.+?)\"").matcher(content);
        if (m.find()) code=m.group(1);

        UIUtils.Write2Log("IcyMetaDataImage.YouTube.code",code);

        if (code == null) code="";
        if (code.equals("")) return "";
        return context.getResources().getString(R.string.TrackImageUrl, code);
    }

    /**
     * ICY streams send metaDataOffset audio bytes, then one length byte, then length×16 bytes of
     * metadata. For example, metaint 16000 and a length byte of 2 give a 32-byte buffer, and a
     * length byte of 0 gives an empty one. If the stream ends at the length byte, read() gives -1,
     * and the negative array size throws a RuntimeException that fromStream catches.
     */
    private byte[] Stream2Bytes(InputStream inputStream, int metaDataOffset) {
        byte[] buffer;
        try {
            int skipped = 0;
            // skip() may pass over fewer bytes than asked, so it repeats until the whole audio
            // block is gone. It gives 0 at the end of the stream too; one read tells the end apart.
            while (skipped < metaDataOffset) {
                long count = inputStream.skip(metaDataOffset - skipped);
                if (count <= 0) {
                    if (inputStream.read() < 0) return new byte[0];
                    count = 1;
                }
                skipped += count;
            }
            // The length byte counts blocks of 16 bytes
            int metaDataLength =inputStream.read()*16;
            buffer = new byte[metaDataLength];
            int totalRead = 0;
            // read() may return fewer bytes than asked, so it loops. If the stream ends early, the
            // tail of the buffer stays zero.
            while (totalRead < buffer.length) {
                int bytesRead = inputStream.read(buffer, totalRead, buffer.length - totalRead);
                if (bytesRead == -1) {
                    break;
                }
                totalRead += bytesRead;
            }
        } catch (IOException e) {
            UIUtils.PrintStackTrace(e);
            UIUtils.Write2ELog("IcyMetaData.Stream2Bytes.Error",e.getMessage());
            buffer = new byte[0];
        }
        return buffer;
    }

    /**
     * Catches runtime errors from reading or decoding and returns "" in that case, so a bad block
     * never aborts Detect.
     */
    private String fromStream(InputStream inputStream, int metaDataOffset) {
        String icy_metadata = "";
        try {
            byte[] bytes = Stream2Bytes(inputStream, metaDataOffset);
            icy_metadata = IcyMetaDataParser.decodeStreamBytes(bytes);
        } catch (RuntimeException e) {
            UIUtils.PrintStackTrace(e);
            UIUtils.Write2ELog("IcyMetaData.fromStream.Error",e.getMessage());
        }
        return icy_metadata;
    }

    /**
     * Lines are concatenated with no separator; any IOException is logged and "" is returned.
     */
    private static String getPageContentByQuery(String url) {
        String content = "";
        InputStream iStream;
        try {
            HttpURLConnection ucon;
            ucon = (HttpURLConnection) new URL(url).openConnection();
            iStream = ucon.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(iStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            iStream.close();
            content = stringBuilder.toString();
            UIUtils.Write2Log("IcyMetaDataImage.Google.content",content);

        } catch (IOException e) {
            UIUtils.PrintStackTrace(e);
        }
        return content;
    }

    /**
     * Scanner.next() yields whitespace-separated tokens, so the joined content has all whitespace
     * removed. The videoId pattern has no spaces and still matches. If the URL cannot be opened,
     * the scanner stays null and "" is returned.
     */
    private static String getPageContentByScanner(String url) {
        String content = "";
        Scanner scanner = null;
        try {
            scanner = new Scanner(new URL(url).openStream());
        } catch (IOException e) {
            // if the network is having issues. give up
            AppHelper.clearCover();
            UIUtils.PrintStackTrace(e);
        } finally {
            if (scanner != null) {
                StringBuilder sb = new StringBuilder();
                while (scanner.hasNext()) {
                    sb.append(scanner.next());
                }
                content = sb.toString();
                UIUtils.Write2Log("IcyMetaDataImage.YouTube.content",content);
                scanner.close();
            }
        }
        return content;
    }

    /**
     * Clean up a string by removing all illegal characters. Specifially,
     * remove Unicode 'REPLACEMENT CHARACTER's and extra whitespaces, and
     * addional spaces and question marks that were probably Unicode, too.
     */
    private static String removeIllegalChars(String in) {
        char ch[] = in.toCharArray();
        StringBuilder out = new StringBuilder();
        for (char c : ch) {
            if (c != '\ufffd') {
                out.append(c);
            }
        }
        // Remove extra whitespaces
        StringBuilder sb = new StringBuilder(out.toString().replaceAll("\\s{2,}", " ").trim());
        // Remove 2 or more question marks
        sb = new StringBuilder(sb.toString().replaceAll("\\?{2,}", "?").trim());
        return sb.toString();
    }

    /**
     * Name and description are dropped when they equal or contain typical server-default phrases
     * (case-insensitive). The title is dropped when it mentions Liquidsoap or starts like a JSON
     * status object.
     */
    private static String removeIllegalWords(String now_playing, String icy_name, String icy_description) {
        if (icy_name.equalsIgnoreCase("My Station name")) icy_name="";
        if (icy_name.toUpperCase().contains("Powered By".toUpperCase())) icy_name="";
        if (icy_name.toUpperCase().contains("personal station".toUpperCase())) icy_name="";
        if (icy_name.toUpperCase().contains("server".toUpperCase())) icy_name="";
        if (icy_name.toUpperCase().contains("no name".toUpperCase())) icy_name="";
        if (icy_name.toUpperCase().contains("Liquidsoap".toUpperCase())) icy_name="";

        if (icy_description.equalsIgnoreCase("My station description")) icy_description="";
        if (icy_description.toUpperCase().contains("Powered By".toUpperCase())) icy_description="";
        if (icy_description.toUpperCase().contains("personal station".toUpperCase())) icy_description="";
        if (icy_description.toUpperCase().contains("server".toUpperCase())) icy_description="";
        if (icy_description.toUpperCase().contains("no name".toUpperCase())) icy_description="";
        if (icy_description.toUpperCase().contains("Liquidsoap".toUpperCase())) icy_description="";

        if (now_playing.toUpperCase().contains("Liquidsoap".toUpperCase())) now_playing="";

        if (now_playing.toUpperCase().startsWith("{\"status\"".toUpperCase())) now_playing="";

        // Fallback for an empty title, e.g. name "Jazz FM" and description "Smooth" give "Jazz FM
        // - Smooth". The description is left out when it is empty or exactly equals the name.
        if (now_playing.equals("") && !icy_name.equals("")) {
            now_playing = icy_name.trim();
            if (!icy_description.equals("")) {
                if (!icy_description.equals(icy_name)) {
                    now_playing = now_playing + " - " + icy_description;
                }
            }
            UIUtils.Write2Log("IcyMetaData.icy_description",now_playing);
        }

        return now_playing;
    }

    /**
     * Returns "" when there is no current station. Exceptions are logged and whatever icy_metadata
     * held at that point is returned, "" if the failure came before any metadata was read.
     */
    public String Detect() {
        InputStream stream = null;
        URLConnection conn;
        String icy_metadata = "";
        String icy_description = "";
        String icy_audio = "";
        int metaDataOffset = 0;
        String icy_name = "";

        try {
            if (AppHelper.currentStation != null) {

                // The stream is probed only when the player has no track text. Otherwise
                // metaDataOffset stays 0 and the player text is used below.
                if (RadioNetService.getCurrentTrackInfo().isEmpty()) {

                    String url_played = AppHelper.currentStation.getSelectedStream(inputContext);

                    if (url_played == null) return "";
                    // Stream URLs pointing at metadata.xml are not probed and yield "".
                    if (url_played.contains("metadata.xml")) return "";

                    conn = (new URL(url_played)).openConnection();

                    //All the request properties need to be added before the connection is actually established
                    conn.setRequestProperty("Icy-MetaData", "1");
                    conn.setRequestProperty("Connection", "close");
                    conn.setRequestProperty("Accept", null);
                    conn.setRequestProperty("Accept-Charset", "UTF-8");
                    conn.setRequestProperty("User-Agent", inputContext.getResources().getString(R.string.ConnectionUserAgent));
                    // Setting the read timeout in milliseconds. A timeout of zero is interpreted as an infinite timeout.
                    conn.setReadTimeout(1000);
                    conn.setConnectTimeout(1000);

                    conn.connect();

                    Map<String, List<String>> head = conn.getHeaderFields();
                    // The stream is opened here, before headers are inspected, and is closed in
                    // the finally block on every path.
                    stream = conn.getInputStream();
                    if (head != null) {
                        if (head.containsKey("icy-metaint"))
                            metaDataOffset = Integer.parseInt(conn.getHeaderField("icy-metaint"));
                        if (head.containsKey("icy-br"))
                            icy_audio = conn.getHeaderField("icy-br").trim();
                        // When both headers are present, ice-audio-info wins over icy-br.
                        if (head.containsKey("ice-audio-info"))
                            icy_audio = conn.getHeaderField("ice-audio-info").trim();
                        if (head.containsKey("icy-name"))
                            icy_name = conn.getHeaderField("icy-name").trim();
                        if (head.containsKey("icy-description"))
                            icy_description = conn.getHeaderField("icy-description").trim();
                    }
                }

                // Without an icy-metaint header there is no offset to skip, so the player's text
                // is used instead. An empty decoded block also falls back to the player's text
                // when it has any.
                if (metaDataOffset > 0 && AppHelper.currentStation != null) {
                    icy_metadata = fromStream(stream, metaDataOffset);
                    if (icy_metadata.isEmpty() && !RadioNetService.getCurrentTrackInfo().isEmpty()) {
                        UIUtils.Write2Log("IcyMetaData.doInBackground.FromStream-Player", icy_metadata);
                        icy_metadata = RadioNetService.getCurrentTrackInfo();
                    }else{
                        UIUtils.Write2Log("IcyMetaData.doInBackground.FromStream", icy_metadata);
                    }
                }else{
                    icy_metadata = RadioNetService.getCurrentTrackInfo();
                    UIUtils.Write2Log("IcyMetaData.doInBackground.FromPlayer", icy_metadata.replace("\n", ""));
                }

                // The cover search runs on the cleaned raw title, before the station-name
                // fallback. An empty title therefore only clears the cover and searches nothing.
                icy_metadata = IcyMetaDataParser.cleanTitle(icy_metadata);
                GetImageTrack(inputContext,icy_metadata);
                icy_metadata = removeIllegalWords(icy_metadata,icy_name,icy_description);
                icy_metadata = removeIllegalChars(icy_metadata);
            }
        }catch(SocketTimeoutException e){
            UIUtils.Write2ELog("IcyMetaData.doInBackground.Timeout", "More than 1000 elapsed.");
        }catch (MalformedURLException | ProtocolException e) {
            UIUtils.PrintStackTrace(e);
        }catch (IOException e) {
            UIUtils.PrintStackTrace(e);
            UIUtils.Write2ELog("IcyMetaData.doInBackground.Err", "IOException");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    UIUtils.PrintStackTrace(e);
                }
            }
        }

        return icy_metadata;

    }

    /**
     * Detect() runs on the calling thread. Its result, even "", is always pushed to the service
     * before being returned.
     */
    @Override
    public String call() throws Exception {
        String now_playing=Detect();
        RadioNetService.updateTrack(inputContext, now_playing, false);
        UIUtils.Write2Log("IcyMetaDataImage.onPostExecute",now_playing);
        return now_playing;
    }
}
