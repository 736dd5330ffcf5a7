/*
 * Finds a cover image for the current track title by scraping search result pages for a video ID
 * and turning that ID into a thumbnail URL through string resources. doInBackground URL-encodes
 * AppHelper.coverTitle and runs both lookups in turn. Only the URL from the second lookup decides
 * whether a bitmap is fetched and announced. The two page readers differ: one joins lines, the
 * other joins whitespace-separated tokens, and each returns an empty string on I/O failure.
 */
package com.mellabex.radionet.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.radionet.R;
import app.config.AppHelper;
import com.mellabex.radionet.classes.UIUtils;
import com.mellabex.radionet.service.RadioNetService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a cover image for AppHelper.coverTitle. On success it stores the bitmap in
 * AppHelper.coverBitmap and tells RadioNetService. It always returns null.
 */
public class DownloadCoverAsync extends AsyncTask<Void, String, String> {

	/**
	 * Held weakly so the task does not keep the Context alive; get() returns null once it has been
	 * collected.
	 */
	private final WeakReference<Context> contextRef;
	
	public DownloadCoverAsync(Context context) {
		contextRef = new WeakReference<Context>(context);
	}

	/**
	 * Takes the text after the first "i.ytimg.com/vi/" up to the next quote, so a page containing
	 * i.ytimg.com/vi/XYZ/default.jpg" yields "XYZ/default.jpg" as the ID.
	 */
	private static String ByGoogle(Context context, String trackCoverText){
		String pageHTML = getPageContentByHttpURLConnection(context.getResources().getString(R.string.GoogleSearchUrl, trackCoverText));
		
		Pattern pattern = Pattern.compile("i.ytimg.com/vi/(.+?)\"");
		Matcher matcher = pattern.matcher(pageHTML);

		String videoID = "";
		if (matcher.find()) {
			videoID = matcher.group(1);
		}
		
		UIUtils.Write2Log("IcyMetaDataImage.Google.code", videoID);
		// A successful match always has at least one character, so an empty string is returned
		// only when the page had no match.
		return (((videoID == null) || videoID.equals("")) ? "" : context.getResources().getString(R.string.TrackImageUrl2, videoID));
	}

	/**
	 * Matches the first "videoId":"…" pair in the page, so videoId":"XYZ" yields "XYZ", and
	 * returns an empty string when there is none.
	 */
	private static String ByYouTube(Context context, String trackCoverText){
		String pageHTML = getPageContentByScanner(context.getResources().getString(R.string.TrackSearchUrl, trackCoverText));
		
		Pattern pattern = Pattern.compile("videoId\":\"(.+?)\"");
		Matcher matcher = pattern.matcher(pageHTML);

		String videoID = "";
		if (matcher.find()) {
			videoID = matcher.group(1);
		}
		
		UIUtils.Write2Log("IcyMetaDataImage.YouTube.code", videoID);
		return (((videoID == null) || videoID.equals("")) ? "" : context.getResources().getString(R.string.TrackImageUrl, videoID));
	}

	private static String getPageContentByHttpURLConnection(String url){
		String pageHTML = "";
		try {
			HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
			InputStream inputStream = conn.getInputStream();
			// Uses the platform default charset, and readLine drops line breaks, so a pattern can
			// match text that spanned lines.
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			inputStream.close();
			pageHTML = sb.toString();
			
			UIUtils.Write2Log("IcyMetaDataImage.Google.content", pageHTML);
		} catch (IOException e) {
			UIUtils.PrintStackTrace(e);
		}
		
		return pageHTML;
	}

	/**
	 * Scanner.next splits on whitespace, and appending the tokens drops every space, so the
	 * returned text has no whitespace at all; the patterns used on it contain none.
	 */
	private static String getPageContentByScanner(String baseUrl) {
		String pageHTML = "";
		Scanner scanner = null;
		try {
			URL url = new URL(baseUrl);
			scanner = new Scanner(url.openStream());
			StringBuilder sb = new StringBuilder();
			while (scanner.hasNext()) {
				sb.append(scanner.next());
			}
			pageHTML = sb.toString();
			
			UIUtils.Write2Log("IcyMetaDataImage.YouTube.content", pageHTML);
		} catch (IOException e) {
			// Unlike the line-based reader, a failure here also clears the stored cover.
			AppHelper.clearCover();
			UIUtils.PrintStackTrace(e);
		} finally {
		    if (scanner != null) scanner.close();
		}

		return pageHTML;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			Context context = contextRef.get();
			String trackCoverText = AppHelper.coverTitle;
			// UTF-8 is a standard charset on every Java platform, so the catch below only
			// satisfies the checked exception.
			trackCoverText = URLEncoder.encode(trackCoverText, "UTF-8");
			UIUtils.Write2Log("IcyMetaDataImage.track", trackCoverText);

			String ImageUrl = "";
			ImageUrl = ByYouTube(context, trackCoverText);
			UIUtils.Write2Log("IcyMetaDataImage.YouTube.ImageUrl", ImageUrl);
			
			ImageUrl = ByGoogle(context, trackCoverText);
			UIUtils.Write2Log("IcyMetaDataImage.Google.ImageUrl", ImageUrl);
			// An empty URL means no video ID was found, and the current cover is left untouched.
			if (!ImageUrl.equals("")) {
				AppHelper.coverBitmap = UIUtils.getImageBitmap(ImageUrl);
				RadioNetService.notifyTrackCoverChanged();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

}
