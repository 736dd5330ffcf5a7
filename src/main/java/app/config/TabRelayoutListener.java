/*
 * Final stage of removing a favorites list row. Once the row's slide-out ends, the row is removed
 * from the layout, the remaining visible rows get alternating backgrounds, and the empty
 * placeholder is shown when no favorites are left.
 */
package app.config;

import com.mellabex.radionet.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class TabRelayoutListener extends AnimatorListenerAdapter {
    final TabSlideListener owner;

    TabRelayoutListener(TabSlideListener owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);

        owner.layout.removeView(owner.view);
        owner.view.destroyDrawingCache();

        // Re-assign alternate row background colors after the removal of the item
        int count = 0;

        for (int i = 0; i < owner.layout.getChildCount(); i++) {
            View item = owner.layout.getChildAt(i);

            if (item.getId() != R.id.empty && item.getVisibility() == View.VISIBLE) {
                // count toggles between 0 and 1 for each visible station row, so the first row
                // gets background position 2, the next position 1, and so on alternately. The
                // placeholder and hidden rows are skipped and do not break the pattern.
                if (count != 0) {
                    item.setBackgroundResource(ThemeHelper.getButtonBackgroundId(item.getContext(), 1));
                } else {
                    item.setBackgroundResource(ThemeHelper.getButtonBackgroundId(item.getContext(), 2));
                }

                count ^= 1;
            }
        }

        // If no stations remain in this tab, show the placeholder
        if (StationUtils.getFavoriteCount(owner.view.getContext()) == 0) {
            View view = owner.layout.findViewById(R.id.empty);
            view.setVisibility(View.VISIBLE);
        }
    }
}
