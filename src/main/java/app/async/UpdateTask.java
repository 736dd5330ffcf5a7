/*
 * Refreshes the stored station catalog, station logos and app settings from the first working
 * download mirror, showing progress on an optional TextView and ProgressBar. runInBackground runs
 * four steps in order, all sharing one SourceState. First tryMirrors fills it from a mirror until
 * the first source file has content. Then saveChannels replaces stations for changed files,
 * saveImages stores logo codes and applySettings loads settings text or the cached copy. Between
 * steps it publishes status strings that onPreExecute must load first. The listener finally gets
 * "AsyncTaskResult.Updated" if stations or logos were written, otherwise
 * "AsyncTaskResult.Success".
 */
package app.async;

import com.mellabex.radionet.R;
import app.config.AppHelper;
import app.config.AppSettings;
import app.config.Dimensions;
import app.config.PipeDelimitedSettings;
import app.config.PlayerUi;
import app.config.SettingsLoader;
import app.config.Station;
import app.config.StationUtils;
import app.config.UpdateSource;
import app.config.UrlResolver;
import app.radio.RadioDatabase;
import com.mellabex.radionet.enums.SourceType;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateTask extends AsyncTask<Void, String, String> {

	/**
	 * Weak references let the screen be collected while the task runs, so each get may return
	 * null.
	 */
	private final WeakReference<Context> contextRef;
	private final WeakReference<TextView> textViewRef;
	private final WeakReference<ProgressBar> progressBarRef;
	private final AppHelper.StringCallback listener;
	private final String logTag = "UpdatePoint56";
	/**
	 * runInBackground reads indices 0 through 4, so the update_messages array needs at least five
	 * entries.
	 */
	private String[] messages;
	/**
	 * Set only by saveChannels and saveImages after writing to the database. It picks which result
	 * string deliverResult sends.
	 */
	private boolean updated = false;
	private boolean showDialog = false;
	/**
	 * Written on the background thread and read by updateProgress on the main thread.
	 * setProgressMax resets it to zero for each phase, but only when a bar exists.
	 */
	private int progress = 0;
	private Dialog progressDialog;

	/**
	 * Download buffer shared by all steps. Rows are filled in place by downloadArchive or
	 * readSourceStream, then compared with stored times to decide what gets saved.
	 */
	private static class SourceState {

		UpdateSource gzipSource = new UpdateSource("gzipt1", SourceType.GD, R.string.gzipt1, true);
		UpdateSource firebaseSource = new UpdateSource("fzipt1", SourceType.Firebase, R.string.fzipt1, true);
		/**
		 * Tried in this order by tryMirrors. Every resolver except the last pairs its own source
		 * with gzipSource; the last is paired with firebaseSource.
		 */
		private final UrlResolver[] mirrors = {
				new UrlResolver(new UpdateSource("gzip1", SourceType.GD, R.string.gzip1, true), gzipSource)
				, new UrlResolver(new UpdateSource("gzip2", SourceType.GD, R.string.gzip2, true), gzipSource)
				, new UrlResolver(new UpdateSource("gzip3", SourceType.GD, R.string.gzip3, true), gzipSource)
				, new UrlResolver(new UpdateSource("fzip1", SourceType.Firebase, R.string.fzip1, true), gzipSource)
				, new UrlResolver(new UpdateSource("fzip2", SourceType.Firebase, R.string.fzip2, true), gzipSource)
				, new UrlResolver(new UpdateSource("fzip3", SourceType.Firebase, R.string.fzip3, true), gzipSource)
				, new UrlResolver(new UpdateSource("gunzip", SourceType.GD, R.string.gunzip, false), gzipSource)
				, new UrlResolver(new UpdateSource("funzip", SourceType.Firebase, R.string.funzip, false), firebaseSource)
		};
		/**
		 * Columns: group id, archive entry name, entry time, entry content. Time and content start
		 * empty and are filled by a download, so an empty time marks a file that was not received.
		 */
		private final String[][] sourceFiles = {
				{"00", "source/source.00.russia.txt", "", ""}
				, {"01", "source/source.01.israel.txt", "", ""}
				, {"02", "source/source.02.usa.txt", "", ""}
				, {"03", "source/source.03.england.txt", "", ""}
				, {"04", "source/source.04.germany.txt", "", ""}
				, {"05", "source/source.05.india.txt", "", ""}
				, {"06", "source/source.06.italy.txt", "", ""}
				, {"07", "source/source.07.spain.txt", "", ""}
				, {"08", "source/source.08.france.txt", "", ""}
				, {"09", "source/source.09.ukraine.txt", "", ""}
				, {"10", "source/source.10.latvia.txt", "", ""}
				, {"11", "source/source.11.belarus.txt", "", ""}
				, {"12", "source/source.12.turkey.txt", "", ""}
				, {"13", "source/source.13.poland.txt", "", ""}
				, {"15", "source/source.15.kazakhstan.txt", "", ""}
				, {"17", "source/source.17.belgium.txt", "", ""}
				, {"19", "source/source.19.czech.txt", "", ""}
				, {"20", "source/source.20.portugal.txt", "", ""}
				, {"25", "source/source.25.switzerland.txt", "", ""}
				, {"43", "source/source.43.brazil.txt", "", ""}
				, {"53", "source/source.53.mexico.txt", "", ""}
				, {"54", "source/source.54.canada.txt", "", ""}
				, {"66", "source/source.66.australia.txt", "", ""}
				, {"81", "source/source.81.uzbekistan.txt", "", ""}
				, {"directories", "source/source.directories.txt", "", ""}
		};
		/**
		 * Columns: archive entry name, entry time, entry content. The name also serves as the
		 * database key for the stored time.
		 */
		private final String[][] imageFiles = {
				{"images.txt", "", ""}
				, {"images.02.txt", "", ""}
		};
		/**
		 * Group ids of source files found changed by changedSources. saveChannels passes them to
		 * deleteStations.
		 */
		private final ArrayList channels = new ArrayList();
		/**
		 * Url of the mirror that filled the first source file. It stays empty when none did and is
		 * sent in the LOAD event.
		 */
		private String winner = "";
		private String settingsText = "";
		private String settingsTime = "";

		public String getWinner() {
			return winner;
		}

		public void setWinner(String winner) {
			this.winner = winner;
		}

		public String getSettingsText() {
			return settingsText;
		}

		public void setSettingsText(String settingsText) {
			this.settingsText = settingsText;
		}

		public String getSettingsTime() {
			return settingsTime;
		}

		public void setSettingsTime(String settingsTime) {
			this.settingsTime = settingsTime;
		}

		public UrlResolver[] getMirrors() {
			return mirrors;
		}

		/**
		 * Returns the content of every file whose time differs from the stored one (database time
		 * preferred over AppSettings) and records its group in channels. A file not downloaded has
		 * an empty time and counts as unchanged, so its stations stay.
		 */
		private String changedSources(Context context) {
			if (!StationUtils.hasStations(context.getApplicationContext())) {
				clearCache(context);
			}
			StringBuilder sb = new StringBuilder();
			channels.clear();
			RadioDatabase db = new RadioDatabase(context);
			for (String[] sourceFile : sourceFiles) {
				String fileTime = AppSettings.getSourceFileTime(context, sourceFile[0]);
				String tmp = db.getSourceTime(sourceFile[1]);
				if (!tmp.isEmpty()) {
					fileTime = tmp;
				}
				// Example: a stored time A and a downloaded time B append the content and record
				// the group id. A downloaded time that is empty skips the file whatever is stored.
				if (!sourceFile[2].isEmpty() && !fileTime.equals(sourceFile[2])) {
					sb.append(sourceFile[3]);
					sb.append("\n");
					channels.add(sourceFile[0]);
				}
			}
			return sb.toString();
		}

		private String changedImages(Context context) {
			if (!StationUtils.hasStations(context.getApplicationContext())) {
				clearCache(context);
			}
			StringBuilder sb = new StringBuilder();
			RadioDatabase db = new RadioDatabase(context);
			for (String[] imageFile : imageFiles) {
				// Only database times are compared here. An entry never downloaded has an empty
				// time, differs from any stored time and adds an empty line, which saveImages
				// skips.
				if (!db.getSourceTime(imageFile[0]).equals(imageFile[1])) {
					sb.append(imageFile[2]);
					sb.append("\n");
				}
			}
			return sb.toString();
		}

		/**
		 * A mirror counts as successful once the first source file, group 00, has content, even if
		 * other files are still empty.
		 */
		private boolean isWinnerEmpty() {
			return sourceFiles[0][3].equals("");
		}

		/**
		 * Only entries with a download time are recorded, matching the guard in changedSources.
		 */
		void saveSourceEntries(Context context) {
			RadioDatabase db = new RadioDatabase(context);
			for (String[] sourceFile : sourceFiles) {
				if (!sourceFile[2].isEmpty())
					db.saveSourceTime(sourceFile[1], sourceFile[2]);
			}
		}

		void saveImageEntries(Context context) {
			RadioDatabase db = new RadioDatabase(context);
			for (String[] imageFile : imageFiles) {
				// Every image entry's time is saved, including empty ones.
				db.saveSourceTime(imageFile[0], imageFile[1]);
			}
		}

		void clearCache(Context context) {
			RadioDatabase db = new RadioDatabase(context);
			db.clearSources();
		}

	}

	private final SourceState sources = new SourceState();

	/**
	 * With no text view or progress bar, both references stay null and progress updates change
	 * nothing on screen.
	 */
	public UpdateTask(Context context, AppHelper.StringCallback listener) {
		PlayerUi.logInfo(logTag, "constructor");
		contextRef = new WeakReference<>(context);
		textViewRef = null;
		progressBarRef = null;
		showDialog = false;
		this.listener = listener;
	}

	/**
	 * The context comes from pTextView, which must be non-null. The bar is made visible right away
	 * on the calling thread.
	 */
	public UpdateTask(TextView pTextView, ProgressBar pProgressBar, AppHelper.StringCallback listener) {
		PlayerUi.logInfo(logTag, "constructor");
		contextRef = new WeakReference<>(pTextView.getContext());
		textViewRef = new WeakReference<>(pTextView);
		progressBarRef = new WeakReference<>(pProgressBar);
		pProgressBar.setVisibility(View.VISIBLE);
		this.listener = listener;
	}

	private void readSourceStream(InputStream streamChannel) {
		try {
			// Strips item tags and tabs, and turns "&amp;" into "&" by dropping "amp;".
			String fileContent = AppHelper.readStream(streamChannel).replace("</item>", "").replace("<item>", "").replace("\t", "").replace("amp;", "");
			String loadDate = PlayerUi.formatTimestamp(Calendar.getInstance().getTime().getTime());
			String[] arr = fileContent.split("#####");
			if (arr.length == 3) {
				sources.setSettingsText(arr[0]);
				sources.setSettingsTime(loadDate);
				sources.imageFiles[0][2] = arr[1];
				sources.imageFiles[0][1] = loadDate;
				sources.sourceFiles[0][3] = arr[2];
				sources.sourceFiles[0][2] = loadDate;
			}
			progress++;
			publishProgress("");
		} catch (SecurityException e) {
			e.printStackTrace();
		} finally {
			if (streamChannel != null) {
				try {
					streamChannel.close();
				} catch (IOException e) {
					PlayerUi.logError(e);
				}
			}
		}

	}

	/**
	 * Reads a zip archive from path and copies each entry into the sourceFiles or imageFiles row
	 * with the same name, or into the settings text for Settings_j.txt. Entry times become the
	 * version strings. IO errors are logged, and anything read before the failure stays in the
	 * state.
	 */
	private void downloadArchive(String path, boolean redirect) {
		InputStream streamChannel = null;
		try {
			progress = 1;
			publishProgress("");
			URL aURL = new URL(path);
			streamChannel = aURL.openStream();
			// The first response of a redirect source is read whole. An HTML page is searched for
			// a form action url, with "&amp;" unescaped, and that url is opened; otherwise the
			// same path is fetched again because the Scanner used up the first stream.
			if (redirect) {
				java.util.Scanner s = new java.util.Scanner(streamChannel).useDelimiter("\\A");
				String page = s.hasNext() ? s.next() : "";
				if (page.startsWith("<!DOCTYPE")) {
					Pattern pa = Pattern.compile("action=\"(.*?)\"");
					Matcher ma = pa.matcher(page);
					if (ma.find()) {
						String realUrl = ma.group(1);
						realUrl = realUrl.replace("&amp;", "&");
						PlayerUi.logInfo(logTag, String.format("grabbed url: '%1$s'", realUrl));
						streamChannel.close();
						streamChannel = new BufferedInputStream(new URL(realUrl).openStream());
					}
				} else {
					streamChannel.close();
					streamChannel = new BufferedInputStream(new URL(path).openStream());
				}
			}
			// Each entry is read fully into memory in 1 KB chunks, then decoded as UTF-8.
			ZipInputStream zis = new ZipInputStream(streamChannel);
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = zis.read(buffer)) != -1) {
					baos.write(buffer, 0, count);
				}
				String fileContent = baos.toString("UTF-8");
				if (fileContent.startsWith("\uFEFF")) {
					// Remove BOM
					fileContent = fileContent.substring(1);
				}
				// An entry holding an HTML page is ignored, so its row keeps an empty time and is
				// neither compared nor saved.
				if (!fileContent.contains("<!DOCTYPE")) {
					String filename = ze.getName();
					String fileTime = PlayerUi.formatTimestamp(ze.getTime());
					// Names match case-insensitively. An entry matching no row is dropped.
					if (!"Settings_j.txt".equalsIgnoreCase(filename)) {
						for (String[] imageFile : sources.imageFiles) {
							if (imageFile[0].equalsIgnoreCase(filename)) {
								imageFile[1] = fileTime;
								imageFile[2] = fileContent;
							}
						}
						for (String[] sourceFile : sources.sourceFiles) {
							if (sourceFile[1].equalsIgnoreCase(filename)) {
								sourceFile[2] = fileTime;
								sourceFile[3] = fileContent;
							}
						}
					} else {
						sources.setSettingsText(fileContent);
						sources.setSettingsTime(fileTime);
					}
				}
				baos.close();
				// Each entry advances progress by one, counting from the 1 set above.
				progress++;
				publishProgress("");
			}
		} catch (IOException e) {
			PlayerUi.logError(e);
			PlayerUi.logErrorIfNotBlank(logTag, String.format("error: '%1$s'", e));
		} finally {
			if (streamChannel != null) {
				try {
					streamChannel.close();
				} catch (IOException e) {
					PlayerUi.logError(e);
				}
			}
		}
	}

	/**
	 * A mirror whose resolved url is empty is skipped. An enabled mirror is read as a zip, with
	 * the redirect page handling for GD sources; any other is read as plain text. The loop stops
	 * at the first mirror that fills the first source file. An IOException from opening a
	 * plain-text url ends the whole loop, leaving later mirrors untried.
	 */
	private void tryMirrors(Context context) {
		publishProgress(messages[0]);
		setProgressMax(4);
		try {
			for (UrlResolver mirror : sources.getMirrors()) {
				String url = mirror.getUrl(false);
				PlayerUi.logInfo(logTag, String.format("trying: '%1$s'", url));
				String path = mirror.resolveUrl(context, false);
				if (path.isEmpty()) {
					PlayerUi.logInfo(logTag, "gotten url is empty. Get next");
					continue;
				}
				PlayerUi.logInfo(logTag, String.format("gotten url: '%1$s'", path));
				if (mirror.isEnabled(false)) {
					downloadArchive(path, mirror.getSourceType(false) == SourceType.GD);
				} else {
					InputStream streamChannel = new URL(path).openStream();
					readSourceStream(streamChannel);
				}
				if (!sources.isWinnerEmpty()) {
					sources.setWinner(url);
					PlayerUi.logInfo(logTag, String.format("winner '%1$s'", sources.getWinner()));
					break;
				}
			}
		} catch (IOException e) {
			PlayerUi.logErrorIfNotBlank(logTag, e.toString());
		} catch (SecurityException e) {
			PlayerUi.logErrorIfNotBlank(logTag, e.toString());
		}
	}

	/**
	 * Logo codes are written only when the changed text has more than ten lines. Smaller lists,
	 * including an empty one, change nothing, and their times are not saved. Each non-empty line
	 * is parsed by PipeDelimitedSettings into a number and a string for saveLogoCode.
	 */
	private void saveImages(Context context) {
		String changed = sources.changedImages(context);
		String[] arr = changed.split("\\r?\\n");
		if (arr.length > 10) {
			PipeDelimitedSettings logoEntry;
			RadioDatabase db = new RadioDatabase(context);
			setProgressMax(arr.length);
			for (String logo : arr) {
				progress++;
				publishProgress("");
				if (!logo.equals("")) {
					logoEntry = new PipeDelimitedSettings(logo);
					db.saveLogoCode(logoEntry.getIntOr(0, 0), logoEntry.getStringOr(1, ""));
				}
			}
			sources.saveImageEntries(context);
			updated = true;
		}
	}

	/**
	 * Downloaded settings are applied through SettingsLoader and cached only when their time
	 * differs from the cached time. With nothing downloaded, the cached settings are loaded
	 * instead.
	 */
	private void applySettings(Context context) {
		if (!sources.getSettingsText().equals("")) {
			new SettingsLoader(context, sources.getSettingsText());
			if (!AppSettings.getSettingsFileTime(context).equals(sources.getSettingsTime())) {
				AppSettings.setSettingsCache(context, sources.getSettingsText(), sources.getSettingsTime());
			}
		} else {
			AppSettings.loadSettingsCache(context);
		}
	}

	/**
	 * Each changed group is rebuilt from its new file, one Station per non-empty line. Favorites
	 * come from the current list, or from the backup when the current list is empty. Each
	 * comma-separated favorite entry is parsed by Dimensions: its width is matched against
	 * stationId and its height becomes the selected key.
	 */
	private void saveChannels(Context context) {
		String changed = sources.changedSources(context);
		if (changed.equals("")) return;
		String[] arr = changed.split("\\r?\\n");
		if (arr.length <= 0) return;
		String changedFavoritesString = AppSettings.getFavorites(context);
		final String[] favorites = (!changedFavoritesString.equals("") ? changedFavoritesString : AppSettings.getFavoritesBackUp(context)).split(",");
		Dimensions favoriteEntry;
		RadioDatabase db = new RadioDatabase(context);
		// Deleting whole groups before inserting means a station missing from a new file
		// disappears.
		db.deleteStations(sources.channels);
		setProgressMax(arr.length);
		for (String channel : arr) {
			progress++;
			publishProgress("");
			if (!channel.equals("")) {
				Station station = new Station(context, channel);
				for (String favorite : favorites) {
					favoriteEntry = new Dimensions(favorite);
					if (station.stationId == favoriteEntry.width) {
						station.isFavorite = true;
						station.setSelectedKey(favoriteEntry.height);
					}
				}
				db.saveStation(station);
			}
		}
		// Times are stored only after all stations are saved. If a run stops midway, the old times
		// remain and the files compare as changed next time.
		sources.saveSourceEntries(context);
		updated = true;
	}

	/**
	 * The weak context may be null here if its owner was collected.
	 */
	protected String runInBackground(Void... params) {
		PlayerUi.logInfo(logTag, "doInBackground");
		Context context = contextRef.get();
		tryMirrors(context);
		PlayerUi.logInfo(logTag, "saveSource");
		publishProgress(messages[1]);
		saveChannels(context);
		PlayerUi.logInfo(logTag, "saveImages");
		publishProgress(messages[2]);
		saveImages(context);
		PlayerUi.logInfo(logTag, "saveSettings");
		publishProgress(messages[3]);
		applySettings(context);
		publishProgress(messages[4]);
		return null;
	}

	@Override
	protected String doInBackground(Void... params) {
		return runInBackground(params);
	}

	/**
	 * Runs on the main thread. It sends a LOAD/WINNER event with the winning url, hides the dialog
	 * and bar, then notifies the listener. A run in which no mirror won still reports Success
	 * unless something was saved.
	 */
	protected void deliverResult(String result) {
		super.onPostExecute(result);
		AppHelper.sendEvent(contextRef.get(), "LOAD", "WINNER", sources.getWinner());
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		ProgressBar progressBar = progressBar();
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		if (null != listener) {
			if (updated) {
				listener.accept("AsyncTaskResult.Updated");
			} else {
				listener.accept("AsyncTaskResult.Success");
			}
		}
	}

	/**
	 * An empty string means "show the current progress value on the bar". Any other value is a
	 * status message shown in the text view.
	 */
	protected void updateProgress(String... values) {
		super.onProgressUpdate(values);
		if (values.length > 0) {
			if (values[0].equals("") && progressBarRef != null) {
				ProgressBar progressBar = progressBar();
				if (progressBar != null) progressBar.setProgress(progress);
			} else if (textViewRef != null) {
				TextView textView = textViewRef.get();
				if (textView != null) {
					textView.setText(values[0]);
					textView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		deliverResult(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		PlayerUi.logInfo(logTag, "onPreExecute");
		Context context = contextRef.get();
		messages = context.getResources().getStringArray(R.array.update_messages);
		if (showDialog) {
			progressDialog = new Dialog(context, android.R.style.Theme_Black);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			if (progressDialog.getWindow() != null) {
				progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			}
			progressDialog.setContentView(LayoutInflater.from(context).inflate(R.layout.progress_popup, null));
			progressDialog.show();
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		updateProgress(values);
	}

	/**
	 * Starts a new phase by zeroing the counter and the bar and setting the new maximum. Without a
	 * bar the counter is not reset, but it is then never shown.
	 */
	private void setProgressMax(int pValue) {
		if (progressBarRef != null) {
			progress = 0;
			ProgressBar progressBar = progressBar();
			if (progressBar != null) {
				progressBar.setProgress(progress);
				progressBar.setMax(pValue);
			}
		}
	}

	/** The progress bar, or null without one or once its screen is gone. */
	private ProgressBar progressBar() {
		return progressBarRef == null ? null : progressBarRef.get();
	}

}
