/*
 * Holds one radio station, built from a pipe-delimited definition string or from a database cursor
 * row, and derives display text, logos and the URL to play. Every constructor ends in
 * parseStreams, which turns streamSpec into the streams map from a numeric key, used as a bitrate,
 * to a URL. getSelectedStream, getStreamIndex and getBitrate all read that map. Group names come
 * from GroupRegistry, and logos come from RadioDatabase or, when none is stored, from a LogoLoader
 * on a background thread.
 */
package app.config;

import app.async.LogoLoader;
import app.radio.RadioDatabase;

import com.mellabex.radionet.R;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.TextView;

@SuppressWarnings("unused")
public class Station {
	/**
	 * Column positions for the cursor constructor; the favorite flag is read at index 12 directly.
	 */
	private final int column0 = 0;
	private final int column1 = 1;
	private final int column2 = 2;
	private final int column3 = 3;
	private final int column4 = 4;
	private final int column5 = 5;
	private final int column6 = 6;
	private final int column7 = 7;
	private final int column8 = 8;
	private final int column9 = 9;
	private final int column10 = 10;
	private final int column11 = 11;
	private String rawSpec = "";
	/**
	 * Key of an explicitly chosen stream; -1 lets getSelectedStream choose by the quality setting.
	 */
	private int selectedKey = -1;
	public int stationId = 0;
	public String name = "";
	public int countryId = -1;
	public int cityId = -1;
	public int groupId = -1;
	public int styleId = -1;
	public int logoId = -1;
	public boolean isHidden = false;
	public boolean isFm = false;
	public String frequency = "";
	public String streamSpec = "";
	public SparseArray<String> streams = new SparseArray<>();
	public String extra = "";
	public boolean isFavorite = false;
	public int type = 0;
	public int childCount = 0;


	/**
	 * Fields by position: 0 id, 1 name, 2 country, 3 group, 4 city, 5 style, 6 frequency, 7
	 * streams, 8 logo, 9 FM, 10 type, 11 hidden. Any failure is logged, and fields parsed
	 * before it keep their values.
	 */
	public Station(Context context, String stationDef) {
		if (stationDef == null)
			return;

		rawSpec = stationDef;

		try {
			PipeDelimitedSettings stationParams = new PipeDelimitedSettings(stationDef);

			stationId = stationParams.getIntOr(0, 0);
			name = stationParams.getStringOr(1, "");
			countryId = stationParams.getIntOr(2, 0);

			groupId = stationParams.getIntOr(3, 0);

			//If no group is given, look it up through the city
			if (groupId == 0)
				cityId = stationParams.getIntOr(4, -1);

			// cityId keeps its default of -1 when field 3 names a group; only the metadata
			// constructor always reads field 4.
			if (groupId == 0)
				groupId = GroupRegistry.findGroupId(context, cityId);

			styleId = stationParams.getIntOr(5, 0);
			frequency = stationParams.getStringOr(6, "");
			streamSpec = stationParams.getStringOr(7, "");

			//Logo reference
			logoId = stationParams.getIntOr(8, 0);

			//Station flags
			isFm = stationParams.getFlag(9);
			isHidden = stationParams.getFlag(11);

			//Types 1 and 2 mark an alternate station
			type = stationParams.getIntOr(10, 0);

			parseStreams();

			// A missing or zero id becomes 99999 here, while the metadata constructor keeps 0.
			if (stationId == 0)
				stationId = 99999;
		} catch (Throwable e) {
			PlayerUi.logError(e);
		}
	}

	/**
	 * With metaData, a definition of the form def&445K splits into the definition def and
	 * selectedKey K, e.g. a suffix "&44564" selects key 64. Any other number of parts leaves the
	 * whole string as the definition.
	 */
	public Station(Context context, String stationDef, boolean metaData) {
		if (stationDef == null)
			return;

		try {
			if (metaData) {
				String[] extraData = stationDef.split("&445");

				if (extraData.length == 2) {
					stationDef = extraData[0];
					selectedKey = Integer.parseInt(extraData[1]);
				}
			}

			rawSpec = stationDef;
			PipeDelimitedSettings stationParams = new PipeDelimitedSettings(stationDef);

			stationId = stationParams.getIntOr(0, 0);
			name = stationParams.getStringOr(1, "");
			countryId = stationParams.getIntOr(2, 0);

			groupId = stationParams.getIntOr(3, 0);
			cityId = stationParams.getIntOr(4, -1);

			//If no group is given, look it up through the city
			if (groupId == 0)
				groupId = GroupRegistry.findGroupId(context, cityId);

			styleId = stationParams.getIntOr(5, 0);
			frequency = stationParams.getStringOr(6, "");
			streamSpec = stationParams.getStringOr(7, "");

			//Logo reference
			logoId = stationParams.getIntOr(8, 0);

			//FM station flag
			isFm = stationParams.getFlag(9);

			//Hidden station flag
			isHidden = stationParams.getFlag(11);

			//Types 1 and 2 mark an alternate station
			type = stationParams.getIntOr(10, 0);

			parseStreams();
		} catch (Throwable e) {
			PlayerUi.logError(e);
		}
	}

	/**
	 * Reads columns 1 to 12 of the row; groupId and selectedKey stay at -1.
	 */
	public Station(Cursor c) {
		stationId = c.getInt(column1);
		name = c.getString(column2);
		countryId = c.getInt(column3);
		cityId = c.getInt(column4);
		styleId = c.getInt(column5);
		frequency = c.getString(column6);
		streamSpec = c.getString(column7);
		logoId = c.getInt(column8);
		isFm = c.getInt(column9) == 1;
		type = c.getInt(column10);

		isHidden = c.getInt(column11) == 1;
		isFavorite = c.getInt(12) == 1;

		parseStreams();
	}

	private String getCityName(Context context) {
		return StationCatalog.getNameById(context, cityId);
	}

	private String getGroupName(Context context) {
		return GroupRegistry.findGroupNameByCity(context, cityId);
	}

	void parseStreams() {
		//A specification containing "&url=" is taken as a single stream

		if (streamSpec.contains("&url="))
			streams.append(1, streamSpec);
		else {

			//Multiple specifications as key#url, joined by "&"

			String specs[] = streamSpec.split("\\&");
			streams.clear();

			// A non-numeric key throws, which ends parsing at that entry; entries added before it
			// stay in the map.
			try {
				for (String spec : specs) {
					String specData[] = spec.split("\\#");

					if (specData.length == 2)
						streams.append(Integer.parseInt(specData[0]), specData[1]);
					else if (specData.length == 1)
						//Defaults to 1 if no rating is found
						streams.append(1, specData[0]);
				}
			} catch (Throwable e) {
				PlayerUi.logError(e);
			}
		}
	}

	public boolean isAlternate() {
		return type == 1 || type == 2;
	}

	public String getCountryName(Context context) {
		return CountryIndex.getNameById(context, countryId);
	}

	public String getFrequency() {
		// Values without an FM, AM or VHF suffix get FM appended, e.g. "101.5" becomes "101.5FM";
		// an empty value stays empty.
		if (frequency.endsWith("FM"))
			return frequency;
		if (frequency.endsWith("AM"))
			return frequency;
		if (frequency.endsWith("VHF"))
			return frequency;
		if (!frequency.equals(""))
			return frequency + "FM";

		return frequency;
	}

	public String getStyleName(Context context) {
		return StationList.getNameById(context, styleId);
	}

	/**
	 * Order: country name, then optional group, then city name, then frequency in brackets. Empty
	 * parts are skipped.
	 */
	public String getDisplayName(Context context, boolean showGroup) {
		String stationDisplay = getCountryName(context);

		if (showGroup && !getGroupName(context).equalsIgnoreCase(""))
			stationDisplay += " / " + getGroupName(context);

		if (!getCityName(context).equalsIgnoreCase(""))
			stationDisplay += " / " + getCityName(context);

		//Frequency
		if (!getFrequency().equals(""))
			stationDisplay += " (" + getFrequency() + ")";

		return stationDisplay;
	}

	public Bitmap getLogo(Context context) {
		return getLogoOfSize(context, 2);
	}

	public Bitmap getLogoOfSize(Context context, Integer bestFit) {
		RadioDatabase db = new RadioDatabase(context);
		return db.getLogoOrDefault(context, logoId, bestFit);
	}

	public String getLogoCaption(Context context) {
		RadioDatabase db = new RadioDatabase(context);
		String logoCode = db.getLogoCode(logoId);

		if (!logoCode.equals(""))
			return context.getString(R.string.logo_url, logoCode);

		return "";
	}

	int getStreamIndex(Context context) {
		String streamUrl = getSelectedStream(context);
		int selected = 0;

		// Returns the position, not the key, of the last entry whose URL equals the selected
		// stream, or 0 if none match.
		for (int i = 0; i < streams.size(); i++) {
			int key = streams.keyAt(i);

			if (streams.get(key).equals(streamUrl))
				selected = i;
		}

		return selected;
	}

	public String getSelectedStream(Context context) {
		// Starts with the entry at the lowest key, since keys are kept sorted; with a single
		// stream that entry is the result.
		String streamUrl = streams.get(streams.keyAt(0));

		if (streams.size() > 1) {

			// An explicit selectedKey wins; if that key is absent, the lowest-key URL is kept.
			if (selectedKey == -1) {
				int quality = AppSettings.getScaleRate(context);
				int position = 0;

				switch (quality) {
					//Lowest quality
					case 0:
						// Picks the smallest key, and key 0 is taken at once; e.g. keys 32, 64 and
						// 128 give the key-32 URL.
						for (int i = 0; i < streams.size(); i++) {
							int key = streams.keyAt(i);
							String candidate = streams.get(key, streamUrl);

							//A stream with key 0 is taken as it is
							if (key == 0) {
								streamUrl = candidate;
								break;
							}

							if (position == 0) {
								position = key;
								streamUrl = candidate;
							}

							if (key < position) {
								position = key;
								streamUrl = candidate;
							}
						}
						break;

					//Highest quality
					case 2:
						// Picks the largest key unless key 0 is met first; e.g. keys 32, 64 and
						// 128 give the key-128 URL.
						for (int i = 0; i < streams.size(); i++) {
							int key = streams.keyAt(i);
							String candidate = streams.get(key, streamUrl);

							//A stream with key 0 is taken as it is
							if (key == 0) {
								streamUrl = candidate;
								break;
							}

							if (key > position) {
								position = key;
								streamUrl = candidate;
							}
						}
						break;

					default:
						// Any other setting takes a middle position: index 1 for 3 or 4 streams,
						// index 2 for 5, otherwise index 0. For example, keys 32, 64 and 128 give
						// the key-64 URL.
						switch (streams.size()) {
							case 3:
							case 4:
								position = 1;
								break;
							case 5:
								position = 2;
								break;
						}

						streamUrl = streams.get(streams.keyAt(position));
						break;
				}
			} else
				streamUrl = streams.get(selectedKey, streamUrl);
		}
		return streamUrl;
	}

	public String getBitrate(String streamUrl) {
		for (int i = 0; i < streams.size(); i++) {
			int key = streams.keyAt(i);

			if (streams.get(key, "").equals(streamUrl)) {
				// Key 1 is the default for unrated streams, so only keys above 1 produce text,
				// e.g. " 128kbps".
				if (key > 1)
					return " " + key + "kbps";
			}
		}

		return "";
	}

	public void showLogo(ImageView imageView, boolean downloadLogos) {
		loadLogo(imageView, downloadLogos, null);
	}

	public void loadLogo(final ImageView imageView, boolean downloadLogos, TextView textView) {
		boolean noLogo = true;

		if (imageView != null) {
			// A Boolean tag of true marks the view as already showing a logo, and then nothing is
			// loaded.
			if (imageView.getTag() != null)
				noLogo = !((Boolean) imageView.getTag());

			if (noLogo) {
				RadioDatabase db = new RadioDatabase(imageView.getContext());
				Bitmap logo = db.getLogo(logoId);

				// A LogoLoader thread is started only when no stored logo exists and downloadLogos
				// is false; otherwise the stored logo, possibly null, is set.
				if (logo == null && !downloadLogos) {
					LogoLoader downloader = new LogoLoader(this, imageView, textView);
					new Thread(downloader).start();
				} else
					PlayerUi.setImageIfChanged(imageView, logo);
			}
		}
	}

	public void setSelectedKey(int selectedKey) {
		this.selectedKey = selectedKey;
	}
}
