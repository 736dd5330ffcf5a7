/*
 * Builds the settings screen and saves every change the user makes to it. onCreateView inflates
 * the layout, and bindViews reads each stored value from AppSettings into switches, seek bars and
 * labels, then attaches listeners that write changes back. Settings with a list of choices open a
 * ListDialog; its click or checked callback stores the chosen index, tells the player or
 * notification to refresh, and closes the dialog. Colour and language changes also recreate the
 * activity. Premium-only options are reset in bindViews and reverted again by the listeners, and a
 * purchase runs from the premium block through PurchaseListFragment back to onPurchaseSelected and
 * handlePurchaseResult.
 */
package app.favorites;

import com.mellabex.radionet.R;
import app.config.AppHelper;
import app.config.AppSettings;
import app.config.BillingManager;
import app.config.PlayerUi;
import app.config.Station;
import app.config.ThemeHelper;
import app.config.ToastUtils;
import com.mellabex.radionet.enums.IndexMapper;
import app.radio.RadioDatabase;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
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
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.mellabex.radionet.controls.SlidingTabLayout;
import com.mellabex.radionet.receivers.AlarmReceiver;
import com.mellabex.radionet.service.PlaybackController;
import com.mellabex.radionet.service.RadioNetService;

import java.text.DecimalFormat;
import java.util.List;


import com.android.billingclient.api.QueryPurchasesParams;

/**
 * Acts as the target fragment of PurchaseListFragment, so a product picked in that list comes back
 * through onPurchaseSelected.
 */
public class SettingsFragment extends Fragment 
        implements PurchaseListFragment.OnPurchaseSelectedListener {

    /**
     * Set in onCreateView and read by nearly every method and callback here for view lookups and
     * context, so none of them may run before the view is created.
     */
    private View rootView;
    /**
     * Rewritten on every buffer seek-bar change; the opacity label below is handled the same way
     * by its own seek bar.
     */
    private TextView bufferLabel;
    private TextView opacityLabel;
    /**
     * The alarm-on-start checkbox, kept as a field because the alarm dialog callbacks enable,
     * disable and uncheck it long after bindViews has finished.
     */
    private CheckBox alarmCheckBox;
    /**
     * Position in the language array that the language dialog marks as selected. Index 0 stands
     * for the empty stored language. It is updated in bindViews and again when a different
     * language is picked.
     */
    private int languageIndex = 0;

    /**
     * The clicked item's tag is its index in colors. Returning early when the fragment is detached
     * or the index equals the stored style also skips dismiss, so picking the current colour
     * leaves the dialog open.
     */
    private void applyColorSelection(String[] colors, ListDialog dlg, View view) {
        int which = (int) view.getTag();
        if (getActivity() == null || AppSettings.getColorStyle(rootView.getContext()) == which) {
            return;
        }
        AppSettings.setColorStyle(rootView.getContext(), which);
        ViewPager pager = getActivity().findViewById(R.id.pager);
        // The pager pages, the root view and the tab strip are repainted from the newly stored
        // style before the recreate that follows.
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).setBackgroundResource(ThemeHelper.getButtonBackgroundId(getActivity(), 2));
        }
        rootView.setBackgroundColor(ThemeHelper.getColor(getActivity(), 2));
        ((SlidingTabLayout) getActivity().findViewById(R.id.tabs)).setBackgroundColor(ThemeHelper.getColor(getActivity(), 4));
        // The player side and the notification are told to redraw with the new colour, and the
        // colour name is logged by the same index.
        PlaybackController.sendAction(getActivity(), "RadionetActionChangeColor", "", 0);
        RadioNetService.refreshNotification(getActivity());
        AppHelper.logEvent(getActivity(), "COLOR_CHANGE", colors[which]);
        dlg.dismiss();
        setRetainInstance(true);
        // These extras go onto the activity's own intent, which recreate() reuses. The new
        // instance therefore starts with a zero shortcut station id and the no-play flag set.
        getActivity().getIntent().putExtra("RADIONET.EXTRA_SHORTCUT_STATIONID", 0);
        getActivity().getIntent().putExtra("RADIONET.EXTRA_NOPLAY", true);
        getActivity().recreate();
    }

    private void showColorDialog(View view) {
        // Three-column text list. The listener captures the same colors array, so the tag index
        // maps back to the name that gets logged.
        ListDialog dlg = new ListDialog(getActivity(), R.drawable.color_palette, getString(R.string.rateColor), 3, null, ListDialog.ItemType.TextView);
        String[] colors = getResources().getStringArray(R.array.string_array_colors);
        dlg.setClickListener(vw -> applyColorSelection(colors, dlg, vw));
        dlg.showItems(colors);
        dlg.show();
    }

    private void showHighRateDialog(View view) {
        // Single-column radio list with the stored scale rate preselected. The checked callback
        // saves the choice, while a plain click only closes the dialog.
        ListDialog dlg = new ListDialog(getActivity(), ThemeHelper.getHeaderIconId(getActivity()), getString(R.string.rateScaleTitle), 1, null, ListDialog.ItemType.RadioButton, false);
        dlg.setClickListener(vw -> dismissHighRateDialog(dlg, vw));
        dlg.setCheckedListener((cb, checked) -> onHighRateSelected(dlg, cb, checked));
        dlg.showItemsSelected(getResources().getStringArray(R.array.string_array_high_rates), AppSettings.getScaleRate(view.getContext()));
        dlg.show();
    }

    /**
     * Index 0 stores the empty string, and any other index stores that entry's display text
     * itself. For example, choosing index 2 stores names[2]; if the stored value was empty before,
     * the comparison below differs and the reload path runs.
     */
    private void applyLanguageSelection(CharSequence[] names, String[] items, ListDialog dlg, View view) {
        int which = (int) view.getTag();
        String prev = AppSettings.getLanguage(view.getContext());
        if (which == 0) {
            AppSettings.setLanguage(view.getContext(), "");
        } else {
            AppSettings.setLanguage(view.getContext(), names[which].toString());
        }
        // The value is read back after writing it, so choosing the language already in use only
        // closes the dialog.
        if (!prev.equals(AppSettings.getLanguage(view.getContext()))) {
            languageIndex = which;
            // Cached data is dropped and both tabs are flagged for setup again, so lists built
            // under the old language are rebuilt after the restart.
            AppHelper.clearCaches();
            AppHelper.listTabNeedsSetup = true;
            AppHelper.favoritesTabNeedsSetup = true;
            setRetainInstance(true);
            // The new language stays stored even when the fragment is detached; in that case only
            // the logging, the notification refresh and the restart are skipped.
            if (getActivity() != null) {
                getActivity().getIntent().putExtra("RADIONET.EXTRA_SHORTCUT_STATIONID", 0);
                getActivity().getIntent().putExtra("RADIONET.EXTRA_NOPLAY", true);
                AppHelper.logEvent(view.getContext(), "LANGUAGE", items[which]);
                RadioNetService.refreshNotification(view.getContext());
                getActivity().recreate();
            }
        }
        dlg.dismiss();
    }

    private void showLanguageDialog(CharSequence[] names, View view) {
        // names is filled from the same string_array_langs resource in bindViews, so an index
        // taken from items also addresses names.
        ListDialog detailsDialog = new ListDialog(getActivity(), R.drawable.language_earth, getString(R.string.rateLanguages), 3, null, ListDialog.ItemType.TextView, false);
        String[] items = getResources().getStringArray(R.array.string_array_langs);
        detailsDialog.setClickListener(view2 -> applyLanguageSelection(names, items, detailsDialog, view2));
        detailsDialog.showItemsSelected(items, languageIndex);
        detailsDialog.show();
    }

    private void applyPlayStyle(ListDialog dlg, View view) {
        // The tag is the chosen icon index. When the style changes for a user who is neither
        // premium nor a friend, and the remote params don't free this feature, a toast is shown
        // and style 0 is stored instead; a free user picking 3 ends up with 0.
        int style = (int) view.getTag();
        if (AppSettings.getMediaButtonsStyle(view.getContext()) != style) {
            if (!AppHelper.isPremiumOrFriend(getContext()) && !AppHelper.getParams(getActivity()).IsFreeMediaButtonsChange) {
                ToastUtils.showToastRes(getContext(), R.string.rateStylePremium);
                style = 0;
            }
            AppSettings.setMediaButtonsStyle(view.getContext(), style);
            PlaybackController.sendAction(getActivity(), "RadionetActionChangeColor", "", 0);
        }
        dlg.dismiss();
    }

    private void showPlayStyleDialog(View view) {
        ThemeHelper.ControlButton buttonKind = ThemeHelper.ControlButton.Play;
        // The column count comes from PlayerUi.computeColumnCount, and the icons from
        // ThemeHelper.getIconIds with the current style highlighted.
        ListDialog dlg = new ListDialog(getActivity(), ThemeHelper.getControlIconId(getActivity(), buttonKind), getString(R.string.rateStyle), PlayerUi.computeColumnCount(view.getContext()), null, ListDialog.ItemType.ImageView);
        dlg.setClickListener(vw -> applyPlayStyle(dlg, vw));
        dlg.showImages(ThemeHelper.getIconIds(getActivity()), AppSettings.getMediaButtonsStyle(view.getContext()));
        dlg.show();
    }

    private void showMetadataOrderDialog(View view) {
        // A changed metadata order also clears the service's track state in
        // onMetadataOrderSelected; re-picking the same order changes nothing.
        ListDialog dlg = new ListDialog(getActivity(), R.drawable.ic_source_white_24dp, getString(R.string.rateMetadata), 1, null, ListDialog.ItemType.RadioButton, false);
        dlg.setClickListener(vw -> dismissMetadataOrderDialog(dlg, vw));
        dlg.setCheckedListener((button, checked) -> onMetadataOrderSelected(dlg, button, checked));
        dlg.showItemsSelected(getResources().getStringArray(R.array.string_array_metadata), AppSettings.getMetadataOrder(view.getContext()));
        dlg.show();
    }

    private void showNotificationKindDialog(View view) {
        ListDialog dlg = new ListDialog(getActivity(), 0, getString(R.string.rateNotificationRadioButtons), 1, null, ListDialog.ItemType.RadioButton, false);
        dlg.setClickListener(vw -> dismissNotificationKindDialog(dlg, vw));
        dlg.setCheckedListener((button, checked) -> onNotificationKindSelected(dlg, button, checked));
        // The stored notification kind is not a list position, so IndexMapper.toListIndex converts
        // it for the preselection. onNotificationKindSelected converts back with fromIndex before
        // comparing.
        dlg.showItemsSelected(getResources().getStringArray(R.array.string_array_quality), IndexMapper.toListIndex(AppSettings.getNotificationKind(view.getContext())));
        dlg.show();
    }

    private void showAlarmDialog(TextView label, CharSequence[] items, View view) {
        // A checked item schedules a new alarm through setAlarm, while a plain click anywhere in
        // the list turns the alarm off through clearAlarm. The label and interval names are
        // captured so both paths can update the visible text.
        ListDialog dlg = new ListDialog(getActivity(), R.drawable.pocket_watch, getString(R.string.dialogAlarmTitle), 1, null, ListDialog.ItemType.RadioButton, false);
        dlg.setClickListener(vw -> clearAlarm(label, dlg, vw));
        dlg.setCheckedListener((button, checked) -> setAlarm(label, items, dlg, button, checked));
        dlg.showItemsSelected(getResources().getStringArray(R.array.string_array_alarm), AppSettings.getAlarmValue(view.getContext()));
        dlg.show();
    }

    private void sendSuggestionEmail(View view) {
        Uri emailUri = Uri.parse("mailto:feedback@mail.example");
        // A SENDTO intent with a mailto URI offers only email apps. The chooser lets the user pick
        // one, and the toast covers the case where none is installed.
        Intent emailIntent = new Intent("android.intent.action.SENDTO", emailUri);
        emailIntent.putExtra("android.intent.extra.SUBJECT", view.getContext().getString(R.string.emailSubject));
        emailIntent.putExtra("android.intent.extra.TEXT", view.getContext().getString(R.string.emailContent));
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(Intent.createChooser(emailIntent, getText(R.string.emailSubject)));
        } catch (ActivityNotFoundException ex) {
            ToastUtils.showMessage(getContext(), "There are no email clients installed.");
        }
        // The event is logged whether or not an email app was found.
        AppHelper.logEvent(getActivity(), "SUGGEST", "SUGGEST");
    }

    private void showOptionsDialog(View view) {
        ListDialog dlg = new ListDialog(getActivity(), R.drawable.ic_source_white_24dp, getString(R.string.rateStopNotifications), 1, null, ListDialog.ItemType.CheckBox, false);
        dlg.setClickListener(vw -> applyCheckboxOptions(view, dlg, vw));
        // The order here (bluetooth, then headset) must match the string array and the indexes
        // read back in applyCheckboxOptions.
        boolean[] states = new boolean[]{AppSettings.isStopByBluetooth(view.getContext()), AppSettings.isStopByHeadset(view.getContext())};
        dlg.showCheckItems(getResources().getStringArray(R.array.string_array_stop_notifications), states);
        dlg.show();
    }

    /**
     * Shared click handler that dispatches on view id. It serves the delete, share, feedback and
     * rate views, and the premium block when the user is not premium.
     */
    private void onActionClick(View view) {
        int id = view.getId();
        if (id == R.id.feedback_action) {
            if (getActivity() != null) {
                try {
                    // Opens this package's page in the store app; if nothing handles the market
                    // URI, the error is logged and the event is still recorded.
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getActivity().getPackageName())));
                } catch (ActivityNotFoundException ex) {
                    PlayerUi.logError(ex);
                }
                AppHelper.logEvent(getActivity(), "FEEDBACK", "FEEDBACK");
            }
        } else if (id == R.id.rate_action) {
            PlaybackController.rateApp(view.getContext());
        } else if (id == R.id.share_action) {
            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.SUBJECT", getText(R.string.labelShare));
            sendIntent.putExtra("android.intent.extra.TEXT", getString(R.string.contentShare));
            startActivity(Intent.createChooser(sendIntent, getText(R.string.labelShare)));
            AppHelper.logEvent(getActivity(), "RECOMMEND", "RECOMMEND");
        } else if (id == R.id.premium_block) {
            // The purchase list opens when the store offered products; otherwise the user is told why not.
            if (!AppHelper.isNetworkConnected(view.getContext())) {
                ToastUtils.showToastRes(view.getContext(), R.string.message_no_connection_try_again);
            } else if (BillingManager.productDetails.size() > 0) {
                PurchaseListFragment purchaseList = PurchaseListFragment.newInstance();
                // Registering this fragment as target with request code 300 is how
                // PurchaseListFragment finds its way back to onPurchaseSelected.
                purchaseList.setTargetFragment(this, 300);
                purchaseList.show(getParentFragmentManager(), "purchase_list");
            } else {
                ToastUtils.showToastRes(view.getContext(), R.string.purchase_no_results);
            }
        } else if (id == R.id.delete_logos) {
            // Stored logos are deleted. If the player layout is showing, its station's logo is
            // redrawn straight away, with the image tag cleared first.
            new RadioDatabase(view.getContext()).clearLogos();
            if (AppHelper.adLayout != null && AppHelper.adLayout.getVisibility() == View.VISIBLE) {
                Station station = (Station) AppHelper.adLayout.getTag();
                ImageView image = AppHelper.adLayout.findViewById(R.id.playerLogo);
                image.setTag(null);
                station.showLogo(image, false);
            }
            AppHelper.logEvent(getActivity(), "CLEAN_LOGOS_CACHE", "CLEAN_LOGOS_CACHE");
            ToastUtils.showToastRes(view.getContext(), R.string.labelDeleteLogos);
            try {
                // The first two pager fragments reload their data only when at least two exist. A
                // NullPointerException from either is logged rather than crashing the screen.
                if (AppHelper.pagerFragments.size() > 1) {
                    ((BaseFragment) AppHelper.pagerFragments.get(0)).loadData();
                    ((BaseFragment) AppHelper.pagerFragments.get(1)).loadData();
                }
            } catch (NullPointerException ex) {
                PlayerUi.logError(ex);
            }
        }
    }

    /**
     * Order matters here: each control is set from storage before its listener is attached, so
     * restoring the saved state never triggers a write. premiumProceed and resetPremiumLocks run
     * after trackMetadata is set but before trackImage, so trackImage shows any value the reset
     * has just cleared.
     */
    private void bindViews() {
        bufferLabel = rootView.findViewById(R.id.txtBuffer);
        opacityLabel = rootView.findViewById(R.id.txtOpacity);
        ((TextView) rootView.findViewById(R.id.txtAppVersion)).setText(PlayerUi.getVersionString(rootView.getContext(), true));
        TextView alarmText = (TextView) rootView.findViewById(R.id.sleepMode);
        String[] intervals = getResources().getStringArray(R.array.string_array_alarm);
        // An alarm value of -1 means off; any other value indexes intervals. When the alarm is
        // off, alarm-on-start is also forced false.
        if (AppSettings.getAlarmValue(rootView.getContext()) > -1) {
            alarmText.setText(intervals[AppSettings.getAlarmValue(rootView.getContext())]);
        } else {
            alarmText.setText(getResources().getString(R.string.labelAlarmOff));
            AppSettings.setAlarmOnStart(rootView.getContext(), false);
        }
        rootView.setBackgroundColor(ThemeHelper.getColor(getActivity(), 2));
        bindColorButton();
        bindPlayStyleButton();
        bindAlarmButton(alarmText, intervals);
        bindMetadataOrderButton();
        bindNotificationKindButton();
        bindSuggestButton();
        bindHighRateButton();
        TextView shareAction = (TextView) rootView.findViewById(R.id.share_action);
        TextView feedbackAction = (TextView) rootView.findViewById(R.id.feedback_action);
        TextView rateAction = (TextView) rootView.findViewById(R.id.rate_action);
        SwitchCompat playOnStart = (SwitchCompat) rootView.findViewById(R.id.playOnStart);
        SwitchCompat runOnBoot = (SwitchCompat) rootView.findViewById(R.id.runOnBoot);
        SwitchCompat updateOnStart = (SwitchCompat) rootView.findViewById(R.id.updateOnStart);
        SwitchCompat wifiOnly = (SwitchCompat) rootView.findViewById(R.id.downloadWIFI);
        SwitchCompat bluetoothConnect = (SwitchCompat) rootView.findViewById(R.id.bluetoothAutoConnect);
        SwitchCompat trackMetadata = (SwitchCompat) rootView.findViewById(R.id.trackMetadata);
        SwitchCompat trackImage = (SwitchCompat) rootView.findViewById(R.id.trackImage);
        SwitchCompat fullScreen = (SwitchCompat) rootView.findViewById(R.id.playFullScreen);
        SwitchCompat restoreVolume = (SwitchCompat) rootView.findViewById(R.id.restoreVolume);
        SwitchCompat naviFavorites = (SwitchCompat) rootView.findViewById(R.id.naviFavorites);
        SwitchCompat keepScreenOn = (SwitchCompat) rootView.findViewById(R.id.keepScreenOn);
        alarmCheckBox = (CheckBox) rootView.findViewById(R.id.alarmOnStart);
        // The checkbox is usable only while an alarm is set; clearAlarm and setAlarm keep this in
        // step later.
        alarmCheckBox.setEnabled(AppSettings.getAlarmValue(rootView.getContext()) > -1);
        TextView language = (TextView) rootView.findViewById(R.id.language);
        language.getBackground().setColorFilter(ThemeHelper.getAccentColor(getContext()), PorterDuff.Mode.SRC_ATOP);
        // The language click listener is cleared here and attached again only after the current
        // language text has been resolved further down.
        language.setOnClickListener(null);
        playOnStart.setChecked(AppSettings.isPlayOnStart(rootView.getContext()));
        runOnBoot.setChecked(AppSettings.getRunOnBoot(rootView.getContext()));
        updateOnStart.setChecked(AppSettings.isUpdateOnStart(rootView.getContext()));
        wifiOnly.setChecked(AppSettings.isWiFiOnly(rootView.getContext()));
        bluetoothConnect.setChecked(AppSettings.isBluetoothAutoConnect(rootView.getContext()));
        trackMetadata.setChecked(AppSettings.isTrack(rootView.getContext()));
        premiumProceed();
        resetPremiumLocks();
        trackImage.setChecked(AppSettings.isTrackImage(rootView.getContext()));
        fullScreen.setChecked(AppSettings.isPlayFullScreen(rootView.getContext()));
        restoreVolume.setChecked(AppSettings.getRestoreVolume(rootView.getContext()));
        naviFavorites.setChecked(AppSettings.isNaviFavorites(rootView.getContext()));
        keepScreenOn.setChecked(AppSettings.isKeepScreenOn(rootView.getContext()));
        // The keep-screen-on window flag is applied again whenever the view is built, because a
        // window flag does not carry over the way the stored setting does.
        if (getActivity() != null && AppSettings.isKeepScreenOn(rootView.getContext())) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        alarmCheckBox.setChecked(AppSettings.isAlarmOnStart(rootView.getContext()));
        rootView.findViewById(R.id.options_action).setOnClickListener(onOptionsClickListener);
        rootView.findViewById(R.id.delete_logos).setOnClickListener(onActionClickListener);
        shareAction.setOnClickListener(onActionClickListener);
        feedbackAction.setOnClickListener(onActionClickListener);
        rateAction.setOnClickListener(onActionClickListener);
        // Listeners are attached only after every setChecked call above, so the initial state is
        // not written back.
        playOnStart.setOnCheckedChangeListener(onSwitchChangeListener);
        runOnBoot.setOnCheckedChangeListener(onSwitchChangeListener);
        updateOnStart.setOnCheckedChangeListener(onSwitchChangeListener);
        wifiOnly.setOnCheckedChangeListener(onSwitchChangeListener);
        bluetoothConnect.setOnCheckedChangeListener(onSwitchChangeListener);
        trackMetadata.setOnCheckedChangeListener(onSwitchChangeListener);
        trackImage.setOnCheckedChangeListener(onSwitchChangeListener);
        fullScreen.setOnCheckedChangeListener(onSwitchChangeListener);
        restoreVolume.setOnCheckedChangeListener(onSwitchChangeListener);
        naviFavorites.setOnCheckedChangeListener(onSwitchChangeListener);
        keepScreenOn.setOnCheckedChangeListener(onSwitchChangeListener);
        alarmCheckBox.setOnCheckedChangeListener(onSwitchChangeListener);
        SeekBar bufferSeek = (SeekBar) rootView.findViewById(R.id.bufferSize);
        // Progress runs from 0 to 59 and is stored as is; the label shows AppHelper.volumeScale of
        // it with at most one decimal, through the "#.#" pattern.
        bufferSeek.setMax(59);
        bufferSeek.setProgress(AppSettings.getBufferSize(rootView.getContext()));
        double scale = AppHelper.volumeScale(AppSettings.getBufferSize(rootView.getContext()));
        bufferLabel.setText(getResources().getString(R.string.labelBuffer, new DecimalFormat("#.#").format(scale)));
        bufferSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                double scale = AppHelper.volumeScale(progress);
                // The value is written on every progress change, including changes set from code.
                AppSettings.setBufferSize(rootView.getContext(), progress);
                bufferLabel.setText(getResources().getString(R.string.labelBuffer, new DecimalFormat("#.#").format(scale)));
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        SeekBar opacitySeek = (SeekBar) rootView.findViewById(R.id.seekBarOpacity);
        // Progress runs from 0 to 20 and is stored as is; the label shows AppHelper.scaleByFive of
        // the stored value.
        opacitySeek.setMax(20);
        opacitySeek.setProgress(AppSettings.getWidgetColorOpacity(rootView.getContext()));
        int opacity = AppHelper.scaleByFive(AppSettings.getWidgetColorOpacity(rootView.getContext()));
        opacityLabel.setText(getResources().getString(R.string.labelOpacity, String.valueOf(opacity)));
        opacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int style;
                // For a locked user the progress is forced to 0, the bar is reset and a toast is
                // shown. setProgress(0) re-enters this method with 0 when the bar was elsewhere,
                // takes the same branch, and both calls store 0.
                if (!AppHelper.isPremiumOrFriend(SettingsFragment.this.getContext()) && !AppHelper.getParams(SettingsFragment.this.getActivity()).IsFreeWidgetOpacity) {
                    progress = 0;
                    style = R.string.labelOpacity;
                    opacitySeek.setProgress(0);
                    ToastUtils.showToastRes(SettingsFragment.this.getContext(), R.string.rateStylePremium);
                } else {
                    style = R.string.labelOpacity;
                }
                int opacity = AppHelper.scaleByFive(progress);
                AppSettings.setWidgetColorOpacity(rootView.getContext(), progress);
                opacityLabel.setText(getResources().getString(style, String.valueOf(opacity)));
                // Every opacity change, including the forced 0, asks the player side to redraw
                // with the stored colours.
                PlaybackController.sendAction(SettingsFragment.this.getActivity(), "RadionetActionChangeColor", "", 0);
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // An empty stored language selects entry 0. Otherwise entries from index 1 on are matched
        // by content; if none matches, the text keeps its layout default and languageIndex keeps
        // its previous value.
        String selectedLang = AppSettings.getLanguage(rootView.getContext());
        CharSequence[] langNames = getResources().getStringArray(R.array.string_array_langs);
        if (selectedLang.equals("")) {
            language.setText(langNames[0]);
        } else {
            for (int i = 1; i < langNames.length; i++) {
                if (selectedLang.contentEquals(langNames[i])) {
                    language.setText(langNames[i]);
                    languageIndex = i;
                }
            }
        }
        language.setOnClickListener(vw -> showLanguageDialog(langNames, vw));
        ((LinearLayout) rootView.findViewById(R.id.remove_ads)).setVisibility(View.GONE);
    }

    private void bindColorButton() {
        // Each bind method below wires one row of the screen to the dialog or action that edits
        // it.
        rootView.findViewById(R.id.color).setOnClickListener(vw -> showColorDialog(vw));
    }

    private void bindPlayStyleButton() {
        rootView.findViewById(R.id.rate_style).setOnClickListener(vw -> showPlayStyleDialog(vw));
    }

    private void bindMetadataOrderButton() {
        rootView.findViewById(R.id.rate_metadata).setOnClickListener(vw -> showMetadataOrderDialog(vw));
    }

    private void bindNotificationKindButton() {
        rootView.findViewById(R.id.rate_quality).setOnClickListener(vw -> showNotificationKindDialog(vw));
    }

    /**
     * The alarm label and interval names are passed along so the dialog callbacks can rewrite the
     * label without looking it up again.
     */
    private void bindAlarmButton(TextView alarmText, CharSequence[] intervals) {
        rootView.findViewById(R.id.rate_sleep_mode).setOnClickListener(vw -> showAlarmDialog(alarmText, intervals, vw));
    }

    private void bindSuggestButton() {
        rootView.findViewById(R.id.rate_recommend).setOnClickListener(vw -> sendSuggestionEmail(vw));
    }

    private void bindHighRateButton() {
        rootView.findViewById(R.id.rate_high).setOnClickListener(vw -> showHighRateDialog(vw));
    }

    /**
     * The clicked view's tag holds the dialog's current boolean states in item order: index 0 is
     * bluetooth and index 1 is headset. view is the options row and only supplies the context.
     */
    private void applyCheckboxOptions(View view, ListDialog dialog, View clicked) {
        boolean[] values = (boolean[]) clicked.getTag();
        AppSettings.setStopByBluetooth(view.getContext(), values[0]);
        AppSettings.setStopByHeadset(view.getContext(), values[1]);
        dialog.dismiss();
    }

    /**
     * In the radio lists a plain click only closes the dialog; the choice itself is saved by the
     * matching checked callback.
     */
    private void dismissHighRateDialog(ListDialog dialog, View view) {
        dialog.dismiss();
    }

    private void onHighRateSelected(ListDialog dialog, CompoundButton button, boolean checked) {
        // The radio button's tag is its list index. It is written only when it differs from the
        // stored rate, and the dialog closes either way.
        int index = (int) button.getTag();
        PlayerUi.logInfo("HighRateListener.which = ", String.valueOf(index));
        if (AppSettings.getScaleRate(button.getContext()) != index) {
            AppSettings.setScaleRate(button.getContext(), index);
        }
        dialog.dismiss();
    }

    private void dismissMetadataOrderDialog(ListDialog dialog, View view) {
        dialog.dismiss();
    }

    private void onMetadataOrderSelected(ListDialog dialog, CompoundButton button, boolean checked) {
        int index = (int) button.getTag();
        if (AppSettings.getMetadataOrder(button.getContext()) != index) {
            AppSettings.setMetadataOrder(button.getContext(), index);
            // The track state is cleared only when the order actually changes.
            RadioNetService.clearTrackState();
        }
        dialog.dismiss();
    }

    private void dismissNotificationKindDialog(ListDialog dialog, View view) {
        dialog.dismiss();
    }

    private void onNotificationKindSelected(ListDialog dialog, CompoundButton button, boolean checked) {
        int index = (int) button.getTag();
        // The stored kind is compared through IndexMapper.fromIndex, but the raw list index is
        // what gets passed to setNotificationKind.
        if (AppSettings.getNotificationKind(button.getContext()) != IndexMapper.fromIndex(index)) {
            AppSettings.setNotificationKind(button.getContext(), index);
            RadioNetService.refreshNotification(getContext());
        }
        dialog.dismiss();
    }

    /**
     * Turns the alarm off completely: the pending alarm is cancelled, the value becomes -1 and the
     * time 0, the label reads off, and the service is notified. Unchecking alarmCheckBox fires
     * onSwitchChangeListener, which stores alarm-on-start as false.
     */
    private void clearAlarm(TextView alarmText, ListDialog dialog, View view) {
        new AlarmReceiver().cancelAlarm(getActivity());
        AppSettings.setAlarmValue(view.getContext(), -1);
        AppSettings.setAlarmTime(view.getContext(), 0L);
        alarmText.setText(getResources().getString(R.string.labelAlarmOff));
        RadioNetService.notifyTimerFired();
        alarmCheckBox.setChecked(false);
        alarmCheckBox.setEnabled(false);
        dialog.dismiss();
    }

    private void setAlarm(TextView alarmText, CharSequence[] intervals, ListDialog dialog, CompoundButton button, boolean checked) {
        int index = (int) button.getTag();
        AlarmReceiver receiver = new AlarmReceiver();
        // Any pending alarm is cancelled first, so a new choice replaces the old one instead of
        // adding to it.
        receiver.cancelAlarm(getActivity());
        AppSettings.setAlarmValue(button.getContext(), index);
        alarmText.setText(intervals[index]);
        long interval = PlayerUi.getAlarmInterval(index);
        receiver.scheduleAlarm(getActivity(), interval);
        // The stored trigger time is the current time plus the interval; with a 1,800,000 ms
        // interval at time T, T + 1,800,000 is saved. The checkbox is enabled but left unchecked.
        AppSettings.setAlarmTime(button.getContext(), System.currentTimeMillis() + interval);
        alarmCheckBox.setEnabled(true);
        dialog.dismiss();
    }

    /**
     * The OK button of the purchase-thanks dialog restarts the activity so the premium state is
     * shown.
     */
    private static void recreateActivity(Activity activity, DialogInterface dialog, int which) {
        activity.recreate();
    }

    /**
     * Callback for the owned-subscription query; it passes what was found to BillingManager.
     */
    private static void handlePurchases(Activity activity, BillingResult billingResult, List list) {
        BillingManager.handlePurchases(list, activity);
    }

    private static void handlePurchaseResult(final Activity activity, BillingResult billingResult, List purchases) {
        // Play Billing response code 0 with a non-null list is a completed purchase. Premium is
        // set at once, and the thank-you dialog's OK restarts the activity.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            BillingManager.handlePurchases(purchases, activity);
            AppSettings.setPremium(activity, true);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(android.R.string.dialog_alert_title);
            builder.setMessage(activity.getResources().getString(R.string.proceedThanks2));
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> recreateActivity(activity, dialog, which));
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return;
        }
        // Code 7 means the item is already owned, and code 1 means the user cancelled. Any other
        // code shows the billing debug message.
        if (billingResult.getResponseCode() == 7) {
            // the item is already owned: query existing subscriptions instead
            BillingManager.getActiveBillingClient().queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), (result, list) -> handlePurchases(activity, result, list));
        } else if (billingResult.getResponseCode() == 1) {
            ToastUtils.showMessage(activity, "Purchase was canceled");
        } else {
            ToastUtils.showMessage(activity, "Error: " + billingResult.getDebugMessage());
        }
    }

    @Override 
    public void onPurchaseSelected(ProductDetails productDetails) {
        final Activity activity = getActivity();
        if (activity != null) {
            BillingManager.purchaseSubscription(activity, productDetails.getProductId(), (result, purchases) -> handlePurchaseResult(activity, result, purchases));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.childfragment_settings, container, false);
        bindViews();
        return rootView;
    }

    /**
     * For each premium-only feature that the remote params don't free for a non-premium user, the
     * stored value is reset: opacity to 0, the media button style to 0, and the track image off
     * with the cover cleared. The track image is also turned off for premium users whenever
     * tracking is disabled.
     */
    private void resetPremiumLocks() {
        if (!AppHelper.isPremiumOrFriend(getContext()) && !AppHelper.getParams(getActivity()).IsFreeWidgetOpacity) {
            ((SeekBar) rootView.findViewById(R.id.seekBarOpacity)).setProgress(0);
            AppSettings.setWidgetColorOpacity(rootView.getContext(), 0);
            opacityLabel.setText(getResources().getString(R.string.labelOpacity, "0"));
            PlaybackController.sendAction(getActivity(), "RadionetActionChangeColor", "", 0);
        }
        if (!AppHelper.isPremiumOrFriend(getContext()) && !AppHelper.getParams(getActivity()).IsFreeMediaButtonsChange) {
            AppSettings.setMediaButtonsStyle(rootView.getContext(), 0);
            PlaybackController.sendAction(getActivity(), "RadionetActionChangeColor", "", 0);
        }
        if (!(AppHelper.isPremiumOrFriend(getContext()) || AppHelper.getParams(getActivity()).IsFreeSongCover) || !AppSettings.isTrack(rootView.getContext())) {
            AppSettings.setTrackImage(rootView.getContext(), false);
            AppHelper.clearCover();
        }
    }

    /**
     * Public, and it does nothing but log when the view is gone. The layout first gets
     * PremiumClickListener. Premium users keep it and see a full-width, 70dp-tall logo instead of
     * the layout's children, with friends getting text drawn on the image. Everyone else has the
     * listener replaced by onActionClickListener, which leads to the purchase list.
     */
    public void premiumProceed() {
        PlayerUi.logInfo("Admob.PremiumProceed", "start");
        View root = this.rootView;
        if (root != null) {
            LinearLayout premiumLayout = (LinearLayout) root.findViewById(2131296336);
            premiumLayout.setOnClickListener(new PremiumClickListener());
            premiumLayout.setBackgroundResource(ThemeHelper.getButtonBackgroundId(getActivity(), 3));
            premiumLayout.setVisibility(View.VISIBLE);
            if (AppSettings.isPremium(this.rootView.getContext())) {
                // premium users see a logo instead of the purchase option
                premiumLayout.removeAllViews();
                premiumLayout.setOrientation(LinearLayout.HORIZONTAL);
                ImageView logo = new ImageView(this.rootView.getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, PlayerUi.dpToPx(this.rootView.getContext(), 70));
                params.gravity = 16;
                premiumLayout.addView(logo, params);
                if (AppHelper.getParams(getActivity()).IsFriend) {
                    logo.setImageBitmap(drawTextOnResource(this.rootView.getContext(), 2131231325, "Friend"));
                } else {
                    logo.setImageResource(2131231325);
                }
                PlayerUi.logInfo("Admob.PremiumProceed", "Premium logo shown");
            } else {
                // This replaces the PremiumClickListener set above, so for non-premium users the
                // click goes through onActionClick's premium_block branch.
                premiumLayout.setOnClickListener(onActionClickListener);
                PlayerUi.logInfo("Admob.PremiumProceed", "Premium option shown");
            }
        }
        PlayerUi.logInfo("Admob.PremiumProceed", "finish");
    }

    /**
     * Returns null for null or empty text, and whenever any step throws. A caller passing the
     * result to setImageBitmap then shows no image.
     */
    public Bitmap drawTextOnResource(Context context, int resId, String text) {
        try {
            if (text != null && text.length() > 0) {
                Resources resources = context.getResources();
                float density = resources.getDisplayMetrics().density;
                Bitmap source = BitmapFactory.decodeResource(resources, resId);
                Bitmap.Config config = source.getConfig();
                // Decoded bitmaps are immutable and a Canvas needs a mutable one, so a copy is
                // drawn on. ARGB_8888 is used when the source reports no config.
                Bitmap result = source.copy(config == null ? Bitmap.Config.ARGB_8888 : config, true);
                Canvas canvas = new Canvas(result);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.rgb(138, 86, 26));
                // Size and position scale with screen density; at density 2.0 the text is 120 px
                // tall with its baseline at y 760 and its left edge at x 0.
                paint.setTextSize((int) (60 * density));
                paint.setShadowLayer(1.0f, 0.0f, 1.0f, Color.DKGRAY);
                Rect bounds = new Rect();
                paint.getTextBounds(text, 0, text.length(), bounds);
                canvas.drawText(text, 0 * density, 380 * density, paint);
                return result;
            }
        } catch (Throwable ex) {
            // drawing failures fall through to null
        }
        return null;
    }

        /**
         * Field initializers run when the fragment is constructed, so this and the two listeners
         * below exist before bindViews uses them, even though they are declared last.
         */
        View.OnClickListener onOptionsClickListener = view -> showOptionsDialog(view);

        /**
         * One listener serves every switch and the alarm checkbox, dispatching on view id. It does
         * nothing once the fragment has no context.
         */
        CompoundButton.OnCheckedChangeListener onSwitchChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override // android.widget.CompoundButton.OnCheckedChangeListener
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                Context context = getContext();
                if (context != null) {
                    int id = switchView.getId();
                    if (id == R.id.alarmOnStart) {
                        AppSettings.setAlarmOnStart(context, switchView.isChecked());
                    } else if (id == R.id.keepScreenOn) {
                        AppSettings.setKeepScreenOn(context, switchView.isChecked());
                        if (getActivity() != null) {
                            if (switchView.isChecked()) {
                                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            } else {
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                        }
                    } else if (id != R.id.naviFavorites) {
                        if (id == R.id.restoreVolume) {
                            AppSettings.setRestoreVolume(context, switchView.isChecked());
                        } else if (id == R.id.playFullScreen) {
                            AppSettings.setPlayFullScreen(context, switchView.isChecked());
                        } else if (id == R.id.trackImage) {
                            // Turning the track image on while locked flips the switch back,
                            // stores false and shows the premium toast. The setChecked(false) call
                            // re-enters this listener and stores false again.
                            if (!AppHelper.isPremiumOrFriend(context) && !AppHelper.getParams(context).IsFreeSongCover) {
                                switchView.setChecked(false);
                                AppSettings.setTrackImage(context, false);
                                ToastUtils.showToastRes(context, R.string.rateStylePremium);
                            } else {
                                AppSettings.setTrackImage(context, switchView.isChecked());
                                AppHelper.clearCover();
                            }
                        } else if (id == R.id.trackMetadata) {
                            // Turning tracking on enables the image switch and restarts the
                            // refresh timer only when a player layout and a current station exist.
                            // Turning it off cancels the timers, blanks the shown track and forces
                            // the image switch and setting off.
                            AppSettings.setTrack(context, switchView.isChecked());
                            SwitchCompat imageSwitch = (SwitchCompat) rootView.findViewById(R.id.trackImage);
                            if (switchView.isChecked()) {
                                imageSwitch.setEnabled(true);
                                if (!(AppHelper.adLayout == null || AppHelper.currentStation == null)) {
                                    PlayerUi.startRefreshTimer(context);
                                }
                            } else {
                                imageSwitch.setEnabled(false);
                                PlayerUi.cancelTimers(context);
                                RadioNetService.updateTrack(context, "", false);
                                AppSettings.setTrackImage(context, false);
                                // Unchecking the image switch re-enters this listener through its
                                // trackImage branch.
                                imageSwitch.setChecked(false);
                            }
                        } else if (id == R.id.bluetoothAutoConnect) {
                            AppSettings.setBluetoothAutoConnect(context, switchView.isChecked());
                        } else if (id == R.id.downloadWIFI) {
                            // After storing the flag, playback is stopped with a long warning
                            // toast when the device is not on Wi-Fi or Ethernet and a station is
                            // current.
                            AppSettings.setWiFiOnly(context, switchView.isChecked());
                            if (!AppHelper.isWifiOrEthernet(context)) {
                                if (AppHelper.currentStation != null) {
                                    PlaybackController.stop(context);
                                    ToastUtils.showToastResDuration(context, R.string.rateWiFiWarning, Toast.LENGTH_LONG);
                                }
                            }
                        } else if (id == R.id.updateOnStart) {
                            AppSettings.setUpdateOnStart(context, switchView.isChecked());
                        } else if (id == R.id.runOnBoot) {
                            AppSettings.setRunOnBoot(context, switchView.isChecked());
                        } else if (id == R.id.playOnStart) {
                            AppSettings.setPlayOnStart(context, switchView.isChecked());
                        }
                    } else {
                        // naviFavorites is handled in this else because the branch above covers
                        // every id other than naviFavorites.
                        AppSettings.setNaviFavorites(context, switchView.isChecked());
                    }
                }
            }
        };

        /**
         * Shared by the action views and by the non-premium premium block; it forwards every click
         * to onActionClick.
         */
        View.OnClickListener onActionClickListener = view -> onActionClick(view);

}
