/*
 * Holds a single FavoritesFragment.Callback in a final field, fixed at construction.
 */
package app.favorites;

public final class CallbackHolder {
    public final FavoritesFragment.Callback callback;
    public CallbackHolder(FavoritesFragment.Callback callback) {
        this.callback = callback;
    }
}
