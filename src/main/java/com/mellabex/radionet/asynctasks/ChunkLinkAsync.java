/*
 * Resolves a chunklist URL for a stream in the background. It downloads an XML document from the
 * given link and takes the first SmilURL and Server elements. It rebuilds the SMIL URL with that
 * server as host, downloads the resulting playlist and looks for a chunklist file name in it.
 * doInBackground does all the network and parsing work and returns the built URL or an empty
 * string. onPostExecute then hands that string to the delegate on the main thread, and any
 * download or parse failure is logged and also ends with an empty string.
 */
package com.mellabex.radionet.asynctasks;

import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;

import app.config.AppHelper;
import com.mellabex.radionet.classes.UIUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ChunkLinkAsync extends AsyncTask<Void, String, String> {

	/**
	 * May be null, in which case the result is computed but dropped in onPostExecute.
	 */
	private AppHelper.StringCallback _delegate = null;
	private String _xmlLink = "";

	public ChunkLinkAsync(String xml, AppHelper.StringCallback delegate){
        this._xmlLink = xml;
		this._delegate = delegate;
    }
	
    protected String doInBackground(Void... params) {
    	String result = "";

		String xmlUrl = _xmlLink;
		InputStream stream = null;
		String xmlStr = "";
		
		try {
			URL url = new URL(xmlUrl);
			stream = url.openStream();
			if (stream != null) {
				xmlStr = AppHelper.readStream(stream);
				stream.close();
			}
			
			// An empty body means there is nothing to parse, so the task ends with an empty result
			// before building a parser.
			if (xmlStr.equals("")) return result;


			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			// The text is wrapped in a new stream held in the same variable, so the finally block
			// closes whichever stream was opened last.
			stream = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
	        Document doc = builder.parse(stream);
	        Element docEle = doc.getDocumentElement();
			if (docEle == null) return result;
			
			NodeList curmsl = docEle.getElementsByTagName("SmilURL");
			NodeList servlist = docEle.getElementsByTagName("Server");
			
			if ((curmsl != null) && (curmsl.getLength() > 0) && (servlist != null) && (servlist.getLength() > 0)) {

				// Only the first element of each list is used, and its value is the text of that
				// element's first child node.
				String curmsls = curmsl.item(0).getFirstChild().getNodeValue();
				String curserv = servlist.item(0).getFirstChild().getNodeValue();
				// String.replace swaps every occurrence of the host text in the URL, not only the
				// host part, for the Server value.
				String curstream = curmsls.replace(new URL(curmsls).getHost(), curserv);
				
				stream.close();
				url = new URL(curstream);
				stream = url.openStream();
				
				if (stream != null) {
					String ym3u8 = AppHelper.readStream(stream);

					if (!ym3u8.equals("")) {
						// The lazy group captures the shortest text after "chunklist" up to "m3u"
						// with an optional "8", and the unescaped dot matches any character; for
						// "chunklist_w12.m3u8" the group is "_w12".
						Pattern pattern = Pattern.compile("chunklist(.+?).m3u8?");
						Matcher matcher = pattern.matcher(ym3u8);
						
						if (matcher.find() && curstream.contains("playlist")) {
							// ".m3u8" is appended regardless of the matched ending, so group
							// "_w12" gives "chunklist_w12.m3u8", and a URL ending
							// "/live/playlist.m3u8" becomes "/live/chunklist_w12.m3u8".
							String curchunk = "chunklist" + matcher.group(1) + ".m3u8";
							// Everything from "playlist" onward is replaced by the chunklist file
							// name; without it the result stays empty.
							int index = curstream.indexOf("playlist");
							result = curstream.substring(0, index) + curchunk;
						}
					}
				}
			}
			
		} catch(SAXException | IOException | ParserConfigurationException | NetworkOnMainThreadException e) {
			UIUtils.PrintStackTrace(e);
		} finally {
			// The first download stream is closed before reassignment, so only the current stream
			// needs closing here, on both success and failure.
			if (stream != null) {
				try {
					stream.close();
				} catch(IOException e) {
					UIUtils.PrintStackTrace(e);
				}
			}
		}
		
		return result;
    }
    
    @Override
    protected void onPostExecute(String result) {
    	super.onPostExecute("");
    	
    	if (this._delegate != null) {
    		this._delegate.accept(result);
		}
    }
}
