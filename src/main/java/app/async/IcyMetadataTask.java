/*
 * Finds the title of the track now playing on the current station, looks up a cover image for it,
 * and hands the title to the playback service on the main thread. doInBackground goes through
 * fetchIcyMetadata, which tries three sources in turn. First comes a station-specific on-air API.
 * Next is an HTTP request that asks the server to interleave ICY metadata, and its response
 * headers also give the audio gap and the station name and description. Last is the service's own
 * track info. The chosen title is cleaned and passed to applyTrack for a cover search, which fills
 * AppHelper's shared coverBitmap and coverTitle. It is then filtered of placeholder text and
 * tidied before onPostExecute sends it on.
 */
package app.async;

import app.config.AppHelper;
import app.config.AppSettings;
import app.config.IcyMetaDataParser;
import app.config.PlayerUi;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.NetworkOnMainThreadException;

import com.mellabex.radionet.R;
import com.mellabex.radionet.service.RadioNetService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class IcyMetadataTask extends AsyncTask<Void, Void, String> {
    /**
     * Raw weak reference, so the task does not keep a Context alive while the network calls run;
     * every use casts it and may get null once the Context is collected.
     */
    private final WeakReference contextRef;
    /**
     * Result shared by the steps: fetchTrackOnAir may set it, fetchIcyMetadata returns it, and
     * showMetadata sends it to the service. It starts empty, which is what the task returns when
     * no station is selected.
     */
    private String title = "";

    public IcyMetadataTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Cover lookup for titles found by fetchIcyMetadata, run only while the service's listener
     * flag is set; the empty image URL makes applyTrack search for one.
     */
    private static void updateTrackInfo(Context context, String title) throws UnsupportedEncodingException {
        if(!RadioNetService.getListenerFlag()) return;
        applyTrack(context, title, "");
    }

    /**
     * trackImgUrl is used directly when non-empty and searched for when empty. The
     * UnsupportedEncodingException can only come from the charset-name encode overload; in
     * fetchIcyMetadata it is caught as an IOException.
     */
    private static void applyTrack(Context context, String title, String trackImgUrl) throws UnsupportedEncodingException {
        // coverTitle holds the title whose cover was last loaded, so a repeated title skips the
        // lookup and download.
        if (AppHelper.coverTitle.equalsIgnoreCase(title)) return;
        // The old cover is cleared before the lookup. If no image is found, coverTitle stays
        // unchanged and the same title is looked up again next time.
        AppHelper.clearCover();

        // Searching is limited to titles shaped like "Artist - Song" while the track-image setting
        // is on, and a bare " - " is skipped; "Band - Tune" passes, while "Band: Tune" leaves the
        // cover cleared and stops here.
        if (
                AppSettings.isTrackImage(context)
                        && title.contains(" - ")
                        && !title.equals(" - ")
        ) {
            if (trackImgUrl.isEmpty()) {
                // URLEncoder.encode(String, Charset) exists only from API 33, so older devices use
                // the charset-name overload; both give the same result, e.g. "A - B" becomes
                // "A+-+B".
                String query = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? URLEncoder.encode(title, StandardCharsets.UTF_8)
                        : URLEncoder.encode(title, StandardCharsets.UTF_8.toString())
                ;
                PlayerUi.logInfo("IcyMetaDataImage.track", title);
                PlayerUi.logInfo("IcyMetaDataImage.YouTube.ImageUrl", trackImgUrl);

                // The encoded title, not the raw one, is what fetchGoogleImageUrl puts into its
                // search URL; an empty return leaves the cover cleared.
                trackImgUrl = fetchGoogleImageUrl(context, query);
                PlayerUi.logInfo("IcyMetaDataImage.Google.ImageUrl", trackImgUrl);
            }
            // coverBitmap and coverTitle are written together before notifyTrackCoverChanged is
            // called, so the pair matches when the service is told.
            if(!trackImgUrl.isEmpty()) {
                AppHelper.coverBitmap = PlayerUi.downloadBitmap(trackImgUrl);
                AppHelper.coverTitle = title;
                RadioNetService.notifyTrackCoverChanged();
            }
        }
    }

    // Asks the 101.ru API for the track currently on air and its cover
    private void fetchTrackOnAir(Context context, String selectedStream) {
        InputStream is = null;
        try {
            // The channel id is the last path segment and the kind comes from the path, e.g.
            // ".../stream/personal/42" gives id "42" and type "personal", while ".../stream/42"
            // gives "channel".
            String[] mas = selectedStream.split("/");
            if (mas.length > 0) {
                String type = selectedStream.contains("/stream/personal/")
                        ? "personal"
                        : "channel";
                String current = mas[mas.length - 1];
                String trackOnAirUrl = String.format("https://101.ru/api/channel/getTrackOnAir/%1$s/%2$s/?dataFormat=json", current, type);
                PlayerUi.logInfo("TokenLinkAsync.trackOnAirUrl", trackOnAirUrl);
                is = new URL(trackOnAirUrl).openStream();
                if (null != is) {
                    // An empty body leaves title untouched, so fetchIcyMetadata goes on to the ICY
                    // request.
                    String resultJson = AppHelper.readStream(is);
                    is.close();
                    if (!resultJson.equals("")) {
                        // The title sits under result.short; a missing key throws JSONException,
                        // which is logged and leaves title as it was.
                        JSONObject jsonObject = new JSONObject(resultJson).getJSONObject("result").getJSONObject("short");
                        title = jsonObject.get("title").toString();
                        String cover = "";
                        // The cover entry may be null, a Boolean meaning no cover, or an object.
                        // From an object, coverHTTP is preferred over cover200. If neither exists,
                        // cover stays empty and applyTrack falls back to a search.
                        if (!jsonObject.isNull("cover")) {
                            Object coverTmp = jsonObject.get("cover");
                            if (!(coverTmp instanceof Boolean)) {
                                JSONObject coverObject = jsonObject.getJSONObject("cover");
                                if (!coverObject.isNull("coverHTTP")) {
                                    cover = coverObject.getString("coverHTTP");
                                    PlayerUi.logInfo("TokenLinkAsync.coverHTTP", cover);
                                } else if (!coverObject.isNull("cover200")) {
                                    cover = coverObject.getString("cover200");
                                    PlayerUi.logInfo("TokenLinkAsync.cover200", cover);
                                }
                            }
                            PlayerUi.logInfo("TokenLinkAsync.cover", coverTmp.toString());
                        }
                        // applyTrack is called directly here, without the listener-flag check in
                        // updateTrackInfo, and the non-empty title makes fetchIcyMetadata return
                        // it at once, skipping the later cleaning and filtering.
                        if (!title.isEmpty()) {
                            PlayerUi.logInfo("IcyMetaData.doInBackground.From101GetTrackOnAir", title.replace("\n", ""));
                            applyTrack(context, title, cover);
                        }

                    }
                }
            }

        } catch (IOException | NetworkOnMainThreadException | JSONException e) {
            PlayerUi.logError(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    PlayerUi.logError(e);
                }
            }
        }
    }


    /**
     * Downloads the page built from the google_images string resource and the encoded title, and
     * returns the fixed thumbnail prefix plus the first captured path. The lazy group stops at the
     * first double quote, so page text ending in vi/abc/0.jpg" gives "abc/0.jpg".
     */
    private static String fetchGoogleImageUrl(Context context, String title) {
        String code = "";
        String googleImagesUrl = context.getResources().getString(R.string.google_images, title);
        String content = downloadText(context, googleImagesUrl);
        Pattern p = Pattern.compile("i.ytimg.com/vi/(.+?)\"");
        Matcher matcher = p.matcher(content);
        if (matcher.find()) {
            code = matcher.group(1);
        }
        PlayerUi.logInfo("IcyMetaDataImage.Google.code", code);
        // An empty page, whether from no match or from an IOException in downloadText, ends here
        // with "".
        if (code == null || code.isEmpty()) return "";
        return "https://i.ytimg.com/vi/" + code;
    }

    /**
     * Reads one ICY metadata block: metaInt audio bytes are discarded first, then one length byte,
     * then length × 16 bytes of text. It returns an empty array if the stream ends before the
     * length byte or on IOException. A stream ending mid-block leaves the rest of buf as zeros.
     */
    private byte[] readIcyBlock(InputStream is, int metaInt) {
        try {
            int iRead = 0;
            // Пропустить блок mp3
            while (iRead < metaInt) {
                // skip may skip fewer bytes than asked, or none; a single read then tells end of
                // stream (empty result) from a stalled skip, and counts as one byte.
                long skipped = is.skip(metaInt - iRead);
                if (skipped <= 0) {
                    if (is.read() < 0) return new byte[0];
                    skipped = 1;
                }
                iRead += skipped;
            }
            // Размер блока метаданных
            int lengthByte = is.read();
            if (lengthByte < 0) return new byte[0];
            // The length byte is 0..255, so a block holds 0 to 4080 bytes; 3 gives 48. A zero
            // length yields an empty array, meaning this block carries no title.
            int metaDataSize = lengthByte * 16;
            byte buf[] = new byte[metaDataSize];
            // Заполнить буфер данными, полученными из потока
            int nRead = 0;
            int count = 0;
            // A count of -1 means the stream ended; the loop stops and buf is returned partly
            // filled.
            while (nRead < metaDataSize && count != -1) {
                count = is.read(buf, nRead, metaDataSize - nRead);
                if (count > 0)
                    nRead += count;
            }
            return buf;
        } catch (IOException e) {
            PlayerUi.logError(e);
            PlayerUi.logErrorIfNotBlank("IcyMetaData.Stream2Bytes.Error", e.getMessage());
            return new byte[0];
        }
    }


    /**
     * Null, non-numeric or negative values all give 0, which makes fetchIcyMetadata skip reading
     * from the stream; " 16000 " gives 16000 and "-8" gives 0.
     */
    private static int parseMetaInt(String value) {
        if (value == null) return 0;
        try {
            int metaInt = Integer.parseInt(value.trim());
            return Math.max(metaInt, 0);
        } catch (NumberFormatException e) {
            PlayerUi.logError(e);
            return 0;
        }
    }


    /**
     * Any RuntimeException from decoding is logged and turned into "", which fetchIcyMetadata
     * treats as no title from the stream.
     */
    private String readStreamMetadata(InputStream is, int metaInt) {
        try {
            byte[] bytes = readIcyBlock(is, metaInt);
            return IcyMetaDataParser.decodeStreamBytes(bytes);
        } catch (RuntimeException e) {
            PlayerUi.logError(e);
            return "";
        }
    }


    /**
     * readLine drops line breaks, so the lines are joined into one string for the pattern in
     * fetchGoogleImageUrl. Bytes are decoded with the platform default charset, and any
     * IOException returns the empty string.
     */
    private static String downloadText(Context context, String url) {
        String content = "";
        try {
            URL uri = new URL(url);
            PlayerUi.logInfo("IcyMetaDataImage.Google.uri", url);
            HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
            InputStream in = urlConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
            in.close();
            content = result.toString();
            PlayerUi.logInfo("IcyMetaDataImage.Google.content", content);
        } catch (IOException e) {
            PlayerUi.logError(e);
        }
        return content;
    }


    /**
     * Drops U+FFFD replacement characters, collapses whitespace runs to one space and runs of '?'
     * to one '?', then trims; "A", two spaces, U+FFFD, " - B???" becomes "A - B?".
     */
    private static String cleanText(String text) {
        StringBuilder stringBuilder = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch != (char) 0xfffd) {
                stringBuilder.append(ch);
            }
        }
        stringBuilder = new StringBuilder(stringBuilder.toString().replaceAll("\\s{2,}", " ").trim());
        stringBuilder = new StringBuilder(stringBuilder.toString().replaceAll("\\?{2,}", "?").trim());
        return stringBuilder.toString();
    }



    /**
     * Blanks a station name or description that equals a default placeholder or contains any
     * listed marker. It also blanks a stream title that contains the last marker or starts like a
     * JSON status object. If the title is then empty, the trimmed name is used, joined with " - "
     * to a distinct non-empty description. For example, ("", "Jazz", "Smooth") gives "Jazz -
     * Smooth" and ("", "Jazz", "Jazz") gives "Jazz".
     */
    private static String filterMetadata(String streamTitle, String defaultName, String defaultDescription) {
        defaultName                 = defaultName.equalsIgnoreCase("My Station name")    ? "" : defaultName;
        defaultName                 = defaultName.toUpperCase().contains("Powered By".toUpperCase()) ? "" : defaultName;
        defaultName                 = defaultName.toUpperCase().contains("personal station".toUpperCase()) ? "" : defaultName;
        defaultName                 = defaultName.toUpperCase().contains("server".toUpperCase()) ? "" : defaultName;
        defaultName                 = defaultName.toUpperCase().contains("no name".toUpperCase()) ? "" : defaultName;
        defaultName                 = defaultName.toUpperCase().contains("Liquidsoap".toUpperCase()) ? "" : defaultName;
        defaultDescription          = defaultDescription.equalsIgnoreCase("My station description")  ? "" : defaultDescription;
        defaultDescription          = defaultDescription.toUpperCase().contains("Powered By".toUpperCase()) ? "" : defaultDescription;
        defaultDescription          = defaultDescription.toUpperCase().contains("personal station".toUpperCase()) ? "" : defaultDescription;
        defaultDescription          = defaultDescription.toUpperCase().contains("server".toUpperCase()) ? "" : defaultDescription;
        defaultDescription          = defaultDescription.toUpperCase().contains("no name".toUpperCase()) ? "" : defaultDescription;
        defaultDescription          = defaultDescription.toUpperCase().contains("Liquidsoap".toUpperCase()) ? "" : defaultDescription;
        streamTitle                 = streamTitle.toUpperCase().contains("Liquidsoap".toUpperCase()) ? "" : streamTitle;
        streamTitle                 = streamTitle.toUpperCase().startsWith("{\"status\"".toUpperCase()) ? "" : streamTitle;

        if (streamTitle.isEmpty() && !defaultName.isEmpty()) {
            streamTitle = defaultName.trim();
            if (!defaultDescription.isEmpty() && !defaultDescription.equals(defaultName)) {
                StringBuilder stringBuilder = new StringBuilder(streamTitle);
                stringBuilder.append(" - ").append(defaultDescription);
                streamTitle = stringBuilder.toString();
            }
            PlayerUi.logInfo("IcyMetaData.icy_description", streamTitle);
        }
        return streamTitle;
    }

    /**
     * Runs on the AsyncTask worker thread, where the blocking network calls below are allowed.
     */
    @Override
    protected String doInBackground(Void... voids) {
        return fetchIcyMetadata(voids);
    }

    /**
     * The network path runs only while the service has no track info; otherwise metaDataOffset
     * stays 0 and the service's text is used. The method returns "" without any network call when
     * the station has no stream or its stream is a metadata.xml link.
     */
    protected String fetchIcyMetadata(Void... voids) {
        final Context context = (Context) contextRef.get();

        String icy_description = "";
        String icy_name = "";
        String icy_audio_info = "";
        String icy_bitrate = "";
        String selectedStream;
        InputStream is = null;
        try {
            URL url;
            URLConnection urlConnection;
            int metaDataOffset = 0;
            Map<String, List<String>> headers;
            if (null != AppHelper.currentStation) {
                if (RadioNetService.getCurrentTrackInfo().isEmpty()) {
                    selectedStream = AppHelper.currentStation.getSelectedStream(context);
                    if (null == selectedStream) {
                        return "";
                    }
                    if (selectedStream.contains("metadata.xml")) {
                        return "";
                    }
                    // For streams recognised by isRadio101Stream the on-air API is asked first,
                    // and a non-empty title from it ends the task without opening the audio
                    // stream.
                    if (PlayerUi.isRadio101Stream(selectedStream)) {
                        fetchTrackOnAir(context, selectedStream);
                    }
                    if (!title.isEmpty()) {
                        return title;
                    }
                    url = new URL(selectedStream);
                    urlConnection = url.openConnection();
                    // Icy-MetaData: 1 asks the server to interleave metadata blocks into the audio
                    // and report icy-metaint; without it metaDataOffset stays 0. Connect and read
                    // timeouts of 1000 ms each stop a slow server.
                    urlConnection.setRequestProperty("Icy-MetaData", "1");
                    urlConnection.setRequestProperty("Connection", "close");
                    urlConnection.setRequestProperty("Accept", null);
                    urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                    urlConnection.setRequestProperty("User-Agent", context.getResources().getString(R.string.app_name_file));
                    urlConnection.setConnectTimeout(1000);
                    urlConnection.setReadTimeout(1000);
                    urlConnection.connect();

                    // A missing header leaves its value at 0 or empty; icy-name and
                    // icy-description feed the fallback in filterMetadata.
                    headers = urlConnection.getHeaderFields();
                    is = urlConnection.getInputStream();
                    if (null != headers) {
                        metaDataOffset = headers.containsKey("icy-metaint")
                                ? parseMetaInt(urlConnection.getHeaderField("icy-metaint"))
                                : 0;
                        icy_bitrate = headers.containsKey("icy-br")
                                ? urlConnection.getHeaderField("icy-br").trim()
                                : "";
                        icy_audio_info = headers.containsKey("ice-audio-info")
                                ? urlConnection.getHeaderField("ice-audio-info").trim()
                                : "";
                        icy_name = headers.containsKey("icy-name")
                                ? urlConnection.getHeaderField("icy-name").trim()
                                : "";
                        icy_description = headers.containsKey("icy-description")
                                ? urlConnection.getHeaderField("icy-description").trim()
                                : "";
                    }
                }
                // Only the first metadata block after metaDataOffset audio bytes is read. If it is
                // empty but the service has gained track info by then, that info is used instead.
                if (metaDataOffset > 0 && AppHelper.currentStation != null) {
                    title = readStreamMetadata(is, metaDataOffset);
                    if (!title.isEmpty() || RadioNetService.getCurrentTrackInfo().isEmpty()) {
                        PlayerUi.logInfo("IcyMetaData.doInBackground.FromStream", title);
                    } else {
                        PlayerUi.logInfo("IcyMetaData.doInBackground.FromStream-Player", title);
                        title = RadioNetService.getCurrentTrackInfo();

                    }
                } else {
                    // Taken when icy-metaint is absent or zero, or when the network path was
                    // skipped because the service already had track info.
                    title = RadioNetService.getCurrentTrackInfo();
                    PlayerUi.logInfo("IcyMetaData.doInBackground.FromPlayer", title.replace("\n",""));
                }
                // Order matters: the cover lookup sees the cleaned title before filterMetadata, so
                // a station-name fallback never triggers an image search, and cleanText runs last
                // on what filterMetadata returns.
                title = IcyMetaDataParser.cleanTitle(title);
                updateTrackInfo(context, title);
                title = filterMetadata(title, icy_name, icy_description);
                title = cleanText(title);
            }
        } catch (MalformedURLException | ProtocolException e) {
            PlayerUi.logError(e);
            PlayerUi.logErrorIfNotBlank("IcyMetaData.doInBackground.MalformedURLException", e.getMessage());
        } catch (SocketTimeoutException e) {
            // Only timeouts in connect or getInputStream reach here; a timeout inside readIcyBlock
            // is handled there and yields an empty title.
            PlayerUi.logErrorIfNotBlank("IcyMetaData.doInBackground.Timeout", "More than 1000 elapsed.");
        } catch (IOException e) {
            // UnsupportedEncodingException from updateTrackInfo is an IOException and lands here;
            // every handler lets the method return title as last assigned.
            PlayerUi.logError(e);
            PlayerUi.logErrorIfNotBlank("IcyMetaData.doInBackground.Err", "IOException");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    PlayerUi.logError(e);
                }
            }
        }
        return title;
    }

    /**
     * Runs on the main thread and sends the title field to the service. result is the same string,
     * because every return in fetchIcyMetadata yields title or an empty string while title is
     * still empty. The Context may be null if it was collected meanwhile.
     */
    protected void showMetadata(String result) {
        super.onPostExecute(result);
        Context context = (Context) contextRef.get();
        RadioNetService.updateTrack(context, title, false);
        PlayerUi.logInfo("IcyMetaDataImage.onPostExecute", result);
    }

    @Override
    protected void onPostExecute(String result) {
        showMetadata(result);
    }
}
