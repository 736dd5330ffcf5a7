/*
 * Turns raw ICY stream metadata into a track name for display, in two stages. decodeStreamBytes
 * chooses a text encoding from the bytes and from the current station's cityId. cleanTitle expands
 * HTML entities or pulls the title out of a small JSON object, then extracts the StreamTitle
 * value. isValidUtf8 decides whether bytes are read as UTF-8 or as a code page, and
 * decodeCp1252ToHebrew re-reads UTF-8 text for cityId 1.
 */
package app.config;

import android.os.Build;
import android.text.Html;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IcyMetaDataParser {
    /**
     * Returns "" when the bytes or the current station are null, or when decoding throws; line
     * separators are removed from whatever is returned.
     */
    public static String decodeStreamBytes(byte[] streamTitle) {
        String trackName = "";
        try {
            if (streamTitle != null && AppHelper.currentStation != null) {
                int cityId = AppHelper.currentStation.cityId;
                final String htmlEntityStart = "&#";
                int idx = -1;
                // without HTML entities the title ends at the first ';'
                if (!new String(streamTitle).contains(htmlEntityStart)) {
                    int scanIdx = 0;
                    for (byte b : streamTitle) {
                        if (b == ';') {
                            idx = scanIdx;
                            break;
                        }
                        scanIdx += 1;
                    }
                    // idx > 0 means a ';' at position 0 leaves the bytes whole. Example:
                    // "StreamTitle='A - B';StreamUrl='';" is cut to "StreamTitle='A - B'". Text
                    // with entities is not cut, because entities themselves end in ';'.
                    if (idx > 0) {
                        streamTitle = Arrays.copyOfRange(streamTitle, 0, idx);
                    }
                }
                // Bytes that are not valid UTF-8 get a code page by cityId: 0, 9 and 11 use
                // cp1251, 1 uses cp1255, and any other cityId falls back to UTF-8, where bad
                // sequences become replacement characters.
                if(!isValidUtf8(streamTitle)) {
                    if (cityId == 0 || cityId == 11 || cityId == 9) {
                        trackName = new String(streamTitle, "cp1251").trim();
                    } else if (cityId == 1) {
                        trackName = new String(streamTitle, "cp1255").trim();
                    } else {
                        trackName = new String(streamTitle, StandardCharsets.UTF_8).trim();
                    }
                }
                else {
                    // For cityId 1, valid UTF-8 is first re-read as cp1252 bytes taken as cp1255;
                    // an empty result falls back to plain UTF-8.
                    if (cityId == 1) {
                        trackName = decodeCp1252ToHebrew(streamTitle);
                    }
                    if (trackName.isEmpty())
                        trackName = new String(streamTitle, StandardCharsets.UTF_8).trim();
                }
            }
        } catch (IOException | RuntimeException e) {
            PlayerUi.logError(e);
            PlayerUi.logErrorIfNotBlank("IcyMetaData.fromStream.Error", e.getMessage());
        }
        return trackName.replaceAll(System.getProperty("line.separator"), "");
    }
    /**
     * Quotes, double spaces and "0:00" are removed, then the text is split on ';' and each piece
     * on '='. A StreamTitle value or a piece with no '=' sets the result, and later pieces can
     * overwrite earlier ones. Example: "StreamTitle=A - B" then "StreamUrl=x" keeps "A - B",
     * because the second piece has a different key.
     */
    private static String extractStreamTitle(String originalTitle) {
        String sTitle = "";
        String cleanedTitle = originalTitle.replace("'", "").replace("  ", " ").replace("0:00", "");
        String[] title = cleanedTitle.split("\\;");

        for (String t : title) {
            // Limit -1 keeps empty trailing parts, so "StreamTitle=" splits into two parts with an
            // empty value.
            String[] x = t.split("\\=", -1);
            if (x.length == 2) {
                if (x[0].equals("StreamTitle")) {
                    String value = x[1].trim();
                    if(value.endsWith("-"))
                        value = value.substring(0, value.length() - 1);
                    if(value.startsWith("-"))
                        value = value.substring(1);
                    sTitle = value.trim();
                }
            } else if (x.length == 1) {
                sTitle = x[0].trim();
                if(sTitle.endsWith("-"))
                    sTitle = sTitle.substring(0, sTitle.length() - 1);
                if(sTitle.startsWith("-"))
                    sTitle = sTitle.substring(1);
                if(sTitle.equalsIgnoreCase("StreamTitle"))
                    sTitle = "";
            } else {
                sTitle = cleanedTitle;
            }
        }
        return sTitle;
    }

    //"{"title":"Heritage Blues Orchestra - In The Evening - Razmada"}"
    private static String extractJsonTitle(String originalTitle) {
        String sTitle = "";
        try {
            // Takes the text from the first '{' to the last '}'. If either brace is missing,
            // substring throws and the method logs it and returns "". When "??" appears, every '?'
            // is removed.
            String jsonString = originalTitle.substring(originalTitle.indexOf("{"), originalTitle.lastIndexOf("}") + 1);
            JSONObject obj = new JSONObject(jsonString);
            sTitle = obj.getString("title");
            if(sTitle.contains("??")){
                sTitle = sTitle.replaceAll("\\?", "");
            }
        } catch (StringIndexOutOfBoundsException | JSONException ex) {
            PlayerUi.logError(ex);
        }
        return sTitle;
    }

    //"{"t":"Major Lazer & Moksi - Take You Down - Lose Control"}"
    private static String extractJsonText(String originalTitle) {
        String sTitle = "";
        try {
            String jsonString = originalTitle.substring(originalTitle.indexOf("{"), originalTitle.lastIndexOf("}") + 1);
            JSONObject obj = new JSONObject(jsonString);
            sTitle = obj.getString("t");
            if(sTitle.contains("??")){
                sTitle = sTitle.replaceAll("\\?", "");
            }
        } catch (StringIndexOutOfBoundsException | JSONException ex) {
            PlayerUi.logError(ex);
        }
        return sTitle;
    }

    /**
     * Entity text is expanded with Html.fromHtml, using FROM_HTML_MODE_LEGACY from API 24.
     * Otherwise a JSON body with a "t" or "title" key is reduced to that value. Every non-empty
     * input then goes through extractStreamTitle, and null or empty input returns "".
     */
    public static String cleanTitle(String streamTitle) {
        String trackName = "";
        if (streamTitle != null && !streamTitle.isEmpty()) {
            if(streamTitle.contains("&#")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    streamTitle = Html.fromHtml(streamTitle, Html.FROM_HTML_MODE_LEGACY).toString();
                else
                    streamTitle = Html.fromHtml(streamTitle).toString();
            }
            else if (streamTitle.contains("{\"t\":"))
                streamTitle = extractJsonText(streamTitle);
            else if (streamTitle.contains("{\"title\":"))
                streamTitle = extractJsonTitle(streamTitle);

            trackName = extractStreamTitle(streamTitle);
        }
        return trackName;
    }

    private static String decodeCp1252ToHebrew(byte[] streamTitle) {
        String originalMetaDataHebrew = "";
        try {
            // Hebrew letters already in UTF-8 have no cp1252 form: "" lets the caller read UTF-8
            if (!Charset.forName("cp1252").newEncoder().canEncode(new String(streamTitle)))
                return originalMetaDataHebrew;
            // Chars that cp1252 can encode become those single bytes, which are then read as
            // cp1255.
            byte[] originalBytes = new String(streamTitle).getBytes("cp1252");
            originalMetaDataHebrew = new String(originalBytes, "cp1255").trim();
        } catch (UnsupportedEncodingException e) {
            PlayerUi.logError(e);
        }

        return originalMetaDataHebrew;
    }
    private static boolean isValidUtf8(byte[] bytes) {
        int i = 0;
        // skip a UTF-8 byte order mark
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            i = 3;
        }
        // Checks only the structure of lead and continuation bytes: a lead of 110xxxxx, 1110xxxx
        // or 11110xxx must be followed by 1, 2 or 3 bytes of the form 10xxxxxx. Example: C3 A9
        // passes, but C3 41 fails because 0x41 & 0xC0 is 0x40. An empty array returns true.
        for (int end = bytes.length; i < end; ++i) {
            // Sign extension of the byte does not change the low eight bits the masks test.
            int ch = bytes[i];
            if ((ch & 0x80) != 0) {
                int n;
                if ((ch & 0xE0) == 0xC0) {
                    n = i + 1;
                } else if ((ch & 0xF0) == 0xE0) {
                    n = i + 2;
                } else if ((ch & 0xF8) == 0xF0) {
                    n = i + 3;
                } else {
                    return false;
                }

                while (i < n) {
                    ++i;
                    // a sequence cut off by the end of the title is not UTF-8 either
                    if (i == end || (bytes[i] & 0xC0) != 0x80) {
                        return false;
                    }
                }
            }
        }

        return true;
    }
}
