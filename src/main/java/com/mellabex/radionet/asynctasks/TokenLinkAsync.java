/*
 * Turns a station's base stream URL into a concrete stream URL by querying a server-list API in
 * the background, then gives the result to a callback on the main thread. The station id is the
 * base URL's last path segment. The channel type is "personal" when the URL contains
 * "/stream/personal/" and "channel" otherwise. On any error or empty reply, the original base URL
 * is returned.
 */
package com.mellabex.radionet.asynctasks;

import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;

import app.config.AppHelper;
import com.mellabex.radionet.classes.UIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenLinkAsync extends AsyncTask<Void, String, String> {
    private final String _baseUrl;
    private final AppHelper.StringCallback delegate;

    public TokenLinkAsync(String baseUrl, AppHelper.StringCallback aDelegate) {
        _baseUrl = baseUrl;
        delegate = aDelegate;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Fallback value: kept unless the JSON yields a server entry.
        String result = _baseUrl;
        InputStream inputStream = null;

        try {
            String[] baseUrlArr = _baseUrl.split("/");
            if (baseUrlArr.length > 0) {
                // For example, ".../stream/personal/123" gives stationID "123" and code
                // "personal", while ".../stream/123" gives code "channel".
                String code = (_baseUrl.contains("/stream/personal/")) ? "personal" : "channel";
                String stationID = baseUrlArr[baseUrlArr.length - 1];
                String targetUrl = String.format("https://101.ru/api/channel/getListServersChannel/%1$s/%2$s?dataFormat=json",
                        stationID, code);
                inputStream = new URL(targetUrl).openStream();
                if (inputStream != null) {
                    String str = AppHelper.readStream(inputStream);
                    inputStream.close();
                    if (!str.equals("")) {
                        JSONObject jsonObject = new JSONObject(str);
                        // A missing or JSON-null "result" key leaves the fallback in place.
                        if (!jsonObject.isNull("result")) {
                            UIUtils.Write2Log("TokenLinkAsync.TargetUrl", targetUrl);
                            UIUtils.Write2Log("TokenLinkAsync.jsonObject", jsonObject.toString());
                            JSONArray servers = jsonObject.getJSONArray("result");
                            // Each entry overwrites result before the check, so the loop stops at
                            // the first non-empty urlStream. If none is non-empty, result holds
                            // the last entry's value. An empty array keeps the base URL.
                            for (int count = 0; count < servers.length(); count++) {
                                JSONObject serversObject = servers.getJSONObject(count);
                                // getString throws JSONException when the key is absent, which
                                // ends the loop and keeps whatever result held at that point.
                                String urlStream = serversObject.getString("urlStream");
                                result = urlStream;
                                if (!urlStream.equals("")) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException | NetworkOnMainThreadException | JSONException e) {
            UIUtils.PrintStackTrace(e);
        } finally {
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException e) {
                UIUtils.PrintStackTrace(e);
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute("");
        // Runs on the main thread. A null delegate means the result is only logged.
        UIUtils.Write2Log("TokenLinkAsync.result", result);

        if (delegate != null) {
            delegate.accept(result);
        }
    }
}
