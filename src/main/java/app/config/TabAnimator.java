/*
 * Animates station entries inside the tab views when a station is hidden or shown, and spins a
 * view before starting a random station. updateTabVisibility finds the child whose tag is a
 * Station with the given id. Depending on the tab kind, it then does one of three things: starts
 * the chained favorites-row removal (icon slide here, row slide in TabSlideListener, removal in
 * TabRelayoutListener), swaps the row icon through animateIcon, or drops a grid cell. The static
 * rotated flag is the only shared state.
 */
package app.config;

import com.mellabex.radionet.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.gridlayout.widget.GridLayout;

import com.mellabex.radionet.enums.FavoriteTab;
import com.mellabex.radionet.enums.PlayAction;

/**
 * Utility class for animating tab UI elements.
 * <p>
 * Responsibilities:
 * <ul>
 *     <li>Show or hide station icons in tab items</li>
 *     <li>Play transition animations for tab items</li>
 *     <li>Spin a view and then start a new station</li>
 * </ul>
 */
public abstract class TabAnimator {

    /**
     * Direction of the next spin: false turns 0 to 360 degrees, true turns 360 back to 0. It is
     * shared by every view passed to spinIcon.
     */
    private static boolean rotated;

    /**
     * Returns true only for the grid tab when the matching cell is kept, leaving that cell to the
     * caller; every other path returns false. Arrow cases mean exactly one branch runs.
     */
    public static boolean updateTabVisibility(int stationId, boolean visible, FavoriteTab tab, View tabItems) {
        switch (tab) {
            case FavoritesTabList -> {
                if (tabItems != null) {
                    LinearLayout linearLayout = (LinearLayout) tabItems;

                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                        View lineItem = linearLayout.getChildAt(i);
                        Station station = (Station) lineItem.getTag();
                        if (station != null && station.stationId == stationId) {
                            ImageView menuIcon = lineItem.findViewById(R.id.image_play);
                            if (menuIcon != null) {
                                // Only hiding is animated here; visible == true leaves the row
                                // alone. Disabling the row first stops it from responding to taps
                                // during the slide-out.
                                if (!visible) {
                                    lineItem.setEnabled(false);
                                    menuIcon.animate().translationY(-menuIcon.getHeight()).setListener(new TabSlideListener(lineItem, linearLayout));
                                }
                            }
                        }
                    }
                }
            }
            case GeneralTabList -> {
                if (tabItems != null) {
                    LinearLayout linearLayout = (LinearLayout) tabItems;

                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                        View lineItem = linearLayout.getChildAt(i);
                        Station station = (Station) lineItem.getTag();
                        if (station != null && station.stationId == stationId) {
                            ImageView menuIcon = lineItem.findViewById(R.id.image_play);
                            if (menuIcon != null) {
                                // The loop does not stop at a match, so every row tagged with this
                                // station id gets its icon changed.
                                animateIcon(menuIcon, visible);
                            }
                        }
                    }
                }
            }
            case FavoritesTabGrid -> {
                //noinspection ConstantConditions
                GridLayout gridLayout = (GridLayout) tabItems;

                // tabItems is cast without a null check and used only when hiding, so in that case
                // it must be a non-null GridLayout.
                if (!visible) {
                    for (int i = 0; i < gridLayout.getChildCount(); i++) {
                        View linearLayout = gridLayout.getChildAt(i);
                        if (linearLayout.getTag() != null) {
                            Object data = linearLayout.getTag();
                            if (data instanceof Station) {
                                Station station = (Station) data;
                                if (station != null && station.stationId == stationId) {
                                    // hide item or show empty item in grid
                                    int columnCount = AppHelper.getColumnCount(gridLayout.getContext());

                                    // The cell is removed only while the favorite count is at
                                    // least the column count. Example: with 3 columns and 5
                                    // favorites the cell is removed; with 3 columns and 2
                                    // favorites it is kept and true is returned.
                                    if (columnCount <= StationUtils.getFavoriteCount(gridLayout.getContext())) {
                                        gridLayout.removeView(linearLayout);
                                    } else {
                                        return true;
                                    }

                                    // Stops after one removal, since removeView shifts the indexes
                                    // of later children.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Showing places the icon icon_height below its layout spot with the theme icon, then animates
     * translation back to 0 so it slides up into place. Hiding slides it up by its own height,
     * then resets it to the add icon, centered, at Y 0.
     */
    static void animateIcon(ImageView menuIcon, boolean visible) {
        if (menuIcon != null) {
            if (visible) {
                menuIcon.setY(menuIcon.getContext().getResources().getDimension(R.dimen.icon_height));
                menuIcon.setScaleType(ImageView.ScaleType.FIT_START);
                menuIcon.setImageResource(ThemeHelper.getThemeIconId(menuIcon.getContext()));
                menuIcon.animate().translationY(0);
            } else {
                menuIcon.animate().translationY(-menuIcon.getHeight()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // The listener stays on the icon's reused ViewPropertyAnimator, so it is
                        // cleared first. Otherwise the next animate() on this icon, such as the
                        // show path, would rerun this reset when it ends.
                        menuIcon.animate().setListener(null);
                        menuIcon.setImageResource(android.R.drawable.ic_menu_add);
                        menuIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        menuIcon.setY(0);
                    }
                });
            }
        }
    }

    /**
     * Rotates mainView once about its center in 700 ms at constant speed; only when that rotation
     * ends does PlayerUi play a random station.
     */
    public static void spinIcon(View mainView) {
        RotateAnimation spin;

        if (!rotated) {
            spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            spin = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }

        // Flipped on every call, so successive spins alternate direction.
        rotated = !rotated;

        spin.setInterpolator(new LinearInterpolator());
        spin.setRepeatCount(0);
        spin.setDuration(700);

        spin.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // starting a randomly selected station
                PlayerUi.handlePlayerAction(mainView.getContext(), PlayAction.PlayNew, StationUtils.getRandomStation(mainView.getContext()));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mainView.startAnimation(spin);
    }
}
