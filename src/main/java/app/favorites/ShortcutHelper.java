/*
 * Creates a ShortcutInfo.Builder for the given context, using the action string as the shortcut
 * id.
 */
package app.favorites;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutHelper {

    public static ShortcutInfo.Builder createBuilder(Context context, String action) {
        return new ShortcutInfo.Builder(context, action);
    }
}
