/*
 * Resolves a station link into a playable stream url in the background and hands it to a callback
 * on the main thread. doInBackground takes the last path segment of the given url as an id and
 * queries a server-list JSON API for it. It then takes the first non-empty urlStream from the
 * result array, and onPostExecute passes that string to the listener. After a caught network or
 * JSON failure, or an empty result array, the original url is passed on instead.
 */
package app.async;

import app.config.AppHelper;
import app.config.PlayerUi;

import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenLinkTask extends AsyncTask<Void, Void, String> {

    private final AppHelper.StringCallback listener;
    private final String url;

    public TokenLinkTask(String url, AppHelper.StringCallback listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Starts as the input url so that a failed lookup still yields a usable value.
        String result = url;
        InputStream streamChannel = null;
        try {
            String[] arr = url.split("/");
            if (arr.length > 0) {
                String type = "channel";
                // Example: for ".../stream/personal/42" the id is 42 and the type is personal. Any
                // url without that segment uses type channel.
                if (url.contains("/stream/personal/")) {
                    type = "personal";
                }
                String targetUrl = String.format("https://101.ru/api/channel/getListServersChannel/%1$s/%2$s?dataFormat=json", arr[arr.length - 1], type);
                URL aURL = new URL(targetUrl);
                streamChannel = aURL.openStream();
                if (streamChannel != null) {
                    String page = AppHelper.readStream(streamChannel);
                    streamChannel.close();
                    if (!page.equals("")) {
                        JSONObject jsonObject = new JSONObject(page);
                        if (!jsonObject.isNull("result")) {
                            PlayerUi.logInfo("TokenLinkAsync.TargetUrl", targetUrl);
                            PlayerUi.logInfo("TokenLinkAsync.jsonObject", jsonObject.toString());
                            JSONArray jsonArray = jsonObject.getJSONArray("result");
                            // Stops at the first entry with a non-empty urlStream. If every entry
                            // is empty, the result ends as an empty string. An entry without the
                            // key throws JSONException, which leaves result at the value set by
                            // the previous entry, or at the input url.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject j_obj = jsonArray.getJSONObject(i);
                                result = j_obj.getString("urlStream");
                                if (!result.equals("")) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            PlayerUi.logError(e);
        } catch (NetworkOnMainThreadException e) {
            PlayerUi.logError(e);
        } catch (JSONException e) {
            PlayerUi.logError(e);
        } finally {
            // Runs on every path, so the stream is closed even when reading or parsing throws
            // before the close above.
            if (streamChannel != null) {
                try {
                    streamChannel.close();
                } catch (IOException e) {
                    PlayerUi.logError(e);
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String tokenLink) {
        super.onPostExecute("");
        PlayerUi.logInfo("TokenLinkAsync.result", tokenLink);
        // The listener may be null; the result is then only logged.
        if (null != listener) {
            listener.accept(tokenLink);
        }
    }
}
