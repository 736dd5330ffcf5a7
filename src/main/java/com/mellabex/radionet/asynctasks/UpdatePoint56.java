/*
 * Downloads the station catalogue in the background, writes the changed parts into the local
 * database, and then tells a callback whether anything was written. onPreExecute loads the stage
 * titles. doInBackground fills the shared Sources holder by trying three zip links and then one
 * plain-text link. It then runs saveSource, saveImages and saveSettings in that order. saveSource
 * and saveImages compare each received entry time with the stored one, write only entries whose
 * time differs, and then store the new times. Bar ticks travel through publishProgress as empty
 * strings and stage titles as text; onPostExecute reports the source used, hides the bar and calls
 * the delegate.
 */
package com.mellabex.radionet.asynctasks;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellabex.radionet.R;
import app.config.AppHelper;
import com.mellabex.radionet.classes.FavoriteItem;
import com.mellabex.radionet.classes.GlobalSettingsParser;
import com.mellabex.radionet.classes.ParamInfo;
import com.mellabex.radionet.classes.RadioStation;
import app.config.AppSettings;
import com.mellabex.radionet.classes.StationsList;
import com.mellabex.radionet.classes.UIUtils;
import com.mellabex.radionet.database.DBUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Progress values are strings: an empty one is a bar tick and any other is a stage title. The
 * result is always null, so the outcome reaches the caller only through the delegate.
 */
public class UpdatePoint56 extends AsyncTask<Void, String, String> {
    //Source from Google Drive

    /*область объявления переменных, классов*/
    // анимация длинного ожидания
    private Dialog _dialogProgress;
    // текстовый элемент для отображения этапов обновления
    private final WeakReference<TextView> _textProgressRef;
    // прогресс бар с указанием процента выполнения
    private final WeakReference<ProgressBar> _barProgressRef;
    // контекст через который будет исполнено взаимодействие с системой или с текущей активити
    private final WeakReference<Context> contextRef;
    /**
     * Filled in onPreExecute, which AsyncTask runs on the UI thread before doInBackground
     * publishes these titles by index.
     */
    private String[] _updateStates;
    private final String TagName = "UpdatePoint56";
    /**
     * Set only by saveSource or saveImages once they write rows; onPostExecute uses it to choose
     * between the two result strings.
     */
    private boolean _updated = false;
    /**
     * Label of the last source attempted, not necessarily one that delivered data. After every
     * link fails it still reads gunzip1.
     */
    private String _source_winner = "";
    private boolean _withProgress = false;
    /**
     * Counter shared between the background steps and onProgressUpdate. setProgressBar resets it
     * to 0, each processed line or zip entry increments it, and the UI thread reads whatever value
     * it holds when a tick arrives.
     */
    private int _progressValue = 0;
    /**
     * Holds everything received in this run. It is never cleared between download attempts, so
     * rows filled by an earlier link stay unless a later link overwrites them.
     */
    private final Sources receivedSources = new Sources();
    private final AppHelper.StringCallback _delegate;

    // конструктор с индикацией прогресса
    public UpdatePoint56(TextView textProgress, ProgressBar barProgress, AppHelper.StringCallback delegate) {
        super();
        UIUtils.Write2Log(TagName, "Constructor");
        // контекст берём из текстового элемента
        contextRef = new WeakReference<>(textProgress.getContext());

        _textProgressRef = new WeakReference<>(textProgress);
        _barProgressRef = new WeakReference<>(barProgress);
        // The bar becomes visible as soon as the task is built, not in onPreExecute, and
        // onPostExecute hides it again. barProgress must therefore be non-null here.
        _barProgressRef.get().setVisibility(View.VISIBLE);
        _delegate = delegate;
    }

    /**
     * Runs without views: both references are null, so setProgressBar and onProgressUpdate skip
     * all view work and the caller sees only the delegate result.
     */
    public UpdatePoint56(Context context, AppHelper.StringCallback delegate) {
        super();
        UIUtils.Write2Log(TagName, "Constructor");

        contextRef = new WeakReference<>(context);
        _textProgressRef = null;
        _barProgressRef = null;
        _withProgress = false;
        _delegate = delegate;
    }

    /**
     * Each URL is the R.string.SourceLink pattern formatted with one share-code string. The three
     * zip links are each opened inside their own try. The plain-text link is opened without one,
     * so its IOException lands in the outer catch and is only logged.
     */
    private void downloadData_GDrive_Zip(Context cntx) {
        //---------------------------------------------------------
        publishProgress(_updateStates[0]);
        // Sets the bar maximum to 4 and the counter to 0; unZipData then sets the counter to 1 and
        // adds one per zip entry.
        setProgressBar(4);
        try {
            UIUtils.Write2Log(TagName, _source_winner);
            // 1-st way
            String url = cntx.getString(R.string.SourceLink, cntx.getString(R.string.SourceLinkZip_ShareCode_r1));
            // The name is set before its attempt. A link that fails to open is logged and the next
            // one is tried; if the last one throws, onPostExecute reports it.
            _source_winner = "gzip1";
            try { unZipData(new URL(url).openStream()); } catch (IOException e) { UIUtils.Write2ELog(TagName, e.toString()); }
            if (receivedSources.isEmpty()) {
                _source_winner = "gzip2";
                UIUtils.Write2Log(TagName, _source_winner);
                // 2-nd way
                url = cntx.getString(R.string.SourceLink, cntx.getString(R.string.SourceLinkZip_ShareCode_r2));
                try { unZipData(new URL(url).openStream()); } catch (IOException e) { UIUtils.Write2ELog(TagName, e.toString()); }
                if (receivedSources.isEmpty()) {
                    _source_winner = "gzip3";
                    UIUtils.Write2Log(TagName, _source_winner);
                    // 3-rd way
                    url = cntx.getString(R.string.SourceLink, cntx.getString(R.string.SourceLinkZip_ShareCode_r3));
                    try { unZipData(new URL(url).openStream()); } catch (IOException e) { UIUtils.Write2ELog(TagName, e.toString()); }
                    if (receivedSources.isEmpty()) {
                        _source_winner = "gunzip1";
                        UIUtils.Write2Log(TagName, _source_winner);
                        // 4-th way
                        url = cntx.getString(R.string.SourceLink, cntx.getString(R.string.SourceLinkUnZip_ShareCode_r1));
                        // Used last, and its outcome is not checked. If it delivers nothing as
                        // well, the save steps find no changed entries.
                        unZippedData(new URL(url).openStream());
                    }
                }
            }
        } catch (IOException | SecurityException e1) {
            UIUtils.Write2ELog(TagName, e1.toString());
        }
    }

    /**
     * Writes logo codes only when the changed image entries together hold more than 10 lines. With
     * 10 or fewer, nothing is written, no times are stored and _updated is left unchanged.
     */
    private void saveImages(Context cntx) {
        String source_images = receivedSources.getNewImagesSource(cntx);
        // Java's split drops trailing empty strings, but blank lines in the middle stay in the
        // array and are skipped inside the loop.
        String[] mass = source_images.split("\\r?\\n");
        if (mass.length > 10) {
            DBUtils dbUtils = new DBUtils(cntx);
            setProgressBar(mass.length);
            for (String lineImage : mass) {
                _progressValue++;
                publishProgress("");
                if (!lineImage.equals("")) {
                    // ParamInfo splits the line: parameter 0 is read as an integer code (0 when
                    // absent) and parameter 1 as a string, and both go to addLogoCode.
                    ParamInfo tmpPI = new ParamInfo(lineImage);
                    dbUtils.addLogoCode(tmpPI.getParamInteger(0, 0), tmpPI.getParamString(1, ""));
                }
            }
            // Times are stored only after every logo line has been handled, so a run that stops
            // earlier leaves the old times in place.
            receivedSources.setSourceImagesTime(cntx);
            _updated = true;
        }
    }

    private void saveSettings(Context cntx) {
        if (!receivedSources.settings_j.equals("")) {
            // применяем полученные настройки и запоминаем время файла, если оно изменилось
            new GlobalSettingsParser(cntx, (receivedSources.settings_j));
            if (!AppSettings.getSettingsFileTime(cntx).equals(receivedSources.settings_j_time)) {
                AppSettings.setSettingsCache(cntx, receivedSources.settings_j, receivedSources.settings_j_time);
            }
        } else {
            // установим версию из SP - закэшированную версию
            AppSettings.loadSettingsCache(cntx);
        }
    }

    /**
     * Rebuilds the stations of every country whose entry time changed. The old rows of those
     * countries are deleted first, then each line is inserted as a RadioStation with its favourite
     * mark and rating carried over.
     */
    private void saveSource(Context cntx) {
        String source = receivedSources.getNewSource(cntx);
        if (!source.equals("")) {
            String[] mass = source.split("\\r?\\n");
            // This can be 0 even for non-empty input. A source of just "\n", from one changed
            // entry with empty text, splits into no elements, so nothing is deleted or written.
            if (mass.length > 0) {
                // Favourites are a comma-separated list of FavoriteItem texts. When the main list
                // is empty the backup list is read instead, so marks survive the rebuild if either
                // list holds data.
                String strFavorites = AppSettings.getFavorites(cntx);
                String[] arrFavorites;
                if (!strFavorites.equals("")) {
                    arrFavorites = strFavorites.split(",");
                } else {
                    arrFavorites = AppSettings.getFavoritesBackUp(cntx).split(",");
                }

                DBUtils dbUtils = new DBUtils(cntx);
                //надо уже заранее здесь удалять исходные данные по странам
                dbUtils.deleteRadioInfoByCountry(receivedSources.editedCountries);

                setProgressBar(mass.length);

                for (String line : mass) {
                    _progressValue++; publishProgress("");

                    if (!line.equals("")) {
                        // 1. анализируем строку и пилим данные
                        // 2. переносим отметки избранного и рейтинг
                        RadioStation newRadioStation = new RadioStation(cntx, line);
                        // Every line is checked against every favourite. If several favourites
                        // share the station's ID, the rate of the last one wins.
                        for (String strInfo : arrFavorites) {
                            FavoriteItem info = new FavoriteItem(strInfo);
                            if (newRadioStation.ID == info.ID) {
                                newRadioStation.IsSelected = true;
                                newRadioStation.setRateSelected(info.Rate);
                            }
                        }
                        dbUtils.addRInfo(newRadioStation);
                    }
                }
                // Times are stored only after all lines are inserted, so a run that stops earlier
                // leaves the old times and the next run sees those entries as changed again.
                receivedSources.setSourceTime(cntx);
                _updated = true;
            }
        }
    }

    /**
     * Resets the shared counter to 0 and sets the bar maximum to count. Without a bar it does
     * nothing, so the counter is not reset here.
     */
    private void setProgressBar(int count) {
        if (_barProgressRef != null) {
            _progressValue = 0;
            ProgressBar pb = _barProgressRef.get();
            pb.setProgress(_progressValue);
            _barProgressRef.get().setMax(count);
        }
    }

    /**
     * Stores each recognised entry's text in receivedSources, together with its time as formatted
     * by UIUtils.ConvertMSToString. Names are matched case-insensitively against Settings_j.txt,
     * the image names and the country entry names; unmatched entries are read and dropped.
     */
    private void unZipData(InputStream inStream) {
        try {
            _progressValue = 1; publishProgress("");
            ZipInputStream zin = new ZipInputStream(inStream);
            ZipEntry zEntry;
            // getNextEntry moves to the next entry, and read then returns -1 at the end of that
            // entry, so the inner loop reads exactly one entry.
            while ((zEntry = zin.getNextEntry()) != null) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = zin.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }

                // The whole entry is held in memory and decoded as UTF-8. A leading byte-order
                // mark (U+FEFF) is dropped so the first line parses like the others.
                String text =  baos.toString("UTF-8");
                if (text.startsWith("\uFEFF")) {
                    text = text.substring(1);
                }
                // An entry whose text contains <!DOCTYPE is treated as an HTML page and ignored,
                // so its row keeps its earlier value.
                if (!text.contains("<!DOCTYPE")) {
                    String sFileName = zEntry.getName();
                    // ZipEntry.getTime returns -1 when the entry carries no time.
                    long lDateTime = zEntry.getTime();
                    String strTime = UIUtils.ConvertMSToString(lDateTime);

                    if ("Settings_j.txt".equalsIgnoreCase(sFileName)) {
                        //источник джотасона
                        receivedSources.settings_j = text; receivedSources.settings_j_time = strTime;
                    } else {
                        // Формировать списки исходных данных сразу со всеми сведениями
                        for (String[] imageDetail : receivedSources.imagesCodes) {
                            if (imageDetail[0].equalsIgnoreCase(sFileName)) {
                                imageDetail[1] = strTime; imageDetail[2] = text;
                            }
                        }
                        for (String[] countryDetail : receivedSources.countriesCodes) {
                            if (countryDetail[1].equalsIgnoreCase(sFileName)) {
                                countryDetail[2] = strTime; countryDetail[3] = text;
                            }
                        }
                    }
                }
                baos.close();
                _progressValue++;
                publishProgress("");
            }
        } catch (IOException e1) {
            UIUtils.PrintStackTrace(e1);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e1) {
                    UIUtils.PrintStackTrace(e1);
                }
            }
        }
    }

    /**
     * Stores nothing unless the cleaned text splits into exactly three parts; in that case isEmpty
     * stays true.
     */
    private void unZippedData(InputStream inStream) {
        try {
            String str = AppHelper.readStream(inStream);
            // The plain source is one text with "#####" between three parts: settings, logo codes
            // and stations. "amp;" is removed, so "&amp;" becomes "&".
            str = str.replace("</item>","");
            str = str.replace("<item>","");
            str = str.replace("\t","");
            str = str.replace("amp;","");   //html special chars revert
            // This source has no entry times, so the current moment is stored as the time of all
            // three parts and later compared with the stored times like a zip entry time.
            String strTime = UIUtils.ConvertMSToString(Calendar.getInstance().getTime().getTime());
            String[] arStr = str.split ("#####");

            // ожидаем ровно три части: настройки, картинки, станции
            if (arStr.length == 3) {
                receivedSources.settings_j = arStr[0]; receivedSources.settings_j_time = strTime;
                // All logo codes go into the first image row and all stations into the first
                // country row, so getNewSource can add only code "00" to editedCountries.
                receivedSources.imagesCodes[0][2] = arStr[1]; receivedSources.imagesCodes[0][1] = strTime;
                receivedSources.countriesCodes[0][3] = arStr[2]; receivedSources.countriesCodes[0][2] = strTime;
            }

            _progressValue++;
            publishProgress("");
        } catch (SecurityException e) {
            e.printStackTrace();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e1) {
                    UIUtils.PrintStackTrace(e1);
                }
            }
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        UIUtils.Write2Log(TagName, "doInBackground");
        // обязательно получить контекст из weakreference
        Context context = contextRef.get();
        //---------------------------------------------------------
        downloadData_GDrive_Zip(context);
        //---------------------------------------------------------
        UIUtils.Write2Log(TagName, "saveSource");
        // R.array.update_messages must hold at least five stage texts, indices 0 to 4.
        publishProgress(_updateStates[1]);
        saveSource(context);
        UIUtils.Write2Log(TagName, "saveImages");
        publishProgress(_updateStates[2]);
        saveImages(context);
        // применить новую версию настроек
        UIUtils.Write2Log(TagName, "saveSettings");
        publishProgress(_updateStates[3]);
        saveSettings(context);
        publishProgress(_updateStates[4]);
        // The return value is unused; onPostExecute decides by _updated instead.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        UIUtils.Write2Log(TagName, "onPostExecute, " + "WINNER = " + _source_winner);
        // Sends the label as a LOAD/WINNER event before the views are touched.
        AppHelper.sendEvent(contextRef.get(), "LOAD", "WINNER", _source_winner);
        if (_dialogProgress != null) _dialogProgress.cancel();
        // INVISIBLE keeps the bar's layout space, unlike GONE.
        if (_barProgressRef != null) _barProgressRef.get().setVisibility(View.INVISIBLE);
        if(_delegate != null) {
            // Updated means saveSource or saveImages wrote rows. Success means the run finished
            // without writing any, which includes the case where every source failed.
            if (_updated)
                _delegate.accept("AsyncTaskResult.Updated");
            else
                _delegate.accept("AsyncTaskResult.Success");
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        UIUtils.Write2Log(TagName, "onPreExecute");
        Context context = contextRef.get();
        // A null context here would throw before any work starts.
        _updateStates = context.getResources().getStringArray(R.array.update_messages);

        if (_withProgress) {
            _dialogProgress = new Dialog(context, android.R.style.Theme_Black);
            _dialogProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (_dialogProgress.getWindow() != null) {
                _dialogProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            LayoutInflater lInflator = LayoutInflater.from(context);
            _dialogProgress.setContentView(lInflator.inflate(R.layout.progress_onform, null));
            _dialogProgress.show();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        //будет исполнена всегда в ui-потоке
        super.onProgressUpdate(values);
        // For an empty value the bar is set from the shared counter rather than from the value,
        // and the method returns. Any other value is a stage title shown in the text view.
        if (values.length > 0) {
            if (values[0].equals("")) {
                //изменения в прогресс баре
                if (_barProgressRef != null) {
                    ProgressBar pb = _barProgressRef.get();
                    pb.setProgress(_progressValue);
                    return;
                }
            }
            if (_textProgressRef != null) {
                TextView tv = _textProgressRef.get();
                tv.setText(values[0]);
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Per-run store of received texts and their entry times, plus the comparison with stored
     * times. Country rows are {code, entry name, entry time, text}: the code keys AppSettings
     * times and editedCountries, and the entry name keys database times. Image rows are {entry
     * name, entry time, text}. An empty time means the entry was not received.
     */
    private static class Sources {
        private final String[][] countriesCodes;
        private final String[][] imagesCodes;
        private String settings_j;
        private String settings_j_time;
        /**
         * Codes of countries whose entries changed; getNewSource fills it and saveSource passes it
         * to deleteRadioInfoByCountry.
         */
        private final ArrayList<String> editedCountries;

        {
            settings_j = "";
            settings_j_time = "";
            editedCountries = new ArrayList<>();
            countriesCodes = new String[][]{
                    {"00", "source/source.00.russia.txt", "", ""},
                    {"01", "source/source.01.israel.txt", "", ""},
                    {"02", "source/source.02.usa.txt", "", ""},
                    {"03", "source/source.03.england.txt", "", ""},
                    {"04", "source/source.04.germany.txt", "", ""},
                    {"05", "source/source.05.india.txt", "", ""},
                    {"06", "source/source.06.italy.txt", "", ""},
                    {"07", "source/source.07.spain.txt", "", ""},
                    {"08", "source/source.08.france.txt", "", ""},
                    {"09", "source/source.09.ukraine.txt", "", ""},
                    {"10", "source/source.10.latvia.txt", "", ""},
                    {"11", "source/source.11.belarus.txt", "", ""},
                    {"12", "source/source.12.turkey.txt", "", ""},
                    {"13", "source/source.13.poland.txt", "", ""},
                    {"15", "source/source.15.kazakhstan.txt", "", ""},
                    {"17", "source/source.17.belgium.txt", "", ""},
                    {"19", "source/source.19.czech.txt", "", ""},
                    {"20", "source/source.20.portugal.txt", "", ""},
                    {"25", "source/source.25.switzerland.txt", "", ""},
                    {"43", "source/source.43.brazil.txt", "", ""},
                    {"53", "source/source.53.mexico.txt", "", ""},
                    {"54", "source/source.54.canada.txt", "", ""},
                    {"66", "source/source.66.australia.txt", "", ""},
                    {"81", "source/source.81.uzbekistan.txt", "", ""},
                    {"directories", "source/source.directories.txt", "", ""}};

            imagesCodes = new String[][]{
                    {"images.txt", "", ""},
                    {"images.02.txt", "", ""}};
        }

        String getNewSource(Context cntx) {
            // When the database holds no stations yet, the source times kept in the database are
            // cleared before comparing.
            if (!StationsList.DB_getIsRadioInfoLoaded(cntx.getApplicationContext())) cleanSourceTime(cntx);
            StringBuilder stringBuilder = new StringBuilder();
            String savedTime;
            DBUtils dbUtils = new DBUtils(cntx);
            editedCountries.clear();
            for (String[] countryDetail : countriesCodes) {
                savedTime = AppSettings.getSourceFileTime(cntx, countryDetail[0]);
                // время из базы важнее сохранённого в настройках
                String nTime = dbUtils.getSourceTime(countryDetail[1]);
                if (!nTime.isEmpty()) savedTime = nTime;
                // An entry in the download counts as changed whenever the stored time differs from
                // its time. Its code goes to editedCountries so its old rows can be deleted.
                if (!countryDetail[2].isEmpty() && !savedTime.equals(countryDetail[2])) {
                    // Each text gets a trailing newline so entries stay separate: "a\nb" followed
                    // by "c" gives "a\nb\nc\n".
                    stringBuilder.append(countryDetail[3]).append("\n");
                    editedCountries.add(countryDetail[0]);
                }
            }
            return stringBuilder.toString();
        }

        void cleanSourceTime(Context cntx) {
            DBUtils dbUtils = new DBUtils(cntx);
            dbUtils.cleanSourceTime();
        }

        String getNewImagesSource(Context cntx) {
            // Same clearing as in getNewSource; saveSource calls that one first, so it has
            // normally already happened.
            if (!StationsList.DB_getIsRadioInfoLoaded(cntx.getApplicationContext())) cleanSourceTime(cntx);
            String savedTime;
            StringBuilder stringBuilder = new StringBuilder();
            DBUtils dbUtils = new DBUtils(cntx);
            for (String[] imageDetail : imagesCodes) {
                // Images are compared only with the database time, keyed by entry name. A row that
                // was not received has an empty time, so it is picked whenever a time is stored
                // for it and adds only an empty line.
                savedTime = dbUtils.getSourceTime(imageDetail[0]);
                if (!savedTime.equals(imageDetail[1])) {
                    stringBuilder.append(imageDetail[2]).append("\n");
                }
            }
            return stringBuilder.toString();
        }

        void detectSomeFlaw(Context cntx) {
        }

        /**
         * Writes the time of every entry that was in the archive; the others keep their stored time.
         */
        void setSourceTime(Context cntx) {
            DBUtils dbUtils = new DBUtils(cntx);
            for (String[] countryDetail : countriesCodes) {
                // Keyed by entry name, the same key getNewSource reads with getSourceTime. The
                // AppSettings time keyed by code is not written here.
                if (!countryDetail[2].isEmpty())
                    dbUtils.setSourceTime(countryDetail[1], countryDetail[2]);
            }
        }

        /**
         * Unlike setSourceTime, this writes every row, so an image row not received in this run
         * has an empty time stored.
         */
        void setSourceImagesTime(Context cntx) {
            DBUtils dbUtils = new DBUtils(cntx);
            for (String[] imageDetail : imagesCodes) {
                dbUtils.setSourceTime(imageDetail[0], imageDetail[1]);
            }
        }

        boolean isEmpty() {
            // Only the first country row decides. An archive holding images.txt and every other
            // country, but not that first entry, still counts as empty and makes the next link be
            // tried.
            return (countriesCodes[0][3].equals(""));
        }

    }
}
