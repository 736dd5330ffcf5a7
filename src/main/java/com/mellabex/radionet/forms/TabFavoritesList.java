/*
 * Shows either the user's favourite radio stations or the recorded audio files in one scrolling
 * tab. onCreateView inflates the layout and clears DragStationList, and onStart then calls Init,
 * which wires the source spinner, the toolbar buttons and the scroll view before calling
 * RefreshList. RefreshList rebuilds the content, either as cells in a GridLayout or as rows in a
 * draggable linear list. Logos are loaded lazily: after items are built, after scrolling stops or
 * after a logo reset, one shared runnable is reposted, and it sets logos only on items visible
 * inside the scroll view. A rewarded ad is loaded on request, and earning its reward hides the
 * no-ads icon and records the reward in settings.
 */
package com.mellabex.radionet.forms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.gridlayout.widget.GridLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.appbar.AppBarLayout;
import com.mellabex.radionet.R;
import com.mellabex.radionet.adapters.FListSourceArrayAdapter;
import com.mellabex.radionet.classes.AnimateUtils;
import app.config.AppHelper;
import com.mellabex.radionet.classes.RadioStation;
import app.config.AppSettings;
import com.mellabex.radionet.classes.StationsList;
import com.mellabex.radionet.classes.UIColors;
import com.mellabex.radionet.classes.UIUtils;
import com.mellabex.radionet.controls.DragLinearLayout;
import com.mellabex.radionet.controls.NestedScrollViewEx;
import com.mellabex.radionet.enums.FavoriteTab;
import com.mellabex.radionet.service.RadioNetService;

import java.io.File;
import java.util.ArrayList;

public class TabFavoritesList extends TabBaseList {
    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * first loads the class, and every logo pass is posted through it.
     */
    private static final Handler HandlerSetLogosOnDisplay = new Handler();
    /**
     * Static and replaced by each onCreateView; RefreshList and the item builders take their
     * context from it, so they need a view to have been created first.
     */
    private static LayoutInflater ThisInflater;
    /**
     * Static, so the chosen source outlives view recreation: true lists recorded files and false
     * lists favourite stations; Init uses it to restore the spinner.
     */
    private static boolean IsRecordsShown = false;
    /**
     * When two rows swap places during a drag, their backgrounds are swapped back, so the
     * alternating row colours stay tied to positions instead of moving with the rows.
     */
    private static final DragLinearLayout.ViewSwapListener DragViewSwapListener = (firstView, firstPosition, secondView, secondPosition) -> {
        Drawable firstBgr = firstView.getBackground();
        Drawable secondBgr = secondView.getBackground();
        firstView.setBackground(secondBgr);
        secondView.setBackground(firstBgr);
    };
    private NestedScrollViewEx SVFavoritesList;
    private GridLayout GLStationList;
    private DragLinearLayout DragStationList;
    private AppBarLayout BarLayout;
    private View FragmentView;
    private ImageView imageNoAds;
    private RewardedAd rewardedAd;
    /**
     * Replaced on each RefreshList so that it points at the current grid; the same instance is the
     * key for removing a pending post.
     */
    private RunnableSetLogosOnDisplay RunnableSetLogos;

    /**
     * Removing the pending post of this runnable instance first turns a burst of triggers (many
     * items finishing, then a scroll stop) into one logo pass.
     */
    private static void SetLogosOnDisplay(RunnableSetLogosOnDisplay Runnable) {
        HandlerSetLogosOnDisplay.removeCallbacks(Runnable);
        HandlerSetLogosOnDisplay.post(Runnable);
    }

    /**
     * Loads asynchronously. On success the ad is kept and the no-ads icon becomes visible, so the
     * icon only appears once there is an ad to show. On failure rewardedAd is null, and
     * NoAdsClickListener then only logs.
     */
    private void loadRewardedAd(Activity activity, String adUnitId) {
        AdRequest adRequest = new AdRequest.Builder().build();
        UIUtils.Write2Log("loadBanner", "RewardedAd is loading");
        RewardedAd.load(activity, adUnitId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                rewardedAd = ad;
                UIUtils.Write2Log("loadBanner", "Ad successfully loaded.");
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        UIUtils.Write2Log("loadBanner", "Ad was shown.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        UIUtils.Write2Log("loadBanner", "Ad failed to show.");
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Runs on each dismissal, apart from the reward callback in
                        // NoAdsClickListener; the service is notified two seconds later through a
                        // new Handler.
                        new Handler().postDelayed(RadioNetService::notifyEarnedReward, 2000);
                        UIUtils.Write2Log("loadBanner", "Ad was dismissed(if reward).");
                    }
                });
                imageNoAds.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                UIUtils.Write2Log("loadBanner", "Ad failed to load: " + adError.getMessage());
                rewardedAd = null;
            }
        });
    }

    /**
     * Returns early when this view is already set up, unless AppHelper.favoritesTabNeedsSetup was
     * raised, as after a record is deleted. onCreateView sets DragStationList to null, so a new
     * view always gets a full setup. The flag is cleared before the work starts.
     */
    public void Init() {
        if ((DragStationList != null) && !AppHelper.favoritesTabNeedsSetup) return;
        AppHelper.favoritesTabNeedsSetup = false;
        BarLayout = FragmentView.findViewById(R.id.app_bar_flayout);
        BarLayout.setBackgroundColor(UIColors.getColorByStyleWithOpacity(getActivity(), 3, 10));

        FListSourceArrayAdapter SourceAdapter = new FListSourceArrayAdapter(getActivity());
        Spinner SpinnerToolbarFSource = FragmentView.findViewById(R.id.SpinnerToolbar_FSourceList);
        SpinnerToolbarFSource.setAdapter(SourceAdapter);
        // Index 1 is records and 0 is favourites, matching the checks in the listener below.
        SpinnerToolbarFSource.setSelection(IsRecordsShown ? 1 : 0);
        SpinnerToolbarFSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing records without write permission requests it with code 50 and returns.
                // SelectedSourceIndex is then left unchanged, the list is not rebuilt and the
                // spinner goes back to favourites, so records can be picked again.
                if ((position == 1) && (ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    IsRecordsShown = false;
                    parent.setSelection(0);
                    if (getActivity() != null) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 50);
                    }
                    return;
                }
                // The list is rebuilt only when the chosen source differs from the one shown; a
                // callback for the source already shown, such as the one following setSelection
                // above, only updates SelectedSourceIndex.
                if (((position == 0) && IsRecordsShown) || ((position == 1) && !IsRecordsShown)) {
                    IsRecordsShown = position > 0;
                    RefreshList();
                }
                SourceAdapter.SelectedSourceIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SVFavoritesList = FragmentView.findViewById(R.id.SVFavoritesList);
        // The cast needs the scroll view's parent to be a CoordinatorLayout; ScrollingViewBehavior
        // places the list below the app bar and ties its scrolling to the bar.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) SVFavoritesList.getLayoutParams();
        layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        SVFavoritesList.requestLayout();
        SVFavoritesList.setBackgroundColor(UIColors.getColorByStyle(ThisInflater.getContext(), 2));

        DragStationList = FragmentView.findViewById(R.id.LLFavoritesList);
        // The drag list gets its scroll container and the background-swap listener before any rows
        // are added to it.
        DragStationList.setContainerScrollView(SVFavoritesList);
        DragStationList.setOnViewSwapListener(DragViewSwapListener);

        FragmentView.findViewById(R.id.IVToolbarFListType).setOnClickListener(v -> {
            // Flips the stored grid/list choice and rebuilds at once, so the new layout shows
            // immediately.
            AppSettings.setFListAsGrid(v.getContext(), !AppSettings.isFListAsGrid(v.getContext()));
            RefreshList();
        });

        FragmentView.findViewById(R.id.IVToolbarFListRandom).setOnClickListener(StartRandomPlayClickListener);
        BarLayout.addOnOffsetChangedListener(this);
        RefreshList();
    }

    @Override
    public boolean OnBackPressed() {
        // While the app bar is expanded, back collapses it with animation and consumes the event;
        // otherwise false lets the caller handle back.
        if (m_isExpanded) {
            BarLayout.setExpanded(false, true);
            return true;
        } else
            return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void RefreshList() {
        final Context context = ThisInflater.getContext();

        // The shared UIUtils.CellSize is recomputed on each rebuild, so a rotation, which also
        // ends in RefreshList, picks up new sizes.
        UIUtils.CellSize = UIUtils.getDPI(context, UIUtils.getGridCellSize(context));
        GLStationList = FragmentView.findViewById(R.id.GLFList);
        // The grid is emptied each time, but a column count and default margins are set only in
        // grid mode.
        GLStationList.removeAllViews();

        if (AppSettings.isFListAsGrid(context)) {
            GLStationList.setColumnCount(AppHelper.getColumnCount(getActivity()));
            GLStationList.setUseDefaultMargins(true);
        }
        GLStationList.setScrollbarFadingEnabled(true);
        GLStationList.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        GLStationList.setRowOrderPreserved(false);
        GLStationList.setColumnOrderPreserved(false);
        // The grid stays hidden unless grid mode has favourites; that visibility is what tells the
        // runnable to read grid cells instead of drag list rows.
        RunnableSetLogos = new RunnableSetLogosOnDisplay(GLStationList);
        GLStationList.setVisibility(View.GONE);

        UIColors.setListTypeImageResource(context, FragmentView.findViewById(R.id.IVToolbarFListType), true);
        UIColors.setDiceImageResource(context, FragmentView.findViewById(R.id.IVToolbarFListRandom));
        UIColors.setImageResource(context, FragmentView.findViewById(R.id.IVToolbarNoAd), R.drawable.ic_noads);

        // Очистка родителей у View которые перемещали
        for (int i = DragStationList.getChildCount() - 1; i >= 0; i--) {
            // Walking backwards keeps indices valid while removing. Only tagged children, the rows
            // built by an earlier refresh, are removed; untagged fixed content stays, and the
            // checks below treat a count of 2 as an empty list.
            if (DragStationList.getChildAt(i).getTag() != null) {
                ((ViewGroup) DragStationList.getChildAt(i).getParent()).removeView(DragStationList.getChildAt(i));
            }
        }

        // The touch and scroll-stop listeners that drive logo loading are attached only when there
        // are favourites or leftover rows.
        boolean HasFavorites = (StationsList.DB_getFavoritesCount(context) > 0) || (DragStationList.getChildCount() > 2);
        if (HasFavorites) {
            SVFavoritesList.setOnTouchListener(UPTouchListenerEx);
            SVFavoritesList.setOnScrollStoppedListener(ScrollStoppedListenerEx);
        }

        // Records are always listed as rows in DragStationList, so the grid/list toggle is
        // disabled while they are shown.
        FragmentView.findViewById(R.id.IVToolbarFListType).setEnabled(!IsRecordsShown);
        TextView textViewFavoritesEmpty = DragStationList.findViewById(R.id.TVFavoritesEmpty);
        textViewFavoritesEmpty.setText(IsRecordsShown ? R.string.NoRecords : R.string.NoFavorite);

        if (IsRecordsShown) {
            File dir = new File(AppHelper.getMusicDirectory());
            if (dir.listFiles() != null) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        LinearLayout LLItem = (LinearLayout) ThisInflater.inflate(R.layout.radio_recorditem, DragStationList, false);
                        // The parity is taken before the row is added: with the two fixed
                        // children, the first record is added at count 2 and gets style 2, and the
                        // second at count 3 gets style 1.
                        if (DragStationList.getChildCount() % 2 == 0) {
                            LLItem.setBackgroundResource(UIColors.getSelectorColorByStyle(context, 2));
                        } else {
                            LLItem.setBackgroundResource(UIColors.getSelectorColorByStyle(context, 1));
                        }
                        ((TextView) LLItem.findViewById(R.id.TVRecordItemName)).setText(files[i].getName());
                        // Integer division truncates: 3,500,000 bytes gives 3417, which is at
                        // least 1024, so 3417 / 1024 shows "3 Mb"; 500,000 bytes gives 488 and
                        // shows "488 Kb".
                        long length = files[i].length() / 1024;
                        String fullSubStr = length >= 1024 ? length / 1024 + " Mb" : length + " Kb";
                        ((TextView) LLItem.findViewById(R.id.TVRecordItemDuration)).setText(fullSubStr);
                        UIColors.setListSDImageResource(context, LLItem.findViewById(R.id.IVRecordLogo));

                        // The empty-string tag lets the cleanup loop remove this row on the next
                        // refresh, while the logo runnable skips it because it is not a
                        // RadioStation.
                        LLItem.setTag("");
                        DragStationList.addView(LLItem);

                        // The index is copied so each row's dialog acts on the file that row was
                        // built for, taken from the captured files array.
                        final int SelectedIndex = i;
                        LLItem.setOnClickListener(v -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setItems(context.getResources().getStringArray(R.array.file_list_options), (dialog, which) -> {
                                if (which == 0) {
                                    Intent target = new Intent(Intent.ACTION_VIEW);
                                    File file = files[SelectedIndex];
                                    Uri apkURI;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        apkURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                                    } else {
                                        apkURI = Uri.fromFile(file);
                                    }
                                    // The MIME type is fixed for every file, and the read-grant
                                    // flag lets the app picked in the chooser open the content
                                    // URI.
                                    target.setDataAndType(apkURI, "audio/mp3");
                                    target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                    Intent intent = Intent.createChooser(target, getString(R.string.record_playerselection));
                                    startActivity(intent);
                                } else if (which == 1) {
                                    // The toast appears only if deletion succeeded. In either case
                                    // the setup flag is raised so Init gets past its early return,
                                    // rebuilds the tab and lists the remaining files.
                                    if (files[SelectedIndex].delete()) {
                                        Toast.makeText(context, getString(R.string.record_deleted), Toast.LENGTH_SHORT).show();
                                    }
                                    AppHelper.favoritesTabNeedsSetup = true;
                                    Init();
                                }
                            });
                            builder.show();
                        });
                    }
                }
            }
            // Exactly two children means no record rows were added, so the empty-state text shows.
            if (DragStationList.getChildCount() == 2) {
                textViewFavoritesEmpty.setVisibility(View.VISIBLE);
            } else {
                textViewFavoritesEmpty.setVisibility(View.GONE);
            }
        } else {
            ArrayList<RadioStation> Stations = StationsList.DB_selectFavoritesRadios(context);
            if (Stations.size() == 0) {
                textViewFavoritesEmpty.setVisibility(View.VISIBLE);
            } else {
                textViewFavoritesEmpty.setVisibility(View.GONE);
            }
            // In grid mode cells go into GLStationList with FinishBuildListListener, so each
            // finished cell schedules a logo pass.
            if (AppSettings.isFListAsGrid(context)) {
                int Count = Stations.size();
                if (Count > 0) {
                    GLStationList.setVisibility(View.VISIBLE);
                    for (RadioStation Station : Stations) {
                        UIUtils.BuildRadioList(ThisInflater, Station, GLStationList, true, true, null, FinishBuildListListener);
                    }
                    // Fills the first row: with 4 columns and 1 favourite, Count becomes 3 and
                    // three empty cells built from null, with no listener, are added.
                    if (Count < AppHelper.getColumnCount(context)) {
                        Count = AppHelper.getColumnCount(context) - Count;
                        for (int Index = 0; Index < Count; Index++) {
                            UIUtils.BuildRadioList(ThisInflater, null, GLStationList, true, true, null, null);
                        }
                    }
                }
            } else {
                // In list mode the rows go after the fixed children of DragStationList, where they
                // can be dragged to reorder.
                for (RadioStation Station : Stations) {
                    UIUtils.BuildRadioList(ThisInflater, Station, DragStationList, true, false, null, FinishBuildListListener);
                }
            }

        }
    }

    @Override
    public void RefreshListOnFavoriteChange() {
        RefreshList();
    }

    /**
     * Resets each tagged row and cell to the placeholder logo and clears the image view's tag,
     * then schedules one pass that reloads logos for visible items only. The row loop stops at
     * index 1, so child 0 is not reset, and the grid is reset only when the drag list has
     * children.
     */
    @Override
    protected void RefreshLogos() {
        if (DragStationList.getChildCount() > 0) {
            View View;
            for (int Index = DragStationList.getChildCount() - 1; Index > 0; Index--) {
                View = DragStationList.getChildAt(Index);
                if (View.getTag() == null) continue;

                ImageView IVLogo = View.findViewById(R.id.IVListItemLogo);
                if (IVLogo != null) {
                    IVLogo.setImageResource(R.drawable.ic_logo);
                    IVLogo.setTag(null);
                }
            }
            for (int Index = GLStationList.getChildCount() - 1; Index >= 0; Index--) {
                View = GLStationList.getChildAt(Index);
                if (View.getTag() == null) continue;
                if (View.getTag() != null) {
                    ImageView IVLogo = View.findViewById(R.id.IVCellItemLogo);
                    if (IVLogo != null) {
                        IVLogo.setImageResource(R.drawable.ic_logo);
                        IVLogo.setTag(null);
                    }
                }
            }
            SetLogosOnDisplay(RunnableSetLogos);
        }
    }

    @Override
    public void SetFavorite(int IDRadio, boolean Favorite) {
        if (Favorite) {
            DragStationList.findViewById(R.id.TVFavoritesEmpty).setVisibility(View.GONE);
            if (AppSettings.isFListAsGrid(getContext())) {
                if (AppHelper.getColumnCount(getContext()) < StationsList.DB_getFavoritesCount(this.getContext())) {
                    UIUtils.BuildRadioList(ThisInflater, StationsList.DB_getRadioStationByID(GLStationList.getContext(), IDRadio), GLStationList, true, true, null, FinishBuildListListener);
                } else {
                    RefreshList();
                }
            } else {
                UIUtils.BuildRadioList(ThisInflater, StationsList.DB_getRadioStationByID(DragStationList.getContext(), IDRadio), DragStationList, true, false, null, FinishBuildListListener);
            }
        } else {
            if (AppSettings.isFListAsGrid(getContext())) {
                for (int Index = 0; Index < GLStationList.getChildCount(); Index++) {
                    View View = GLStationList.getChildAt(Index);
                    if ((View.getTag() == null) || !(View.getTag() instanceof RadioStation)) continue;
                    RadioStation Station = (RadioStation) View.getTag();
                    if ((Station != null) && (Station.ID == IDRadio)) {
                        if (AppHelper.getColumnCount(getContext()) <= StationsList.DB_getFavoritesCount(this.getContext())) {
                            GLStationList.removeView(View);
                        } else {
                            RefreshList();
                        }
                        break;
                    }
                }
            } else {
                if (AnimateUtils.AnimateFavoriteInLine(IDRadio, false, FavoriteTab.FavoritesTabGrid, GLStationList)) {
                    RefreshList();
                }
            }
            AnimateUtils.AnimateFavoriteInLine(IDRadio, false, FavoriteTab.FavoritesTabList, DragStationList);
        }
    }

    /**
     * Passed to each UIUtils.BuildRadioList call. Whenever it fires it schedules one logo pass,
     * and while the ad layout is visible it marks the RadioStation held in that layout's tag as
     * active in the drag list.
     */
    final private View.OnClickListener FinishBuildListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SetLogosOnDisplay(RunnableSetLogos);
            if (AppHelper.adLayout.getVisibility() == View.VISIBLE) {
                RadioStation Station = (RadioStation) AppHelper.adLayout.getTag();
                UIUtils.SetActive(DragStationList, Station, "");
            }
        }
    };

    /**
     * Loads logos for the items left visible once scrolling stops.
     */
    final private NestedScrollViewEx.ScrollStoppedListener ScrollStoppedListenerEx = new NestedScrollViewEx.ScrollStoppedListener() {
        @Override
        public void onScrollStopped() {
            SetLogosOnDisplay(RunnableSetLogos);
        }
    };

    /**
     * Returning false leaves every event to the scroll view. performClick is called on each event,
     * which the lint suppression covers, and on ACTION_UP startScrollCheck is called on the scroll
     * view.
     */
    @SuppressLint("ClickableViewAccessibility")
    final private View.OnTouchListener UPTouchListenerEx = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.performClick();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                SVFavoritesList.startScrollCheck();
            }
            return false;
        }
    };

    /**
     * The dice button only rotates its own image here.
     */
    final private View.OnClickListener StartRandomPlayClickListener = view -> AnimateUtils.RotateImageDice(view);

    /**
     * Acts only if an ad has loaded and the fragment has an activity. Earning the reward hides the
     * icon and calls AppSettings.setRewardedAdExpiredNow.
     */
    final private View.OnClickListener NoAdsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (rewardedAd != null) {
                if (getActivity() != null) {
                    rewardedAd.show(getActivity(), rewardItem -> {
                        UIUtils.Write2Log("loadBanner", "The user earned the reward.");
                        int rewardAmount = rewardItem.getAmount();
                        String rewardType = rewardItem.getType();
                        imageNoAds.setVisibility(View.GONE);
                        AppSettings.setRewardedAdExpiredNow(getActivity());
                    });
                }
            } else {
                UIUtils.Write2Log("loadBanner", "The rewarded ad wasn't ready yet.");
            }
        }
    };

    /**
     * Needs the fragment to be attached, since getString and getActivity need a host. The click
     * listener is set at once, but the icon is made visible only by a successful load.
     */
    public void ShowNoAdsImage() {
        loadRewardedAd(getActivity(), getString(R.string.admob_banner_rewarded));
        imageNoAds.setOnClickListener(NoAdsClickListener);
    }

    // Runnable: установка Logo
    private class RunnableSetLogosOnDisplay implements Runnable {
        /**
         * The grid captured when the runnable is built; its visibility decides whether run reads
         * grid cells or drag list rows.
         */
        private final GridLayout SList;

        private RunnableSetLogosOnDisplay(GridLayout SList) {
            this.SList = SList;
        }

        /**
         * A visible grid gets logos on its cells, passing the name view, and a hidden grid means
         * list rows get them unless records are shown, in which case nothing happens. Only
         * children inside the scroll view's visible area with a RadioStation tag are handled; the
         * list-item logo id is tried first, then the cell logo id.
         */
        @Override
        public void run() {
            if (SList.getVisibility() == View.VISIBLE) {
                View View;
                for (int Index = 0; Index < SList.getChildCount(); Index++) {
                    View = SList.getChildAt(Index);
                    if (UIUtils.IsViewVisibleInParent(View, SVFavoritesList) && (View.getTag() != null) && (View.getTag() instanceof RadioStation)) {
                        RadioStation Station = (RadioStation) View.getTag();
                        if (Station != null) {
                            ImageView IVLogo = View.findViewById(R.id.IVListItemLogo);
                            TextView TVStationName = View.findViewById(R.id.TVCellItemName);
                            if (IVLogo == null)
                                IVLogo = View.findViewById(R.id.IVCellItemLogo);
                            if (IVLogo != null)
                                Station.setLogo(IVLogo, false, TVStationName);
                        }
                    }
                }
            } else if (!IsRecordsShown) {
                for (int Index = 0; Index < DragStationList.getChildCount(); Index++) {
                    View View = DragStationList.getChildAt(Index);
                    if (UIUtils.IsViewVisibleInParent(View, SVFavoritesList) && (View.getTag() != null) && (View.getTag() instanceof RadioStation)) {
                        RadioStation Station = (RadioStation) View.getTag();
                        if (Station != null) {
                            ImageView IVLogo = View.findViewById(R.id.IVListItemLogo);
                            if (IVLogo == null)
                                IVLogo = View.findViewById(R.id.IVCellItemLogo);
                            if (IVLogo != null)
                                Station.setLogo(IVLogo, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Column count and cell size depend on the configuration, so the content is rebuilt after a
     * change.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        RefreshList();
    }

    /**
     * The locale is applied before inflating so the layout's strings use it. The static inflater
     * is replaced, and DragStationList is set to null so the next Init does a full setup for this
     * new view.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        AppHelper.applyLocale(getActivity());
        ThisInflater = inflater;
        FragmentView = inflater.inflate(R.layout.tab_favorites, container, false);
        DragStationList = null;
        imageNoAds = FragmentView.findViewById(R.id.IVToolbarNoAd);
        return FragmentView;
    }

    /**
     * Init runs on every start; for a view that is already set up it returns at once unless the
     * setup flag has been raised.
     */
    @Override
    public void onStart() {
        super.onStart();
        Init();
    }
}
