/*
 * Second stage of removing a favorites list row: when the icon's slide-up ends, the row slides
 * right by its own width while fading out. TabRelayoutListener then reads view and layout from
 * this object to finish the removal.
 */
package app.config;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.LinearLayout;

class TabSlideListener extends AnimatorListenerAdapter {
    final View view;
    final LinearLayout layout;

    TabSlideListener(View view, LinearLayout layout) {
        this.view = view;
        this.layout = layout;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);

        view.animate().translationX(view.getWidth()).alpha(0f).setListener(new TabRelayoutListener(this));
    }
}
