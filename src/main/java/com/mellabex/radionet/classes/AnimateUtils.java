/*
 * Animates favorite-state changes on station rows and grid cells, and spins a dice view that then
 * starts a random station. AnimateFavoriteInLine finds the child view whose tag is the
 * RadioStation with the given ID and handles it by tab kind. In the favorites list, the row slides
 * out, is removed and the remaining rows are recoloured. In the general list, only the row's image
 * swaps through AnimateFavoriteInLine_ImageToFavorite. In the favorites grid, the cell is removed
 * at once. RotateImageDice keeps a static direction flag, so successive spins alternate clockwise
 * and counter-clockwise.
 */
package com.mellabex.radionet.classes;

import app.config.AppHelper;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.gridlayout.widget.GridLayout;

import com.mellabex.radionet.R;
import com.mellabex.radionet.enums.FavoriteTab;
import com.mellabex.radionet.enums.PlayAction;

public class AnimateUtils {
    /**
     * Returns true only in the grid case, when the matching cell is to be removed but the column
     * count exceeds the stored favorites count, so the cell is left in place; every other path
     * returns false. Adding a favorite in the favorites list or grid changes nothing here.
     */
    public static boolean AnimateFavoriteInLine(final int stationID, final boolean bAddToFavorites, FavoriteTab favoriteAuthor, View parent){
        boolean bResult = false;
        switch (favoriteAuthor){
            case FavoritesTabList:
                if (parent != null) {
                    final LinearLayout listParent = (LinearLayout) parent;
                    // The loop does not stop at the first match, and removal happens later in
                    // animation callbacks, so the child count does not change while this loop
                    // runs.
                    for(int i = 0; i < listParent.getChildCount(); i++){
                        final View lineParent = listParent.getChildAt(i);
                        RadioStation station = (RadioStation)lineParent.getTag();
                        if (station != null && station.ID == stationID) {
                            ImageView imageView = (ImageView) lineParent.findViewById(R.id.IVListItemSelected);
                            if (imageView != null) {
                                if (!bAddToFavorites) {
                                    // Disabling the row first keeps it from taking clicks while it
                                    // animates out.
                                    lineParent.setEnabled(false);
                                    // Two chained steps: the bookmark image slides up by its own
                                    // height, then in its end callback the whole row slides right
                                    // by its width while fading to alpha 0.
                                    imageView.animate().translationY(-imageView.getHeight()).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            lineParent.animate().translationX(lineParent.getWidth()).alpha(0).setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    super.onAnimationEnd(animation);
                                                    // The view is removed only after the slide-out
                                                    // finishes, so it stays in the layout for the whole
                                                    // animation.
                                                    listParent.removeView(lineParent);
                                                    lineParent.destroyDrawingCache();
                                                    // Re-apply alternating row backgrounds to the remaining visible lines
                                                    boolean bChangeColor = false;
                                                    for (int x = 0; x < listParent.getChildCount(); x++) {
                                                        View child = listParent.getChildAt(x);
                                                        // The empty-list label and hidden children are
                                                        // skipped so they don't break the alternation; the
                                                        // first visible row gets style 2, the next style 1,
                                                        // then 2 again.
                                                        if (child.getId() != R.id.TVFavoritesEmpty) {
                                                            if (child.getVisibility() == View.VISIBLE) {
                                                                if (bChangeColor)
                                                                    child.setBackgroundResource(UIColors.getSelectorColorByStyle(child.getContext(), 1));
                                                                else
                                                                    child.setBackgroundResource(UIColors.getSelectorColorByStyle(child.getContext(), 2));
                                                                bChangeColor = !bChangeColor;
                                                            }
                                                        }
                                                    }
                                                    // The empty label is made visible only when the
                                                    // stored favorites count is 0; any other count
                                                    // leaves it as it was.
                                                    int iCountLast = StationsList.DB_getFavoritesCount(lineParent.getContext());
                                                    if (iCountLast == 0)
                                                        listParent.findViewById(R.id.TVFavoritesEmpty).setVisibility(View.VISIBLE);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            case GeneralTabList:
                if (parent != null) {
                    LinearLayout listParent = (LinearLayout) parent;
                    for(int i = 0; i < listParent.getChildCount(); i++){
                        View lineParent = listParent.getChildAt(i);
                        RadioStation station = (RadioStation)lineParent.getTag();
                        if (station != null && station.ID == stationID) {
                            ImageView imageView = (ImageView) lineParent.findViewById(R.id.IVListItemSelected);
                            if (imageView != null) {
                                // Here the row stays; only its image changes between bookmark and
                                // add icon.
                                AnimateFavoriteInLine_ImageToFavorite(imageView, bAddToFavorites);
                            }
                        }
                    }
                }
                break;
            case FavoritesTabGrid:
                // This case expects parent to be a non-null GridLayout.
                GridLayout grid = (GridLayout) parent;
                if (!bAddToFavorites) {
                    for(int i = 0; i < grid.getChildCount(); i++){
                        View child = grid.getChildAt(i);
                        if (child.getTag() != null) {
                            if (child.getTag() instanceof RadioStation) {
                                RadioStation station = (RadioStation)child.getTag();
                                if (station != null && station.ID == stationID) {
                                    // Example: with 3 columns and 5 stored favorites, 3 <= 5
                                    // removes the cell; with 3 columns and 2 favorites the cell
                                    // stays and the method returns true.
                                    if (AppHelper.getColumnCount(grid.getContext()) <= StationsList.DB_getFavoritesCount(grid.getContext())) {
                                        grid.removeView(child);
                                    } else
                                        bResult = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
        }
        return bResult;
    }
    /**
     * Adding places the image at the FavorY dimension, gives it the bookmark drawable aligned to
     * its start, and animates translationY back to 0, its layout position. Removing slides it up
     * by its height, and only when that ends makes it the centred add icon with Y reset to 0.
     */
    static void AnimateFavoriteInLine_ImageToFavorite(final ImageView imageView, final boolean bAdd){
        if (imageView != null) {
            if (bAdd) {
                imageView.setY(imageView.getContext().getResources().getDimension(R.dimen.FavorY));
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                imageView.setImageResource(UIColors.getBookmarkByStyle(imageView.getContext()));
                imageView.animate().translationY(0);
            } else {
                imageView.animate().translationY(-imageView.getHeight()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // A view's animate() returns the same animator each time, so the listener
                        // is cleared here; otherwise it would run again at the end of later
                        // animations on this image.
                        imageView.animate().setListener(null);
                        imageView.setImageResource(android.R.drawable.ic_menu_add);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imageView.setY(0);
                    }
                });
            }
        }
    }
    /**
     * Static, so one alternation is shared by every dice view and toggles on each call.
     */
    private static boolean isLeft;
    public static void RotateImageDice(final View imageDice){
        // The first call spins 0 to 360 degrees about the view's centre, the next spins 360 back
        // to 0, and so on, each as one linear 700 ms turn.
        RotateAnimation animation = new RotateAnimation(0.0f, (float) 360,  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        if (isLeft) {
            animation = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        isLeft = !isLeft;
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(0);
        animation.setDuration(700);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The random station starts playing only when the spin ends, not when it begins.
                UIUtils.PlayAction(imageDice.getContext(), PlayAction.PlayNew, StationsList.DB_getRadioStation_Random(imageDice.getContext()));
            }
        });
        imageDice.startAnimation(animation);
    }
}
