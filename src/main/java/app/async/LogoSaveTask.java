/*
 * Writes a station logo bitmap to RadioDatabase under its logo id on an AsyncTask worker thread,
 * holding the Context only weakly. A locked database is logged and the logo is left unsaved. The
 * task always yields an empty string, and its completion step does nothing beyond the base call.
 */
package app.async;

import app.config.PlayerUi;
import app.radio.RadioDatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class LogoSaveTask extends AsyncTask<Void, Void, String> {

    private final WeakReference contextRef;
    private final Bitmap bitmap;
    private final int logoId;


    public LogoSaveTask(Context context, int logoId, Bitmap bitmap) {
        this.contextRef = new WeakReference<>(context);
        this.bitmap = bitmap;
        this.logoId = logoId;
    }


    protected String doInBackground(Void... voids) {
        return saveBitmap(voids);
    }

    protected String saveBitmap(Void[] voids) {
        try {
            new RadioDatabase((Context) contextRef.get()).saveLogo(logoId, bitmap);
        } catch (SQLiteDatabaseLockedException e) {
            PlayerUi.logError(e);
        }
        return "";
    }

    protected void onPostExecute(String result) {
        finishSave(result);
    }

    protected void finishSave(String result) {
        super.onPostExecute(result);
    }

}
