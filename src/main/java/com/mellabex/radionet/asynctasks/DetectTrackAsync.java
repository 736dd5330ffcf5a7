/*
 * Finds the title of the track the current station is playing, on a background thread, and fetches
 * a cover image for it. doInBackground first takes the title the player service already has. Only
 * when that is empty does it query the station's track API (for streams UIUtils.Is101Stream
 * accepts) or open the stream with an ICY metadata request and read one metadata block. The title
 * is then cleaned and used for a cover lookup that stores the bitmap in AppHelper and notifies
 * RadioNetService, then filtered to drop server boilerplate and stray characters. onPostExecute
 * hands the final title to RadioNetService.updateTrack on the main thread.
 */
package com.mellabex.radionet.asynctasks;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;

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
import java.lang.ref.WeakReference;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/*
Скачиваем название исполнителя
Скачиваем обложку по запросу в гугле
В сервис закидываем обложку по названию
* */

public class DetectTrackAsync extends AsyncTask<Void, String, String> {
    /**
     * Title being built. GetTrack101 writes it as a side effect, doInBackground checks it right
     * afterwards to decide whether to stop early, and onPostExecute sends it to the service.
     * Starting at "" keeps the isEmpty checks free of null.
     */
    private String m_Track = "";
    /**
     * The weak reference does not keep the Context from being collected while the task runs.
     * doInBackground and onPostExecute each re-read it, and doInBackground gives up when it has
     * been cleared.
     */
    private final WeakReference<Context> contextRef;

    public DetectTrackAsync(Context context) {
        super();
        contextRef = new WeakReference<>(context);
    }

    private static String SearchByYouTube(Context context, String q) {
        String vCode = "";
        Resources res = context.getResources();
        String page = getPageContentByScanner(context, res.getString(R.string.TrackSearchUrl, q));
        Pattern p = Pattern.compile("videoId\":\"(.+?)\"");
        Matcher matcher = p.matcher(page);
        if (matcher.find()) {
            vCode = matcher.group(1);
        }
        UIUtils.Write2Log("IcyMetaDataImage.YouTube.code", vCode);

        return (vCode != null && !vCode.equals("")) ? context.getResources().getString(R.string.TrackImageUrl, vCode) : "";
    }

    /**
     * Expects q already URL-encoded. Returns the ytimg image URL from the first match in the
     * search page, or "" when the page is empty or nothing matches. The capture stops at the next
     * double quote, so a match of vi/abc/hq.jpg followed by a quote gives the ytimg vi/ base with
     * abc/hq.jpg appended.
     */
    private static String SearchByGoogle(Context context, String q) {
        String vCode = "";
        String page = getPageContentByQuery(context, "http://images.google.com/images?q=" + q);
        Pattern p = Pattern.compile("i.ytimg.com/vi/(.+?)\"");
        Matcher matcher = p.matcher(page);
        if (matcher.find()) {
            vCode = matcher.group(1);
        }
        UIUtils.Write2Log("IcyMetaDataImage.Google.code", vCode);

        return (vCode != null && !vCode.equals("")) ? "https://i.ytimg.com/vi/" + vCode : "";
    }

    /**
     * Overload for callers with no known cover URL; the empty image makes the three-argument form
     * search for one.
     */
    @SuppressWarnings("all")
    private static void GetImageTrack(Context context, String track) throws IOException {
        GetImageTrack(context, track, "");
    }

    /**
     * Works only when track differs, ignoring case, from AppHelper.coverTitle, so the same title
     * again keeps the current cover and makes no network call. Otherwise clearCover runs first,
     * and a lookup follows only when the cover setting is on and the title looks like "Artist -
     * Song". So "Jingle" or a bare " - " ends with no cover. A given image URL is used as is; only
     * an empty one triggers the search.
     */
    @SuppressWarnings("all")
    private static void GetImageTrack(Context context, String track, String image) throws IOException {
        if (!AppHelper.coverTitle.equalsIgnoreCase(track)) {
            AppHelper.clearCover();

            //Сбрасываем старую обложку, чтобы она не висела попусту
            if (AppSettings.isTrackImage(context) && track.contains(" - ") && !track.equals(" - ")) {
                String trackUrl = image;
                if (trackUrl.equals("")) {
                    // URLEncoder uses form encoding, so spaces become plus signs: "A - B" is sent
                    // as "A+-+B".
                    String query = URLEncoder.encode(track, "UTF-8");
                    UIUtils.Write2Log("IcyMetaDataImage.track", track);
                    UIUtils.Write2Log("IcyMetaDataImage.YouTube.ImageUrl", trackUrl);
                    trackUrl = SearchByGoogle(context, query);
                    UIUtils.Write2Log("IcyMetaDataImage.Google.ImageUrl", trackUrl);
                }

                // Without a URL no bitmap is loaded, coverTitle is not set here and the service is
                // not notified.
                if (!trackUrl.equals("")) {
                    AppHelper.coverBitmap = UIUtils.getImageBitmap(trackUrl);
                    AppHelper.coverTitle = track;
                    RadioNetService.notifyTrackCoverChanged();
                }
            }
        }
    }

    /**
     * Reads the whole response with the platform default charset. readLine drops line breaks, so
     * the lines are glued together. Any IOException, including the one getInputStream throws for
     * an HTTP error status, is logged and gives "".
     */
    private static String getPageContentByQuery(Context context, String strUrl) {
        InputStream inputStream = null;
        BufferedReader bufferedReader;
        String result = "";

        try {
            URL url = new URL(strUrl);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            inputStream = urlConnection.getInputStream();

            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            inputStream.close();
            result = stringBuilder.toString();
            UIUtils.Write2Log("IcyMetaDataImage.Google.content", result);
        } catch (IOException e) {
            UIUtils.PrintStackTrace(e);
        }

        return result;
    }

    /**
     * Scanner splits on whitespace and next() returns tokens without it, so the returned text is
     * the page with all whitespace removed. On failure the cover is cleared as well as logged, and
     * "" is returned.
     */
    private static String getPageContentByScanner(Context context, String strUrl) {
        String result = "";
        Scanner scanner = null;

        try {
            URL url = new URL(strUrl);
            scanner = new Scanner(url.openStream());
            StringBuilder stringBuilder = new StringBuilder();
            while (scanner.hasNext()) {
                stringBuilder.append(scanner.next());
            }
            result = stringBuilder.toString();
            UIUtils.Write2Log("IcyMetaDataImage.YouTube.content", result);
        } catch (IOException e) {
            AppHelper.clearCover();
            UIUtils.PrintStackTrace(e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        return result;
    }

    /**
     * Asks the station API for the now-playing record and sets m_Track to result.short.title. The
     * channel name is the last path segment of the stream URL. The kind is "personal" when the
     * path contains /stream/personal/, else "channel"; a URL ending in /stream/personal/abc gives
     * name abc, kind personal. Errors are logged, not rethrown; one raised before the title is
     * read leaves m_Track unchanged, so doInBackground goes on to the stream.
     */
    @SuppressWarnings("all")
    private void GetTrack101(Context context, String urlPlay) {
        InputStream is = null;

        try {
            String channelName, channelType;
            // split drops trailing empty strings, so a URL ending in a slash still yields the
            // segment before that slash.
            String[] arr = urlPlay.split("/");
            if (arr.length > 0) {
                channelType = (urlPlay.contains("/stream/personal/") ? "personal" : "channel");
                channelName = arr[arr.length - 1];
                String trackOnAirUrl = String.format("https://101.ru/api/channel/getTrackOnAir/%1$s/%2$s/?dataFormat=json", channelName, channelType);
                UIUtils.Write2Log("TokenLinkAsync.trackOnAirUrl", trackOnAirUrl);
                URL trackOnAir = new URL(trackOnAirUrl);
                is = trackOnAir.openStream();

                if (is != null) {
                    String str = AppHelper.readStream(is);
                    is.close();

                    if (!str.equals("")) {
                        JSONObject jSettings = new JSONObject(str);
                        JSONObject jTrack = jSettings.getJSONObject("result").getJSONObject("short");
                        m_Track = jTrack.get("title").toString();

                        String cover = "";
                        // "cover" may be a JSON boolean, meaning no cover, or an object. coverHTTP
                        // is preferred over cover200, and any other case leaves cover empty, so
                        // GetImageTrack falls back to the image search.
                        if (!jTrack.isNull("cover")) {
                            cover = jTrack.get("cover").toString();
                            if (!(jTrack.get("cover") instanceof Boolean)) {
                                JSONObject jTrackCover = jTrack.getJSONObject("cover");
                                if (!jTrackCover.isNull("coverHTTP")) {
                                    cover = jTrackCover.getString("coverHTTP");
                                    UIUtils.Write2Log("TokenLinkAsync.coverHTTP", cover);
                                } else if (!jTrackCover.isNull("cover200")) {
                                    cover = jTrackCover.getString("cover200");
                                    UIUtils.Write2Log("TokenLinkAsync.cover200", cover);
                                } else {
                                    cover = "";
                                }
                            } else {
                                cover = "";
                            }

                            UIUtils.Write2Log("TokenLinkAsync.cover", jTrack.get("cover").toString());
                        }

                        // The cover lookup here uses the raw API title. doInBackground then
                        // returns this title without cleanTitle or the word and character filters.
                        if (!m_Track.isEmpty()) {
                            UIUtils.Write2Log("IcyMetaData.doInBackground.From101GetTrackOnAir", m_Track.replace("\n", ""));
                            GetImageTrack(context, m_Track, cover);
                        }
                    }
                }
            }
        } catch (IOException | NetworkOnMainThreadException | JSONException ex) {
            UIUtils.PrintStackTrace(ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    UIUtils.PrintStackTrace(e);
                }
            }
        }
    }

    /**
     * Reads the first ICY metadata block after the current position, which assumes the stream sits
     * at the start of an audio chunk, as it does right after connect. Returns the raw block bytes,
     * possibly none.
     */
    @SuppressWarnings("all")
    private byte[] Stream2Bytes(InputStream stream, int iMetaInt) {
        int length;
        try {
            long skipTotal = 0;
            // ICY streams put one length byte after every icy-metaint audio bytes, and the
            // metadata block that follows is that byte times 16 long. For example, a length byte
            // of 3 gives a 48-byte block, and 0 gives an empty array when this block has no new
            // title. The loop repeats because skip may skip fewer bytes than asked; skip gives 0 at
            // the end of the stream too, and then one read tells the end (empty array) apart.
            while (skipTotal < iMetaInt) {
                long skipCount = iMetaInt - skipTotal;
                long skipped = stream.skip(skipCount);
                if (skipped <= 0) {
                    if (stream.read() < 0) return new byte[0];
                    skipped = 1;
                }
                skipTotal += skipped;
            }
            // Получаем длину данных
            length = stream.read() * 16;
            // Байтовый массив, в котором хранятся данные
            byte[] buffer = new byte[length];
            // Текущая позиция
            int pos = 0;
            // Читаем данные из потока, пока не достигнем последней позиции
            while (pos < length) {
                // A short read returns fewer bytes than asked, so the offset advances by count. If
                // the stream ends early the loop stops and the tail of the buffer stays zero
                // bytes.
                int count = stream.read(buffer, pos, length - pos);
                // Если данные закончились, выходим из цикла
                if (count == -1) {
                    break;
                }
                // Увеличиваем позицию на прочитанное число
                pos += count;
            }
            return buffer;
        } catch (IOException e) {
            UIUtils.PrintStackTrace(e);
            UIUtils.Write2ELog("IcyMetaData.Stream2Bytes.Error", e.getMessage());
        }

        return new byte[0];
    }

    /**
     * Turns any runtime exception from reading or decoding into "". One such case is the negative
     * array size Stream2Bytes hits when the stream ends right before the length byte, since read()
     * then gives -1 and the size is -16.
     */
    private String fromStream(InputStream stream, int iMetaInt) {
        try {
            byte[] data = Stream2Bytes(stream, iMetaInt);
            return IcyMetaDataParser.decodeStreamBytes(data);
        } catch (RuntimeException e) {
            UIUtils.PrintStackTrace(e);
        }

        return "";
    }

    private static String removeConsecutiveChars(String metaData) {
        // Если "свернулось" слово, вроде такого Митьяяяяяяяяяяяяяяяяяяяяя, то удаляем такие повторы букв
        if (metaData == null || metaData.equals("")) {
            metaData = "";
        } else {
            // Deletes a whole run of one letter, with its combining marks, repeated four or more
            // times: "Hiiii" becomes "H", while "Hiii" is kept. Null or empty input gives "".
            metaData = metaData.replaceAll("(\\p{L}\\p{M}*)\\1{3,}", "");
        }

        return metaData;
    }

    /**
     * Drops every U+FFFD replacement character, squeezes whitespace runs to one space and
     * question-mark runs to one mark, trimming after each step. For example " A   ??? B " becomes
     * "A ? B".
     */
    private static String removeIllegalChars(String metaData) {
        char chars[] = metaData.toCharArray();
        StringBuilder filtered = new StringBuilder();
        for (char ch : chars) {
            if (ch == '\uFFFD') continue;
            filtered.append(ch);
        }
        metaData = filtered.toString();
        metaData = metaData.replaceAll("\\s{2,}", " ");
        metaData = metaData.trim();
        metaData = metaData.replaceAll("\\?{2,}", "?");
        metaData = metaData.trim();

        return metaData;
    }

    /**
     * Blanks icy_name and icy_description when they hold placeholder or server text. Matching is a
     * case-insensitive substring test, except for the two exact "My Station name" and "My station
     * description" checks, so any name containing "server" is blanked too. A title containing
     * Liquidsoap, or starting with a JSON status object, is dropped.
     */
    private static String removeIllegalWords(String metaData, String icy_name, String icy_description) {
        //Убираем совсем нежелательные слова и ответы сервера
        if (icy_name.equalsIgnoreCase("My Station name")) icy_name = "";
        if (icy_name.toUpperCase().contains("Powered By".toUpperCase())) icy_name = "";
        if (icy_name.toUpperCase().contains("personal station".toUpperCase())) icy_name = "";
        if (icy_name.toUpperCase().contains("server".toUpperCase())) icy_name = "";
        if (icy_name.toUpperCase().contains("no name".toUpperCase())) icy_name = "";
        if (icy_name.toUpperCase().contains("Liquidsoap".toUpperCase())) icy_name = "";
        if (icy_description.equalsIgnoreCase("My station description")) icy_description = "";
        if (icy_description.toUpperCase().contains("Powered By".toUpperCase()))
            icy_description = "";
        if (icy_description.toUpperCase().contains("personal station".toUpperCase()))
            icy_description = "";
        if (icy_description.toUpperCase().contains("server".toUpperCase())) icy_description = "";
        if (icy_description.toUpperCase().contains("no name".toUpperCase())) icy_description = "";
        if (icy_description.toUpperCase().contains("Liquidsoap".toUpperCase()))
            icy_description = "";

        if (metaData.toUpperCase().contains("Liquidsoap".toUpperCase())) metaData = "";
        if (metaData.toUpperCase().startsWith("{\"status\"".toUpperCase())) metaData = "";

        // An empty title falls back to the station name, adding " - " and the description when
        // that is non-empty and differs. Name "Jazz" with description "Smooth" gives "Jazz -
        // Smooth"; description "Jazz" gives just "Jazz".
        if (metaData.equals("") && !icy_name.equals("")) {
            metaData = icy_name.trim();
            if (!icy_description.equals("") && !icy_description.equals(icy_name)) {
                metaData += " - " + icy_description;
            }
            UIUtils.Write2Log("IcyMetaData.icy_description", metaData);
        }

        return metaData;
    }

    @Override
    @SuppressWarnings("all")
    protected String doInBackground(Void... voids) {
        String icy_br = "", icy_description = "", icy_name = "", ice_audio_info = "";
        int iMetaInt = 0;
        InputStream stream = null;
        String strUrl = "";
        Context context = contextRef.get();

        try {
            if (AppHelper.currentStation == null || context == null) return m_Track;

            //Если плеер не отдал метаданные, запрашиваем их напрямую из потока
            if (RadioNetService.getCurrentTrackInfo().isEmpty()) {
                strUrl = AppHelper.currentStation.getSelectedStream(context);
                if (strUrl == null) return "";
                // URLs containing metadata.xml give "" with no lookup at all.
                if (strUrl.contains("metadata.xml")) return "";

                if (UIUtils.Is101Stream(strUrl)) {
                    //Пытаемся получить тему с 101 ру
                    GetTrack101(context, strUrl);
                }

                // A title from GetTrack101 is returned at once, skipping the stream request,
                // cleanTitle and both filters.
                if (!m_Track.isEmpty()) {
                    return m_Track;
                }

                URL url = new URL(strUrl);
                URLConnection urlConnection = url.openConnection();
                // Icy-MetaData 1 asks an ICY server to interleave metadata blocks with the audio
                // and to send icy-metaint. Without that header iMetaInt stays 0 and only the
                // player title is used. The one-second timeouts end in the SocketTimeoutException
                // branch.
                urlConnection.setRequestProperty("Icy-MetaData", "1");
                urlConnection.setRequestProperty("Connection", "close");
                urlConnection.setRequestProperty("Accept", null);
                urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                urlConnection.setRequestProperty("User-Agent", context.getResources().getString(R.string.ConnectionUserAgent));
                urlConnection.setConnectTimeout(1000);
                urlConnection.setReadTimeout(1000);
                urlConnection.connect();

                Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                stream = urlConnection.getInputStream();
                String encoding = urlConnection.getContentEncoding();
                String contentType = urlConnection.getContentType();

                if (headerFields != null) {
                    if (headerFields.containsKey("icy-metaint")) {
                        // For example, icy-metaint 16000 means 16000 audio bytes come before each
                        // metadata length byte.
                        iMetaInt = Integer.parseInt(urlConnection.getHeaderField("icy-metaint"));
                    }
                    if (headerFields.containsKey("icy-br")) {
                        icy_br = urlConnection.getHeaderField("icy-br").trim();
                    }
                    if (headerFields.containsKey("ice-audio-info")) {
                        ice_audio_info = urlConnection.getHeaderField("ice-audio-info").trim();
                    }
                    if (headerFields.containsKey("icy-name")) {
                        icy_name = urlConnection.getHeaderField("icy-name").trim();
                    }
                    if (headerFields.containsKey("icy-description")) {
                        icy_description = urlConnection.getHeaderField("icy-description").trim();
                    }
                }
            }

            //Берём метаданные ICY из потока, иначе из плеера
            if (iMetaInt > 0 && AppHelper.currentStation != null) {
                m_Track = fromStream(stream, iMetaInt);
                if (m_Track.isEmpty() && !RadioNetService.getCurrentTrackInfo().isEmpty()) {
                    UIUtils.Write2Log("IcyMetaData.doInBackground.FromStream-Player", m_Track);
                    m_Track = RadioNetService.getCurrentTrackInfo();
                } else {
                    UIUtils.Write2Log("IcyMetaData.doInBackground.FromStream", m_Track);
                }
            } else {
                m_Track = RadioNetService.getCurrentTrackInfo();
                UIUtils.Write2Log("IcyMetaData.doInBackground.FromPlayer", m_Track.replace("\n", ""));
            }

            // The cover search runs on the cleaned title before removeIllegalWords. A station-name
            // fallback built there therefore never triggers a cover search in this run.
            m_Track = IcyMetaDataParser.cleanTitle(m_Track);
            GetImageTrack(context, m_Track);

            m_Track = removeIllegalWords(m_Track, icy_name, icy_description);
            m_Track = removeIllegalChars(m_Track);

        } catch (MalformedURLException | ProtocolException ex) {
            UIUtils.PrintStackTrace(ex);
            UIUtils.Write2ELog("IcyMetaData.doInBackground.MalformedURLException", ex.getMessage());
        } catch (SocketTimeoutException ex) {
            UIUtils.Write2ELog("IcyMetaData.doInBackground.Timeout", "More than 1000 elapsed.");
        } catch (IOException ex) {
            UIUtils.PrintStackTrace(ex);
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

        return m_Track;
    }

    /**
     * result always equals m_Track, since every return in doInBackground yields m_Track, or ""
     * while m_Track is still empty. Here context may be null when the weak reference has been
     * cleared.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        Context context = contextRef.get();
        RadioNetService.updateTrack(context, m_Track, false);
        UIUtils.Write2Log("IcyMetaDataImage.onPostExecute", result);
    }
}
