/*
 * Shows the equalizer screen and draws the live waveform of the current audio session. On each
 * resume the activity registers as the service's event listener and calls initUi, which recreates
 * the Visualizer. When the equalizer setting is on, initUi also replaces the shared static
 * RadioNetService.equalizer and builds one frequency label and one BubbleSeekBar per band, each
 * bar's view id being its band index. Spinner position 0 is the custom setting backed by manual
 * levels in AppSettings, and position p > 0 is equalizer preset p - 1. Moving a bar switches the
 * spinner to custom, and picking a spinner entry moves the bars with their listener detached.
 */
package com.mellabex.radionet.forms;

import app.config.AppSettings;
import app.config.AppHelper;
import app.config.ListenerHolder;
import app.config.PlayerUi;
import app.config.ThemeHelper;
import app.config.ToastUtils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.mellabex.radionet.R;
import com.mellabex.radionet.controls.VisualizerView;
import com.mellabex.radionet.service.RadioNetService;

import com.xw.repo.BubbleSeekBar;

import java.util.ArrayList;
import java.util.List;

public class ActivityEqualizer extends androidx.appcompat.app.AppCompatActivity implements ListenerHolder.Listener {

    /**
     * Audio session read from the service in every initUi call and used for both the Visualizer
     * and the Equalizer, so a rebuild follows a new session.
     */
    private int sessionId;
    private VisualizerView visualizerView;
    /**
     * Released before every replacement (initUi, onServiceEvent) and in onPause, so at most one
     * capture object is held by this activity at a time.
     */
    private Visualizer visualizer;

    /**
     * Persists the switch state, shows or hides the band list and preset controls, and releases
     * the shared equalizer when switched off. It then calls initUi, which re-reads the setting and
     * either builds the bars or hides the controls.
     */
    private void onEqualizerToggled(SwitchCompat btnSwitch, CompoundButton buttonView, boolean isChecked) {
        AppSettings.setEqualizerEnabled(btnSwitch.getContext(), buttonView.isChecked());
        this.findViewById(R.id.bands).setVisibility(buttonView.isChecked() ? View.VISIBLE : View.GONE);
        this.findViewById(R.id.spinnerPresets).setVisibility(buttonView.isChecked() ? View.VISIBLE : View.GONE);
        this.findViewById(R.id.btnEqPrevious).setVisibility(buttonView.isChecked() ? View.VISIBLE : View.GONE);
        this.findViewById(R.id.btnEqNext).setVisibility(buttonView.isChecked() ? View.VISIBLE : View.GONE);
        if (!buttonView.isChecked() && RadioNetService.equalizer != null)
            RadioNetService.equalizer.release();
        initUi();
    }

    /**
     * Steps back through the presets and wraps around. With 5 entries, position 3 goes to 2, and
     * position 0 becomes 5 and then selects 4, the last entry. setSelection then drives
     * onItemSelected, which applies the entry.
     */
    private void selectPreviousPreset(View v)
    {
        Spinner spinnerPresets = this.findViewById(R.id.spinnerPresets);
        int i = spinnerPresets.getSelectedItemPosition();
        i = i > 0
                ? i
                : spinnerPresets.getAdapter().getCount();
        spinnerPresets.setSelection(i - 1);
    }

    /**
     * Steps forward and wraps: with 5 entries, position 4 (count - 1) is turned into -1 so that
     * entry 0 (custom) is selected, and position 2 goes to 3.
     */
    private void selectNextPreset(View v)
    {
        Spinner spinnerPresets = this.findViewById(R.id.spinnerPresets);
        int i = spinnerPresets.getSelectedItemPosition();
        i = i >= spinnerPresets.getAdapter().getCount() - 1
                ? -1
                : i;
        spinnerPresets.setSelection(i + 1);
    }

    /**
     * Installed from onCreate as the default handler for every thread; it hands the throwable to
     * PlayerUi.handleCrash.
     */
    private static void handleUncaughtException(Context context, Thread thread, Throwable e) {
        PlayerUi.handleCrash(context, e);
    }

    /**
     * Reached only through onResult, so the event is AudioSessionBegin or Pause. A new session
     * rebuilds the whole UI for the new session id, while a pause swaps the visualizer for one on
     * session 0 that is left disabled, so no waveform is captured.
     */
    private void onServiceEvent(RadioNetService.ServiceEvent event)
    {
        PlayerUi.logInfo("ActivityEqualizer", "onSomeEvent: " + event);
        if(event == RadioNetService.ServiceEvent.AudioSessionBegin) {
            initUi();
            AppHelper.tryLaunchAd(this);
        } else {
            if (visualizer != null)
                visualizer.release();
            visualizer = new Visualizer(0);
            visualizer.setEnabled(false);
        }
    }

    /**
     * @param band the band index, which is also its seek bar's id
     * @param level the level in millibels
     */
    private void setBandLevel(short band, short level)
    {
        // Precondition: RadioNetService.equalizer is not null. The effect is enabled again after
        // each level change.
        PlayerUi.logInfo("ActivityEqualizer", "setBandLevel bubbleId=" + band + "; level=" + level);
        RadioNetService.equalizer.setBandLevel(band, level);
        RadioNetService.equalizer.setEnabled(true);
    }

    /**
     * Moves the bar whose view id is the band index without running bandListener. The listener is
     * detached around setProgress so that a programmatic move doesn't save manual levels or reset
     * the spinner to custom.
     */
    private void setBandProgress(short band, int progress)
    {
        PlayerUi.logInfo("ActivityEqualizer", "safetySetProgress numberFrequencyBands=" + band + "; progress=" + progress);
        BubbleSeekBar bubbleSeekBar = this.findViewById(band);
        bubbleSeekBar.setOnProgressChangedListener(null);
        bubbleSeekBar.setProgress(progress);
        bubbleSeekBar.setOnProgressChangedListener(this.bandListener);
    }

    /**
     * Shared by every band bar. A user or library change writes the level to the equalizer, saves
     * every bar's position as the manual levels, and switches the spinner to custom.
     */
    private final BubbleSeekBar.OnProgressChangedListener bandListener =
            new BubbleSeekBar.OnProgressChangedListener() {
                // Key made of the bar id followed by the level (band 2 at -300 mB gives "2-300").
                // A callback with the same key as the previous one is ignored, so repeated reports
                // of one position are applied once.
                String lastValue = "";

                @Override
                public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                    short bubbleId = (short) bubbleSeekBar.getId();
                    // Progress is already in millibels because each bar's min and max are the
                    // equalizer's band level range.
                    short level = (short) progress;
                    String non_processed = bubbleId + String.valueOf(level);
                    if (lastValue.equals(non_processed))
                        return;
                    lastValue = non_processed;
                    PlayerUi.logInfo("ActivityEqualizer", "non_processed=" + non_processed
                            + " fromUser=" + fromUser + "; onProgressChanged; bubbleId="
                            + bubbleId + "; progress=" + progress + "; level=" + level);
                    setBandLevel(bubbleId, level);
                    AdapterView<?> spinnerPresets = ActivityEqualizer.this.findViewById(R.id.spinnerPresets);
                    short numberSBands =  RadioNetService.equalizer.getNumberOfBands();
                    // Saves all bars, not just the moved one, so the stored custom setting always
                    // matches the full set of bars shown.
                    for(short i=0; i < numberSBands;i++)
                    {
                        BubbleSeekBar bandBar = ActivityEqualizer.this.findViewById(i);
                        AppSettings.setManualBandLevel(bubbleSeekBar.getContext(), bandBar.getId(), bandBar.getProgress());
                    }
                    // Switching to 0 fires onItemSelected, which re-applies the manual levels just
                    // saved and moves the bars through setBandProgress, so nothing loops back
                    // here.
                    if (spinnerPresets.getSelectedItemPosition() > 0)
                        spinnerPresets.setSelection(0);
                }

                // Logging only; level changes are handled in onProgressChanged.
                @Override
                public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int i, float v, boolean b) {
                    PlayerUi.logInfo("ActivityEqualizer", "getProgressOnFinally");
                }

                @Override
                public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int i, float v) {
                    PlayerUi.logInfo("ActivityEqualizer", "getProgressOnActionUp");
                }
            };

    /**
     * Preset index as used by the equalizer, which is the spinner position minus one.
     */
    private void usePreset(short i) {
        PlayerUi.logInfo("ActivityEqualizer", "usePreset preset=" + i);
        RadioNetService.equalizer.usePreset(i);
    }

    /**
     * Creates the visualizer on the current session and configures it while it is disabled; initUi
     * enables it afterwards. It uses the largest supported capture size and waveform-only capture
     * at half the maximum rate, and each waveform buffer is passed to visualizerView.
     */
    private void setupVisualizer()
    {
        PlayerUi.logInfo("ActivityEqualizer", "setupVisualizerFxAndUI");
        visualizer = new Visualizer(sessionId);
        visualizer.setEnabled(false);
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                              int samplingRate) {
                visualizerView.updateVisualizer(bytes);
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
                                         int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
    }

    /**
     * Rebuilds the whole screen and is called from onResume, the switch, and a new audio session.
     * Every step sits in one try block: if an UnsupportedOperationException is thrown, the
     * remaining steps are skipped and a toast is shown instead.
     */
    private void initUi() {
        try {
            visualizerView = findViewById(R.id.myVisualizerView);
            if (visualizer != null) {
                visualizer.release();
            }
            // The session can change between calls, so it is fetched again before the visualizer
            // and equalizer are created.
            sessionId = RadioNetService.getAudioSessionId();
            setupVisualizer();
            visualizer.setEnabled(true);

            @Nullable
            androidx.appcompat.app.ActionBar supportActionBar = this.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle(R.string.equalizer);
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setDisplayShowHomeEnabled(true);
                supportActionBar.setBackgroundDrawable(new ColorDrawable(ThemeHelper.getColor(ActivityEqualizer.this, 4)));
            }

            GradientDrawable bgSubtitleGradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{ThemeHelper.getColor(ActivityEqualizer.this, 4), ThemeHelper.getColor(ActivityEqualizer.this, 1)});
            this.findViewById(R.id.layEqualizer).setBackground(bgSubtitleGradient);

            SwitchCompat btnSwitch = this.findViewById(R.id.equalizerSwitch);
            btnSwitch.setChecked(AppSettings.isEqualizerEnabled(ActivityEqualizer.this));
            btnSwitch.setText(btnSwitch.isChecked()
                    ? getString(R.string.equalizerEnabled)
                    : getString(R.string.equalizerDisabled));
            // The state is set before this listener is replaced, and an unchanged checked state
            // fires no callback, so setting the state doesn't recurse into initUi.
            btnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onEqualizerToggled(btnSwitch, buttonView, isChecked));
            // Disabled: the preset controls are hidden and the shared equalizer is released, but
            // no bars are built.
            if (!AppSettings.isEqualizerEnabled(ActivityEqualizer.this)) {
                this.findViewById(R.id.spinnerPresets).setVisibility(View.GONE);
                this.findViewById(R.id.btnEqPrevious).setVisibility(View.GONE);
                this.findViewById(R.id.btnEqNext).setVisibility(View.GONE);
                if(RadioNetService.equalizer != null)
                    RadioNetService.equalizer.release();
            } else {
                // Hardware volume keys act on the music stream while this screen is shown.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                ViewGroup.LayoutParams layoutParams;
                ViewGroup.LayoutParams x;

                LinearLayout bands = (LinearLayout) this
                        .findViewById(R.id.bands);
                // Clears bars from a previous build so that rebuilding doesn't stack duplicates.
                bands.removeAllViews();
                // A fresh equalizer at priority 0 is created for the current session on every
                // rebuild, replacing (and releasing) the shared static one.
                if (RadioNetService.equalizer != null)
                    RadioNetService.equalizer.release();
                RadioNetService.equalizer = new Equalizer(0, this.sessionId);
                RadioNetService.equalizer.setEnabled(true);
                short numberBands = RadioNetService.equalizer.getNumberOfBands();
                final short minEQ = RadioNetService.equalizer.getBandLevelRange()[0];
                final short maxEQ = RadioNetService.equalizer.getBandLevelRange()[1];
                // Millibels to dB by integer division, which truncates. A range of -1500..1500 mB
                // gives labels "-15 dB" and "15 dB".
                final int minEq6 = minEQ / 100;
                final int maxEq6 = maxEQ / 100;
                final String minEqStr = minEq6 + " dB";
                final String maxEqStr = maxEq6 + " dB";
                // One section per dB when the range spans zero: -1500..1500 mB gives 15 + 15 = 30
                // sections.
                final int selectionCount = Math.abs(minEq6) + Math.abs(maxEq6);
                PlayerUi.logInfo("ActivityEqualizer", "selectionCount=" + selectionCount);
                for (short i = 0; i < numberBands; i++) {
                    TextView freqTextView = new TextView(this);
                    layoutParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    freqTextView.setLayoutParams(layoutParams);
                    freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                    // getCenterFreq reports milliHertz, so 60000 becomes "60 Hz".
                    freqTextView.setText(RadioNetService.equalizer.getCenterFreq(i) / 1000
                            + " Hz");
                    ThemeHelper.tintTitleText(this, freqTextView);
                    bands.addView(freqTextView);

                    LinearLayout tmpLayout = new LinearLayout(this);
                    tmpLayout.setOrientation(LinearLayout.HORIZONTAL);

                    TextView minDbTextView = new TextView(this);
                    x = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    minDbTextView.setLayoutParams(x);
                    minDbTextView.setText(minEqStr);
                    ThemeHelper.tintTitleText(this, minDbTextView);

                    TextView maxDbTextView = new TextView(this);
                    x = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    maxDbTextView.setLayoutParams(x);
                    maxDbTextView.setText(maxEqStr);
                    ThemeHelper.tintTitleText(this, maxDbTextView);

                    LinearLayout.LayoutParams layoutParamsSeekbar = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParamsSeekbar.weight = 1;

                    BubbleSeekBar seekbar = new BubbleSeekBar(this);
                    // The band index doubles as the view id; bandListener and setBandProgress find
                    // bars with findViewById(band).
                    seekbar.setId(i);
                    seekbar.setLayoutParams(layoutParamsSeekbar);
                    // Each bar starts at the level the equalizer currently reports for that band.
                    short band_level = RadioNetService.equalizer.getBandLevel(i);
                    seekbar.getConfigBuilder()
                            .min(minEQ)
                            .max(maxEQ)
                            .sectionCount(selectionCount)
                            .trackColor(ThemeHelper.getColor(ActivityEqualizer.this, 4))
                            .secondTrackColor(ThemeHelper.getColor(ActivityEqualizer.this, 4))
                            .showSectionText()
                            .thumbColor(ThemeHelper.getColor(ActivityEqualizer.this, 1))
                            .thumbTextColor(freqTextView.getTextColors().getDefaultColor())
                            .bubbleColor(ThemeHelper.getColor(ActivityEqualizer.this, 4))
                            .bubbleTextColor(freqTextView.getTextColors().getDefaultColor())
                            .progress(band_level)
                            .showSectionMark()
                            .seekStepSection()
                            .autoAdjustSectionMark()
                            .build();
                    // Attached after build(), so the initial progress set by the config does not
                    // run bandListener.
                    seekbar.setOnProgressChangedListener(bandListener);
                    PlayerUi.logInfo("ActivityEqualizer", "setOnProgressChangedListener Id=" + i);
                    tmpLayout.addView(minDbTextView);
                    tmpLayout.addView(seekbar);
                    tmpLayout.addView(maxDbTextView);

                    bands.addView(tmpLayout);
                }

                // Entry 0 is the custom label and the presets follow in equalizer order, which
                // sets up the position-minus-one mapping used by usePreset.
                List<String> spinnerArray = new ArrayList<String>();
                ArrayAdapter<String> equalizerPresetsAdapter = new ArrayAdapter<String>(
                        this, android.R.layout.simple_spinner_item,spinnerArray);
                equalizerPresetsAdapter
                        .setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
                final Spinner equalizerPresets = ActivityEqualizer.this.findViewById(R.id.spinnerPresets);
                spinnerArray.add(getString(R.string.custom));

                for (short i = 0; i < RadioNetService.equalizer.getNumberOfPresets(); i++)
                    spinnerArray.add(RadioNetService.equalizer.getPresetName(i));

                equalizerPresets.setAdapter(equalizerPresetsAdapter);
                equalizerPresets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView,
                                               View selectedItemView, int position, long id) {
                        try {
                            // Centers the text of the view showing the selected entry.
                            TextView spinnerText = (TextView)parentView.getChildAt(0);
                            spinnerText.setGravity(Gravity.CENTER);
                            // Saved position, restored by the setSelection call after the listener
                            // is attached.
                            AppSettings.setEqualizerPresent(equalizerPresets.getContext(), position);
                            short numberFrequencyBands = RadioNetService.equalizer
                                    .getNumberOfBands();
                            // Custom: stored manual levels (flat, 0 mB, where none is stored) go to
                            // the equalizer first, then the bars are moved to match without
                            // triggering bandListener.
                            if (position == 0) {
                                for (short i = 0; i < numberFrequencyBands; i++) {
                                    short level = (short) AppSettings.getManualBandLevel(equalizerPresets.getContext(), i, 0);
                                    ActivityEqualizer.this.setBandLevel(i, level);
                                }
                                for (short i = 0; i < numberFrequencyBands; i++)
                                    ActivityEqualizer.this.setBandProgress(i,
                                            AppSettings.getManualBandLevel(equalizerPresets.getContext(), i, 0));
                            } else {
                                // The preset sets the levels, and the bars are then moved to what
                                // the equalizer reports for each band.
                                ActivityEqualizer.this.usePreset((short) (position - 1));
                                for (short i = 0; i < numberFrequencyBands; i++)
                                    ActivityEqualizer.this.setBandProgress(i,
                                            RadioNetService.equalizer.getBandLevel(i));
                            }
                        } catch (IllegalStateException e) {
                            PlayerUi.logError(e);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });
                // Restores the last saved entry; the selection listener then applies that preset
                // or the custom levels and moves the bars.
                equalizerPresets.setSelection(AppSettings.getEqualizerPresent(ActivityEqualizer.this));
            }

            // Wired in both branches; when the equalizer is disabled the buttons are hidden but
            // keep their handlers.
            ImageButton btnEqPrevious = this.findViewById(R.id.btnEqPrevious);
            btnEqPrevious.setImageResource(ThemeHelper.getButtonIconId(ActivityEqualizer.this, ThemeHelper.ControlButton.Previous));
            btnEqPrevious.setOnClickListener(this::selectPreviousPreset);

            ImageButton btnEqNext = this.findViewById(R.id.btnEqNext);
            btnEqNext.setImageResource(ThemeHelper.getButtonIconId(ActivityEqualizer.this, ThemeHelper.ControlButton.Next));
            btnEqNext.setOnClickListener(this::selectNextPreset);
            PlayerUi.logInfo("ActivityEqualizer", "init.finish");
        }
        catch (UnsupportedOperationException ex)
        {
            ToastUtils.showToast(ActivityEqualizer.this, "This device does not support equalizer functionality", Toast.LENGTH_LONG);
        }
    }

    /**
     * Only delegates to the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies theme, crash handler and locale before the layout is inflated. The equalizer UI
     * itself is built in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        // Replaces the default uncaught-exception handler for the whole process, not just for this
        // screen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handleUncaughtException(ActivityEqualizer.this, thread, e));
        AppHelper.applyLocale(this);
        setContentView(R.layout.form_equalizer);
        if (AppSettings.isKeepScreenOn(this))
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The action bar's up arrow behaves like back; every other item is left unhandled by returning
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Stops service events and frees the visualizer. The shared equalizer is not released, so its
     * effect stays on after leaving the screen.
     */
    @Override
    protected void onPause() {
        RadioNetService.setEventListener(null);
        if (visualizer != null)
            visualizer.release();
        super.onPause();
    }

    /**
     * Registers first, so a session change reported during or after the rebuild still reaches
     * onServiceEvent.
     */
    @Override
    protected void onResume() {
        RadioNetService.setEventListener(ActivityEqualizer.this);
        initUi();
        super.onResume();
    }

    /**
     * Ignores every event except AudioSessionBegin and Pause; those are posted with runOnUiThread
     * because onServiceEvent touches views.
     */
    @Override
    public void onResult(RadioNetService.ServiceEvent code, String text) {
        if (code == RadioNetService.ServiceEvent.AudioSessionBegin || code == RadioNetService.ServiceEvent.Pause)
            runOnUiThread(() -> onServiceEvent(code));
    }
}
