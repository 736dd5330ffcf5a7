/*
 * Builds the settings tab. It inflates the layout, loads each stored preference from AppSettings
 * into switches, seek bars and labels, and attaches listeners that write every change straight
 * back to AppSettings. Multi-choice settings open a ChoiceForm. Its callbacks save the picked
 * index, then notify the playback side, the notification or the activity as each setting needs;
 * colour and language changes recreate the activity. Premium-only options are checked against
 * AppHelper.isPremiumOrFriend and the free flags from AppHelper.getParams, both when the tab is
 * built and on every change. The premium row opens a PremiumDialogFragment, and the SKU picked
 * there comes back through onSelectSku to start the billing flow.
 */
package com.mellabex.radionet.forms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.mellabex.radionet.R;
import app.config.AppHelper;
import com.mellabex.radionet.classes.InAppBillingClientUtils;
import com.mellabex.radionet.classes.RadioStation;
import app.config.AppSettings;
import com.mellabex.radionet.classes.UIColors;
import com.mellabex.radionet.classes.UIUtils;
import com.mellabex.radionet.controls.SlidingTabLayout;
import com.mellabex.radionet.database.DBUtils;
import com.mellabex.radionet.enums.IndexMapper;
import com.mellabex.radionet.receivers.AlarmReceiver;
import com.mellabex.radionet.service.RadioNetService;
import com.mellabex.radionet.service.PlaybackController;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Holds no setting values of its own: everything is read from and written to AppSettings, so an
 * activity recreate rebuilds the tab from storage.
 */
public class TabSettings extends Fragment implements PremiumDialogFragment.SelectSkuListener {
    /**
     * Kept as a field because the timer form's callbacks enable, disable and uncheck it long after
     * Init has returned.
     */
    private CheckBox CBTimerOnStart;
    /**
     * Rewritten by the seek bar listeners and, for opacity, by checkIsPermitted; TVWidgetOpacity
     * must be found before checkIsPermitted runs in Init.
     */
    private TextView TVBufferSize;
    private TextView TVWidgetOpacity;
    /**
     * Root view inflated in onCreateView; all helpers and callbacks look up their views through
     * it, so none of them may run before onCreateView.
     */
    private View FragmentView;
    /**
     * Index into string_array_langs preselected when the language form opens; 0 stands for the
     * empty stored language, and it stays 0 when the stored language matches no entry.
     */
    private int SelectedCountryIndex = 0;

    /**
     * Opens a two-item check-box form preset from the stored Bluetooth and headset flags; index 0
     * holds the Bluetooth flag and index 1 the headset flag.
     */
    View.OnClickListener StopByRejectOptionChanged = view -> {
        boolean[] values = new boolean[2];
        final ChoiceForm form = new ChoiceForm(getActivity(), R.drawable.bluetooth_explorer, getString(R.string.Settings_StopByReject), 1, null, ChoiceForm.ChoiceFormTypeControlEnum.CheckBox, false);
        form.SetClickListener(view1 -> {
            // The form returns the checked states as a boolean[] in the clicked view's tag, in
            // item order, so values1[0] and values1[1] must line up with
            // string_array_stop_notifications.
            boolean[] values1 = (boolean[]) view1.getTag();
            AppSettings.setStopByBluetooth(view.getContext(), values1[0]);
            AppSettings.setStopByHeadset(view.getContext(), values1[1]);
            form.CloseForm();
        });
        values[0] = AppSettings.isStopByBluetooth(view.getContext());
        values[1] = AppSettings.isStopByHeadset(view.getContext());

        form.SetChoiseItems(getResources().getStringArray(R.array.string_array_stop_notifications), values);
        form.ShowForm();
    };

    /**
     * One handler shared by every switch and the timer-on-start check box; it branches on the view
     * id and writes the new state to AppSettings. Init attaches it only after restoring the stored
     * states, so building the tab does not replay these writes.
     */
    CompoundButton.OnCheckedChangeListener OptionChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton switchButton, boolean b) {
            Context context = getContext();
            // getContext is null once the fragment is detached; the change is then dropped without
            // being saved.
            if (context != null) {
                int id = switchButton.getId();
                if (id == R.id.SCSettings_PlayOnStart) {
                    AppSettings.setPlayOnStart(context, switchButton.isChecked());
                } else if (id == R.id.SCSettings_RunOnBoot) {
                    AppSettings.setRunOnBoot(context, switchButton.isChecked());
                } else if (id == R.id.SCSettings_UpdateOnStart) {
                    AppSettings.setUpdateOnStart(context, switchButton.isChecked());
                } else if (id == R.id.SCSettings_WifiOnly) {
                    AppSettings.setWiFiOnly(context, switchButton.isChecked());
                    // After saving, playback is stopped with a warning when a station is current
                    // and the device is on neither Wi-Fi nor Ethernet.
                    if (!AppHelper.isWifiOrEthernet(context) && AppHelper.currentStation != null) {
                        PlaybackController.stop(context);
                        Toast.makeText(context, R.string.Warning_Play_WifiOnly, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.SCSettings_BluetoothAutoConnect) {
                    AppSettings.setBluetoothAutoConnect(context, switchButton.isChecked());
                } else if (id == R.id.SCSettings_Track) {
                    AppSettings.setTrack(context, switchButton.isChecked());
                    // The cover switch is enabled only while Track is on, the same rule Init
                    // applies on build.
                    SwitchCompat SCSettings_TrackImage = (SwitchCompat) FragmentView.findViewById(R.id.SCSettings_TrackImage);
                    SCSettings_TrackImage.setEnabled(switchButton.isChecked());
                    // Turning Track off stops the work timer, clears the track text held by the
                    // service and forces the cover setting and switch off; setChecked(false) on
                    // the cover switch re-enters this handler under the cover id when that switch
                    // was on.
                    if (!switchButton.isChecked()) {
                        UIUtils.StopWorkTimer(context);
                        RadioNetService.updateTrack(context, "", false);
                        AppSettings.setTrackImage(context, false);
                        SCSettings_TrackImage.setChecked(false);
                    } else {
                        // Turning Track on starts buffer track reading only when both the play bar
                        // layout and a current station exist.
                        if (AppHelper.adLayout != null && AppHelper.currentStation != null) {
                            UIUtils.StartBufferTrackReading(context);
                        }
                    }
                } else if (id == R.id.SCSettings_TrackImage) {
                    // Without premium or friend status and without the free cover flag, the switch
                    // is flipped back and false is stored; the re-entry caused by
                    // setChecked(false) stops there because the switch is then already off.
                    if (!AppHelper.isPremiumOrFriend(context) && !AppHelper.getParams(context).IsFreeSongCover) {
                        switchButton.setChecked(false);
                        AppSettings.setTrackImage(context, false);
                        Toast.makeText(context, context.getString(R.string.RecordPremiumRequired), Toast.LENGTH_SHORT).show();
                    } else {
                        AppSettings.setTrackImage(context, switchButton.isChecked());
                        // The cached cover is cleared after every permitted change.
                        AppHelper.clearCover();
                    }
                } else if (id == R.id.SCSettings_PlayFullScreen) {
                    AppSettings.setPlayFullScreen(context, switchButton.isChecked());
                } else if (id == R.id.SCSettings_RestoreVolume) {
                    AppSettings.setRestoreVolume(context, switchButton.isChecked());
                } else if (id == R.id.SCSettings_NaviFavorites) {
                    AppSettings.setNaviFavorites(context, switchButton.isChecked());
                } else if (id == R.id.CBSettings_TimerOnStart) {
                    // Changed by the user, or by the timer form's reset, which unchecks this box.
                    AppSettings.setAlarmOnStart(context, switchButton.isChecked());
                } else if (id == R.id.SCSettings_KeepScreenOn) {
                    AppSettings.setKeepScreenOn(context, switchButton.isChecked());
                    // The window flag is applied at once so the choice takes effect without
                    // reopening the tab; Init applies it again on each build while the setting is
                    // on.
                    if (getActivity() != null)
                        if (switchButton.isChecked())
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        else
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    };

    /**
     * Handles the plain text rows and, once PremiumProceed attaches it, the premium row, branching
     * on view id.
     */
    View.OnClickListener TextClicked = view -> {

        int id = view.getId();
        if (id == R.id.TVRemoveLogos) {
            // Deletes every cached logo from the database, then reloads the logo on the play bar
            // if that bar is visible.
            new DBUtils(view.getContext()).deleteLogosAll();
            if (AppHelper.adLayout != null && AppHelper.adLayout.getVisibility() == View.VISIBLE) {
                // The play bar keeps its RadioStation in its tag; the logo view's own tag is
                // cleared before setLogo is asked to load the logo again.
                RadioStation radioStation = (RadioStation) AppHelper.adLayout.getTag();
                ImageView IVLogo = (ImageView) AppHelper.adLayout.findViewById(R.id.IVPlayItemLogo);
                IVLogo.setTag(null);
                radioStation.setLogo(IVLogo, false);
            }
            AppHelper.logEvent(getActivity(), "CLEAN_LOGOS_CACHE", "CLEAN_LOGOS_CACHE");
            Toast.makeText(view.getContext(), getString(R.string.Settings_RemoveLogos_Done), Toast.LENGTH_SHORT).show();
            try {
                // The first two pager pages are cast to TabBaseList and refreshed only when at
                // least two pages exist; a NullPointerException from a missing page is printed and
                // ignored.
                if (AppHelper.pagerFragments.size() > 1) {
                    ((TabBaseList) AppHelper.pagerFragments.get(0)).RefreshLogos();
                    ((TabBaseList) AppHelper.pagerFragments.get(1)).RefreshLogos();
                }
            } catch (
                    NullPointerException ex) {
                UIUtils.PrintStackTrace(ex);
            }
        } else if (id == R.id.TVRecommend) {
            // Shares the recommendation as plain text through a chooser, so the user picks the
            // target app.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.Settings_Recommend));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.Settings_RecommendBody));
            startActivity(Intent.createChooser(sendIntent, getText(R.string.Settings_Recommend)));
            AppHelper.logEvent(getActivity(), "RECOMMEND", "RECOMMEND");
        } else if (id == R.id.TVFeedback) {
            if (getActivity() != null) {
                try {
                    // Opens the store page for this package through a market: URI; with no app to
                    // handle it, the ActivityNotFoundException is printed and the event is still
                    // logged.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                } catch (ActivityNotFoundException e) {
                    UIUtils.PrintStackTrace(e);
                }
                AppHelper.logEvent(getActivity(), "FEEDBACK", "FEEDBACK");
            }
        } else if (id == R.id.TVCloseApp) {
            PlaybackController.StopAudioServiceAndCloseApp(view.getContext());
        } else if (id == R.id.LLSettings_Premium) {
            // The premium dialog needs a network connection and a non-empty SkuDetailsList loaded
            // by InAppBillingClientUtils; otherwise a toast names the missing one.
            if (AppHelper.isNetworkConnected(view.getContext())) {
                if (getActivity() != null && InAppBillingClientUtils.SkuDetailsList.size() > 0) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    PremiumDialogFragment pdf = PremiumDialogFragment.newInstance();
                    // This fragment becomes the dialog's target with request code 300; it
                    // implements SelectSkuListener, and its onSelectSku below starts the purchase.
                    pdf.setTargetFragment(TabSettings.this, 300);
                    pdf.show(fm, "fragment_edit_name");
                } else {
                    Toast.makeText(getActivity(), view.getContext().getString(R.string.PremiumUnavailable), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), view.getContext().getString(R.string.Warning_NotConnection), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Colour style picker: a new choice is saved and repainted on the visible views, then the
     * activity is recreated so every screen is rebuilt with the style.
     */
    private void ColorStyleListener() {
        FragmentView.findViewById(R.id.LLSettings_ColorStyle).setOnClickListener(view -> {
            final ChoiceForm form = new ChoiceForm(getActivity(), R.drawable.color_palette, getString(R.string.Settings_ColorStyle), 3, null, ChoiceForm.ChoiceFormTypeControlEnum.TextView);
            final String[] names = getResources().getStringArray(R.array.string_array_colors);
            form.SetClickListener(view1 -> {
                int Selected = (int) view1.getTag();
                // Picking the current style, or picking while detached, only closes the form.
                if (getActivity() != null && AppSettings.getColorStyle(FragmentView.getContext()) != Selected) {
                    AppSettings.setColorStyle(FragmentView.getContext(), Selected);
                    ViewPager vp = getActivity().findViewById(R.id.pager);
                    // Pager children, the tab background and the tab strip are repainted at once
                    // so the change shows before the recreate.
                    for (int i = 0; i < vp.getChildCount(); i++) {
                        vp.getChildAt(i).setBackgroundResource(UIColors.getSelectorColorByStyle(getActivity(), 2));
                    }
                    FragmentView.setBackgroundColor(UIColors.getColorByStyle(getActivity(), 2));
                    ((SlidingTabLayout) getActivity().findViewById(R.id.tabs)).setBackgroundColor(UIColors.getColorByStyle(getActivity(), 4));

                    // The change-colour action goes to PlaybackController and the service
                    // notification is rebuilt, since neither is redrawn by recreating this
                    // activity.
                    PlaybackController.sendAction(getActivity(), "RadionetActionChangeColor", "", 0);
                    RadioNetService.refreshNotification(getActivity());
                    // names[Selected] relies on the form's tag being an index into
                    // string_array_colors.
                    AppHelper.logEvent(getActivity(), "COLOR_CHANGE", names[Selected]);
                    form.CloseForm();

                    // setRetainInstance(true) keeps this fragment instance across the recreate.
                    // The extras are put on the activity's own intent so the recreated activity
                    // sees station id 0 and the no-play flag set.
                    setRetainInstance(true);
                    getActivity().getIntent().putExtra("RADIONET.EXTRA_SHORTCUT_STATIONID", 0);
                    getActivity().getIntent().putExtra("RADIONET.EXTRA_NOPLAY", true);
                    getActivity().recreate();
                } else {
                    form.CloseForm();
                }
            });
            form.SetChoiseItems(names);
            form.ShowForm();
        });
    }

    /**
     * Scale rate picker: a radio-button form preselected with the stored rate index.
     */
    private void HighRateListener() {
        FragmentView.findViewById(R.id.LLSettings_HighRate).setOnClickListener(view -> {
            final ChoiceForm form = new ChoiceForm(getActivity(), UIColors.getNoteImageResourceID(getActivity()), getString(R.string.Settings_HighRate), 1, null, ChoiceForm.ChoiceFormTypeControlEnum.RadioButton, false);
            // Tapping only closes the form; the value is saved by the checked-change callback, and
            // only when it differs from the stored rate.
            form.SetClickListener(view1 -> form.CloseForm());
            form.SetCheckedChangeListener((compoundButton, b) -> {
                int which = (int) compoundButton.getTag();
                UIUtils.Write2Log("HighRateListener.which = ", String.valueOf(which));
                if (AppSettings.getScaleRate(compoundButton.getContext()) != which) {
                    AppSettings.setScaleRate(compoundButton.getContext(), which);
                }
                form.CloseForm();
            });
            form.SetChoiseItems(getResources().getStringArray(R.array.string_array_high_rates), AppSettings.getScaleRate(view.getContext()));
            form.ShowForm();
        });
    }


    /**
     * Builds the tab from stored settings. Order matters: views are found and states restored
     * first, checkIsPermitted may clear premium-only settings before their controls read them, and
     * listeners are attached last so that restoring values does not trigger saves.
     */
    private void Init() {
        TVBufferSize = FragmentView.findViewById(R.id.TVSettings_BufferSize);
        TVWidgetOpacity = FragmentView.findViewById(R.id.TVSettings_WidgetColorOpacity);
        TextView TVVersion = (TextView) FragmentView.findViewById(R.id.TVVersion);
        TVVersion.setText(UIUtils.getAppVersion(FragmentView.getContext(), true));
        TextView TVAlarmValues = (TextView) FragmentView.findViewById(R.id.TVSettings_Timer);
        String[] TimerValuesArray = getResources().getStringArray(R.array.string_array_alarm);
        // The stored alarm value indexes string_array_alarm, with -1 meaning no timer; in that
        // case start-with-timer is also turned off so it cannot stay set without a timer.
        if (AppSettings.getAlarmValue(FragmentView.getContext()) > -1) {
            TVAlarmValues.setText(TimerValuesArray[AppSettings.getAlarmValue(FragmentView.getContext())]);
        } else {
            TVAlarmValues.setText(getResources().getString(R.string.Settings_NotUse));
            AppSettings.setAlarmOnStart(FragmentView.getContext(), false);
        }

        FragmentView.setBackgroundColor(UIColors.getColorByStyle(getActivity(), 2));
        ColorStyleListener();
        MediaButtonsStyleListener();
        StopByTimerListener(TVAlarmValues, TimerValuesArray);
        MetadataListener();
        NotificationKindListener();
        SuggestListener();
        HighRateListener();

        LinearLayout LLSettings_Premium = (LinearLayout) FragmentView.findViewById(R.id.LLSettings_Premium);

        TextView TVRecommend = (TextView) FragmentView.findViewById(R.id.TVRecommend);
        TextView TVFeedback = (TextView) FragmentView.findViewById(R.id.TVFeedback);
        TextView TVCloseApp = (TextView) FragmentView.findViewById(R.id.TVCloseApp);

        SwitchCompat SCSettings_PlayOnStart = (SwitchCompat) FragmentView.findViewById(R.id.SCSettings_PlayOnStart);
        SwitchCompat SCSettings_RunOnBoot = (SwitchCompat) FragmentView.findViewById(R.id.SCSettings_RunOnBoot);
        SwitchCompat SCSettings_UpdateOnStart = (SwitchCompat) FragmentView.findViewById(R.id.SCSettings_UpdateOnStart);

        SwitchCompat SCSettings_WifiOnly = (SwitchCompat) FragmentView.findViewById(R.id.SCSettings_WifiOnly);
        SwitchCompat SCSettings_BluetoothAutoConnect = (SwitchCompat) FragmentView.findViewById(R.id.SCSettings_BluetoothAutoConnect);
        SwitchCompat SCSettings_Track = (SwitchCompat) FragmentView.findViewById(R.id.SCSettings_Track);
        SwitchCompat SCSettings_TrackImage = (SwitchCompat) FragmentView.findViewById(R.id.SCSettings_TrackImage);
        SwitchCompat SCSettings_PlayFullScreen = (SwitchCompat) FragmentView.findViewById(R.id.SCSettings_PlayFullScreen);
        SwitchCompat SCSettings_RestoreVolume = (SwitchCompat) FragmentView.findViewById(R.id.SCSettings_RestoreVolume);
        SwitchCompat SCSettings_NaviFavorites = (SwitchCompat) FragmentView.findViewById(R.id.SCSettings_NaviFavorites);
        SwitchCompat SCSettings_KeepScreenOn = (SwitchCompat) FragmentView.findViewById(R.id.SCSettings_KeepScreenOn);

        CBTimerOnStart = (CheckBox) FragmentView.findViewById(R.id.CBSettings_TimerOnStart);
        // Start-with-timer is usable only while a timer index is stored.
        CBTimerOnStart.setEnabled(AppSettings.getAlarmValue(FragmentView.getContext()) > -1);

        TextView TVLanguages = (TextView) FragmentView.findViewById(R.id.TVLanguages);
        TVLanguages.getBackground().setColorFilter(UIColors.getTextColorByCurrentScheme(getContext()), PorterDuff.Mode.SRC_ATOP);
        TVLanguages.setOnClickListener(null);

        SCSettings_PlayOnStart.setChecked(AppSettings.isPlayOnStart(FragmentView.getContext()));
        SCSettings_RunOnBoot.setChecked(AppSettings.getRunOnBoot(FragmentView.getContext()));
        SCSettings_UpdateOnStart.setChecked(AppSettings.isUpdateOnStart(FragmentView.getContext()));
        SCSettings_WifiOnly.setChecked(AppSettings.isWiFiOnly(FragmentView.getContext()));
        SCSettings_BluetoothAutoConnect.setChecked(AppSettings.isBluetoothAutoConnect(FragmentView.getContext()));
        SCSettings_Track.setChecked(AppSettings.isTrack(FragmentView.getContext()));

        // Runs before the cover switch and the opacity seek bar read their settings, so both show
        // any value it has just reset.
        checkIsPermitted();

        SCSettings_TrackImage.setChecked(AppSettings.isTrackImage(FragmentView.getContext()));
        // Song covers need track info, as the Track switch handler keeps it
        SCSettings_TrackImage.setEnabled(SCSettings_Track.isChecked());
        SCSettings_PlayFullScreen.setChecked(AppSettings.isPlayFullScreen(FragmentView.getContext()));
        SCSettings_RestoreVolume.setChecked(AppSettings.getRestoreVolume(FragmentView.getContext()));
        SCSettings_NaviFavorites.setChecked(AppSettings.isNaviFavorites(FragmentView.getContext()));
        SCSettings_KeepScreenOn.setChecked(AppSettings.isKeepScreenOn(FragmentView.getContext()));
        // Applied on every build so a recreated activity keeps the screen on.
        if (getActivity() != null && AppSettings.isKeepScreenOn(FragmentView.getContext()))
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        CBTimerOnStart.setChecked(AppSettings.isAlarmOnStart(FragmentView.getContext()));

        // The premium row stays hidden until PremiumProceed shows it.
        LLSettings_Premium.setVisibility(View.GONE);
        LLSettings_Premium.setBackgroundResource(UIColors.getSelectorColorByStyle(getActivity(), 3));

        FragmentView.findViewById(R.id.LLSettings_StopByReject).setOnClickListener(StopByRejectOptionChanged);

        FragmentView.findViewById(R.id.TVRemoveLogos).setOnClickListener(TextClicked);
        TVRecommend.setOnClickListener(TextClicked);
        TVFeedback.setOnClickListener(TextClicked);
        TVCloseApp.setOnClickListener(TextClicked);

        SCSettings_PlayOnStart.setOnCheckedChangeListener(OptionChanged);
        SCSettings_RunOnBoot.setOnCheckedChangeListener(OptionChanged);
        SCSettings_UpdateOnStart.setOnCheckedChangeListener(OptionChanged);
        SCSettings_WifiOnly.setOnCheckedChangeListener(OptionChanged);
        SCSettings_BluetoothAutoConnect.setOnCheckedChangeListener(OptionChanged);
        SCSettings_Track.setOnCheckedChangeListener(OptionChanged);
        SCSettings_TrackImage.setOnCheckedChangeListener(OptionChanged);
        SCSettings_PlayFullScreen.setOnCheckedChangeListener(OptionChanged);
        SCSettings_RestoreVolume.setOnCheckedChangeListener(OptionChanged);
        SCSettings_NaviFavorites.setOnCheckedChangeListener(OptionChanged);
        SCSettings_KeepScreenOn.setOnCheckedChangeListener(OptionChanged);

        CBTimerOnStart.setOnCheckedChangeListener(OptionChanged);
        SeekBar SeekBarBufferSize = (SeekBar) FragmentView.findViewById(R.id.SBSettingsBufferSize);
        // Progress runs from 0 to 59; the raw progress is what gets stored, while the label shows
        // AppHelper.volumeScale of it.
        SeekBarBufferSize.setMax(59);
        SeekBarBufferSize.setProgress(AppSettings.getBufferSize(FragmentView.getContext()));
        double bufferValue = AppHelper.volumeScale(AppSettings.getBufferSize(FragmentView.getContext()));

        // "#.#" prints at most one decimal and drops a trailing zero, so 3.0 shows as "3" and 2.56
        // as "2.6".
        TVBufferSize.setText(getResources().getString(R.string.Settings_BufferSize, new DecimalFormat("#.#").format(bufferValue)));

        SeekBarBufferSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, from the user or from code, is saved immediately and the
                // label is rewritten.
                double bufferValue = AppHelper.volumeScale(progress);
                AppSettings.setBufferSize(FragmentView.getContext(), progress);
                TVBufferSize.setText(getResources().getString(R.string.Settings_BufferSize, new DecimalFormat("#.#").format(bufferValue)));
            }
        });

        SeekBar SeekBarWidgetOpacity = (SeekBar) FragmentView.findViewById(R.id.SBSettingsWidgetColorOpacity);
        // Progress runs from 0 to 20; the raw progress is what gets stored, while the label shows
        // AppHelper.scaleByFive of it.
        SeekBarWidgetOpacity.setMax(20);
        SeekBarWidgetOpacity.setProgress(AppSettings.getWidgetColorOpacity(FragmentView.getContext()));
        int widgetValue = AppHelper.scaleByFive(AppSettings.getWidgetColorOpacity(FragmentView.getContext()));

        TVWidgetOpacity.setText(getResources().getString(R.string.Settings_WidgetOpacity, String.valueOf(widgetValue)));

        SeekBarWidgetOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Without premium or friend status and without the free opacity flag, any move
                // snaps back to 0 and 0 is stored. setProgress(0) calls this listener again with
                // 0, which stores 0 once more and stops because the bar no longer changes.
                if (!AppHelper.isPremiumOrFriend(getContext()) && !AppHelper.getParams(getActivity()).IsFreeWidgetOpacity) {
                    SeekBarWidgetOpacity.setProgress(0);
                    Toast.makeText(getContext(), FragmentView.getContext().getString(R.string.RecordPremiumRequired), Toast.LENGTH_SHORT).show();
                    progress = 0;
                }

                int widgetValue = AppHelper.scaleByFive(progress);
                AppSettings.setWidgetColorOpacity(FragmentView.getContext(), progress);
                TVWidgetOpacity.setText(getResources().getString(R.string.Settings_WidgetOpacity, String.valueOf(widgetValue)));

                // Each change also sends the change-colour action through PlaybackController, as
                // the colour picker does.
                PlaybackController.sendAction(getActivity(), "RadionetActionChangeColor", "", 0);
            }
        });

        String language = AppSettings.getLanguage(FragmentView.getContext());
        final String[] LanguagesSelector = getResources().getStringArray(R.array.string_array_langs);

        // An empty stored language is the default, shown as entry 0. Otherwise entries from index
        // 1 are compared by content; a match sets both the label and SelectedCountryIndex, the
        // last match wins, and no match leaves both unchanged.
        if (language.equals("")) {
            TVLanguages.setText(LanguagesSelector[0]);
        } else {
            for (int i = 1; i < LanguagesSelector.length; i++) {
                if (language.contentEquals(LanguagesSelector[i])) {
                    TVLanguages.setText(LanguagesSelector[i]);
                    SelectedCountryIndex = i;
                }
            }
        }

        TVLanguages.setOnClickListener(view -> {
            final ChoiceForm form = new ChoiceForm(getActivity(), R.drawable.language_earth, getString(R.string.Settings_Language), 3, null, ChoiceForm.ChoiceFormTypeControlEnum.TextView, false);
            final String[] names = getResources().getStringArray(R.array.string_array_langs);
            form.SetClickListener(view12 -> {
                int which = (int) view12.getTag();
                String BeforeLanguage = AppSettings.getLanguage(view12.getContext());
                String language1;
                // Entry 0 is stored as the empty string, matching how Init reads it back.
                if (which == 0)
                    language1 = "";
                else
                    language1 = LanguagesSelector[which].toString();

                AppSettings.setLanguage(view12.getContext(), language1);

                // Reading the value back after the write decides whether anything changed;
                // choosing the current language just closes the form.
                String AfterLanguage = AppSettings.getLanguage(view12.getContext());
                if (!BeforeLanguage.equals(AfterLanguage)) {
                    SelectedCountryIndex = which;
                    // A new language clears the AppHelper caches, flags the list and favourites
                    // tabs for setup, and recreates the activity with the same retained-fragment
                    // and intent-extra steps as the colour picker.
                    AppHelper.clearCaches();
                    AppHelper.listTabNeedsSetup = true;
                    AppHelper.favoritesTabNeedsSetup = true;

                    setRetainInstance(true);
                    if (getActivity() != null) {
                        getActivity().getIntent().putExtra("RADIONET.EXTRA_SHORTCUT_STATIONID", 0);
                        getActivity().getIntent().putExtra("RADIONET.EXTRA_NOPLAY", true);
                        AppHelper.logEvent(view12.getContext(), "LANGUAGE", names[which]);
                        RadioNetService.refreshNotification(view12.getContext());
                        getActivity().recreate();
                    }
                }
                form.CloseForm();
            });
            form.SetChoiseItems(names, SelectedCountryIndex);
            form.ShowForm();
        });

        // The row is hidden even though its switch is still restored and wired above.
        LinearLayout LLSettings_UpdateOnStart = (LinearLayout) FragmentView.findViewById(R.id.LLSettings_UpdateOnStart);
        LLSettings_UpdateOnStart.setVisibility(View.GONE);
    }

    /**
     * Media button style picker: it shows the play images from UIColors, preselects the stored
     * style and saves a new choice.
     */
    private void MediaButtonsStyleListener() {
        FragmentView.findViewById(R.id.LLSettings_MediaButtonsStyle).setOnClickListener(view -> {
            // The grid column count goes into the constructor slot that the other forms fill with
            // 1 or 3.
            int iSelectedItem = UIUtils.getGridColumnCount(view.getContext());
            final ChoiceForm form = new ChoiceForm(getActivity(), UIColors.getMediaButtonBySelectedScheme(getActivity(), UIColors.MediaButtonKindEnum.Play), getString(R.string.Settings_MediaButtonStyle), iSelectedItem, null, ChoiceForm.ChoiceFormTypeControlEnum.ImageView);
            form.SetClickListener(view1 -> {
                int Selected = (int) view1.getTag();
                // Without premium or friend status and without the free flag, any different pick
                // is replaced by style 0 before saving, with a toast; for example, choosing style
                // 2 while style 1 is stored saves 0.
                if (AppSettings.getMediaButtonsStyle(view1.getContext()) != Selected) {
                    if (!AppHelper.isPremiumOrFriend(getContext()) && !AppHelper.getParams(getActivity()).IsFreeMediaButtonsChange) {
                        Toast.makeText(getContext(), FragmentView.getContext().getString(R.string.RecordPremiumRequired), Toast.LENGTH_SHORT).show();
                        Selected = 0;
                    }
                    AppSettings.setMediaButtonsStyle(view1.getContext(), Selected);
                    PlaybackController.sendAction(getActivity(), "RadionetActionChangeColor", "", 0);
                }
                form.CloseForm();
            });

            form.SetChoiseItems(UIColors.getMediaButtonPlays(getActivity()), AppSettings.getMediaButtonsStyle(view.getContext()));
            form.ShowForm();
        });
    }

    /**
     * Metadata order picker: a new order is saved and RadioNetService.clearTrackState is called;
     * picking the stored order only closes the form.
     */
    private void MetadataListener() {
        FragmentView.findViewById(R.id.LLSettings_Metadata).setOnClickListener(view -> {
            final ChoiceForm form = new ChoiceForm(getActivity(), R.drawable.bluetooth_explorer, getString(R.string.Settings_Metadata), 1, null, ChoiceForm.ChoiceFormTypeControlEnum.RadioButton, false);
            form.SetClickListener(view1 -> form.CloseForm());
            form.SetCheckedChangeListener((compoundButton, b) -> {
                int which = (int) compoundButton.getTag();
                if (AppSettings.getMetadataOrder(compoundButton.getContext()) != which) {
                    AppSettings.setMetadataOrder(compoundButton.getContext(), which);
                    RadioNetService.clearTrackState();
                }
                form.CloseForm();
            });
            form.SetChoiseItems(getResources().getStringArray(R.array.string_array_metadata), AppSettings.getMetadataOrder(view.getContext()));
            form.ShowForm();
        });
    }

    /**
     * The setting is compared as an IndexMapper value while the form works in list indexes:
     * toListIndex preselects the row, and fromIndex converts the picked row before the comparison.
     */
    private void NotificationKindListener() {
        FragmentView.findViewById(R.id.LLSettings_NotificationKind).setOnClickListener(view -> {
            final ChoiceForm form = new ChoiceForm(getActivity(), 0, getString(R.string.Settings_NotificationKind), 1, null, ChoiceForm.ChoiceFormTypeControlEnum.RadioButton, false);
            form.SetClickListener(view1 -> form.CloseForm());
            form.SetCheckedChangeListener((compoundButton, b) -> {
                int which = (int) compoundButton.getTag();
                if (AppSettings.getNotificationKind(compoundButton.getContext()) != IndexMapper.fromIndex(which)) {
                    AppSettings.setNotificationKind(compoundButton.getContext(), which);
                    // Only a real change rebuilds the notification.
                    RadioNetService.refreshNotification(getContext());
                }
                form.CloseForm();
            });
            form.SetChoiseItems(getResources().getStringArray(R.array.string_array_quality), IndexMapper.toListIndex(AppSettings.getNotificationKind(view.getContext())));

            form.ShowForm();
        });
    }

    /**
     * Sleep timer picker; the label and array are passed in, and the check box is a field, because
     * these callbacks run long after Init.
     */
    private void StopByTimerListener(final TextView TVAlarmValues, final CharSequence[] TimerValuesArray) {

        FragmentView.findViewById(R.id.LLSettings_StopByTimer).setOnClickListener(view -> {

            final ChoiceForm form = new ChoiceForm(getActivity(), R.drawable.pocket_watch, getString(R.string.Settings_Timer), 1, null, ChoiceForm.ChoiceFormTypeControlEnum.RadioButton, false);
            // The form's click callback resets the timer. It cancels the alarm, stores value -1
            // and time 0, tells the service the timer fired, and unchecks the check box, which
            // through OptionChanged also stores alarm-on-start false.
            form.SetClickListener(view1 -> {
                AlarmReceiver am = new AlarmReceiver();
                am.cancelAlarm(getActivity());
                AppSettings.setAlarmValue(view1.getContext(), -1);
                AppSettings.setAlarmTime(view1.getContext(), 0L);
                TVAlarmValues.setText(getResources().getString(R.string.Settings_NotUse));
                RadioNetService.notifyTimerFired();
                CBTimerOnStart.setChecked(false);
                CBTimerOnStart.setEnabled(false);
                form.CloseForm();
            });
            // Picking an entry stores its index as the alarm value, shows its label and enables
            // the start-with-timer box.
            form.SetCheckedChangeListener((compoundButton, b) -> {
                int which = (int) compoundButton.getTag();
                AlarmReceiver am = new AlarmReceiver();
                // Any pending alarm is cancelled before the new one is scheduled, so each pick
                // replaces the previous timer.
                am.cancelAlarm(getActivity());
                AppSettings.setAlarmValue(compoundButton.getContext(), which);
                TVAlarmValues.setText(TimerValuesArray[which]);
                long iMilliSeconds = UIUtils.AlarmTimer_GetInterval(which);
                am.scheduleAlarm(getActivity(), iMilliSeconds);
                // The fire time is stored as now plus the interval from
                // UIUtils.AlarmTimer_GetInterval; an interval of 1,800,000 ms gives a time 30
                // minutes ahead.
                AppSettings.setAlarmTime(compoundButton.getContext(), System.currentTimeMillis() + iMilliSeconds);
                CBTimerOnStart.setEnabled(true);
                form.CloseForm();
            });
            form.SetChoiseItems(getResources().getStringArray(R.array.string_array_alarm), AppSettings.getAlarmValue(view.getContext()));
            form.ShowForm();

        });
    }

    /**
     * Suggestion row: opens an email chooser with a fixed subject and body, shows a toast when no
     * app handles it, and logs the event either way.
     */
    private void SuggestListener() {
        FragmentView.findViewById(R.id.LLSettings_Suggest).setOnClickListener(view -> {
            Uri uri = Uri.parse("mailto:support@mail.example");

            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
            it.putExtra(Intent.EXTRA_SUBJECT, view.getContext().getString(R.string.Settings_Offer));
            it.putExtra(Intent.EXTRA_TEXT, view.getContext().getString(R.string.Settings_OfferD2));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(Intent.createChooser(it, getText(R.string.Settings_Offer)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(view.getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
            AppHelper.logEvent(getActivity(), "SUGGEST", "SUGGEST");
        });
    }

    /**
     * For users without premium or friend status whose free flags are off, resets widget opacity
     * to 0, media buttons to style 0 and the cover image to off. The cover is also forced off when
     * Track is off, matching the Track switch rule.
     */
    private void checkIsPermitted() {
        if (!AppHelper.isPremiumOrFriend(getContext()) && !AppHelper.getParams(getActivity()).IsFreeWidgetOpacity) {
            SeekBar SeekBarWidgetOpacity = (SeekBar) FragmentView.findViewById(R.id.SBSettingsWidgetColorOpacity);
            SeekBarWidgetOpacity.setProgress(0);
            AppSettings.setWidgetColorOpacity(FragmentView.getContext(), 0);
            TVWidgetOpacity.setText(getResources().getString(R.string.Settings_WidgetOpacity, "0"));
            // The change-colour action is sent after each reset, as the pickers do after a change.
            PlaybackController.sendAction(getActivity(), "RadionetActionChangeColor", "", 0);
        }
        if (!AppHelper.isPremiumOrFriend(getContext()) && !AppHelper.getParams(getActivity()).IsFreeMediaButtonsChange) {
            AppSettings.setMediaButtonsStyle(FragmentView.getContext(), 0);
            PlaybackController.sendAction(getActivity(), "RadionetActionChangeColor", "", 0);
        }

        if (!AppHelper.isPremiumOrFriend(getContext()) && !AppHelper.getParams(getActivity()).IsFreeSongCover) {
            AppSettings.setTrackImage(FragmentView.getContext(), false);
            AppHelper.clearCover();
        } else {
            if (!AppSettings.isTrack(FragmentView.getContext())) {
                AppSettings.setTrackImage(FragmentView.getContext(), false);
                AppHelper.clearCover();
            }
        }
    }

    /**
     * Shows the premium row. When AppSettings.isSupported is true, its content is replaced by a
     * non-clickable logo, with "Friend" drawn on it for friends. Otherwise tapping the row runs
     * TextClicked, which opens the premium dialog. It reads FragmentView, so it must not be called
     * before onCreateView.
     */
    public void PremiumProceed() {
        LinearLayout LLSettings_Premium = (LinearLayout) FragmentView.findViewById(R.id.LLSettings_Premium);
        LLSettings_Premium.setVisibility(View.VISIBLE);
        if (AppSettings.isSupported(FragmentView.getContext())) {
            LLSettings_Premium.removeAllViews();
            LLSettings_Premium.setOrientation(LinearLayout.HORIZONTAL);
            ImageView iv = new ImageView(FragmentView.getContext());
            // Full width, with a height of UIUtils.getDPI(context, 70), centred vertically.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.getDPI(FragmentView.getContext(), 70));
            lp.gravity = Gravity.CENTER_VERTICAL;
            LLSettings_Premium.addView(iv, lp);
            if (AppHelper.getParams(getActivity()).IsFriend)
                iv.setImageBitmap(drawTextToBitmap(FragmentView.getContext(), R.drawable.premium_logo, "Friend"));
            else
                iv.setImageResource(R.drawable.premium_logo);
            LLSettings_Premium.setOnClickListener(null);
            LLSettings_Premium.setClickable(false);
        } else {
            LLSettings_Premium.setOnClickListener(TextClicked);
        }
    }

    /**
     * Returns a mutable copy of the drawable resource with gText drawn over it, or null if any
     * step throws, including a resource that fails to decode.
     */
    public Bitmap drawTextToBitmap(Context gContext, int gResId, String gText) {
        try {
            Resources resources = gContext.getResources();
            float scale = resources.getDisplayMetrics().density;
            Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);
            Bitmap.Config bitmapConfig = bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig();
            // Canvas needs a mutable bitmap, hence the copy; the ARGB_8888 fallback covers a
            // decoded bitmap that reports no config.
            bitmap = bitmap.copy(bitmapConfig, true);
            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(138, 86, 26));

            // Text size and position scale by display density: at density 2.0 the text is 120 px
            // high and its baseline sits at x = 0, y = 760 px.
            paint.setTextSize((int) (60 * scale));
            paint.setShadowLayer(1f, 0f, 1f, Color.DKGRAY);

            Rect bounds = new Rect();
            paint.getTextBounds(gText, 0, gText.length(), bounds);

            canvas.drawText(gText, (0 * scale), (380 * scale), paint);

            return bitmap;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Inflates the layout into FragmentView before Init, since Init and every listener it attaches
     * read views through that field.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FragmentView = inflater.inflate(R.layout.tab_settings, container, false);
        Init();
        return FragmentView;
    }

    @Override
    public void onSelectSku(SkuDetails skuDetails) {
        final Activity activity = getActivity();
        if (activity != null) {
            InAppBillingClientUtils.Purchase(activity, skuDetails.getSku(), (billingResult, purchases) -> {
                int ResponseCode = billingResult.getResponseCode();
                // On OK, all returned purchases go to handlePurchases. Premium is stored and a
                // dialog shown only if at least one purchase is PURCHASED, and confirming the
                // dialog recreates the activity so the tab reloads in the premium state.
                if (ResponseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    InAppBillingClientUtils.handlePurchases(purchases, activity);
                    if (hasCompletedPurchase(purchases)) {
                        AppSettings.setPremium(activity, true);
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle(android.R.string.dialog_alert_title);
                        alertDialog.setMessage(activity.getResources().getString(R.string.Settings_PremiumUpgrade_Success));
                        alertDialog.setPositiveButton(android.R.string.ok, (arg0, arg1) -> activity.recreate());
                        alertDialog.create().show();
                    }
                } else if (billingResult.getResponseCode() == 7) {
                    // Item already owned: handle the existing subscriptions
                    BillingClient billingClient = InAppBillingClientUtils.getBillingClient();
                    // Queries the owned subscriptions and passes them to handlePurchases when the
                    // list is non-null.
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    List<Purchase> list = result.getPurchasesList();
                    if (list != null)
                        InAppBillingClientUtils.handlePurchases(list, activity);
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Toast.makeText(activity, "Purchase Canceled", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * True as soon as one purchase is in the PURCHASED state; an empty list gives false, and so
     * does a list holding only purchases in other states.
     */
    private static boolean hasCompletedPurchase(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                return true;
        }
        return false;
    }

}
