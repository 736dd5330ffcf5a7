/*
 * Swallows taps on the premium block, since clicking it is meant to have no effect.
 */
package app.favorites;

import android.view.View;

/**
 * Stays on the premium block of a user who has premium: the block only shows the premium logo,
 * so a tap does nothing.
 */
public class PremiumClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
    }
}
