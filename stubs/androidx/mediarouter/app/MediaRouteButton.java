/* Stand-in for androidx.mediarouter's MediaRouteButton (its AAR does not link with Debian's aapt): a plain view, no routes exist here. */
package androidx.mediarouter.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain view that draws nothing and does nothing on click. The library's button shows a cast
 * icon and opens a route chooser.
 */
public class MediaRouteButton extends View {
    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
