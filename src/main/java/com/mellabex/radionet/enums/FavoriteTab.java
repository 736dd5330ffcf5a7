/*
 * Three plain constants with no attached values, compared by identity.
 */
package com.mellabex.radionet.enums;

/**
 * The tab whose rows TabAnimator updates: the stations list, or the favourites as a grid or a list.
 */
public enum FavoriteTab {
    FavoritesTabList, GeneralTabList, FavoritesTabGrid
}
