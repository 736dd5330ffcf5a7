/*
 * Abstract holder class whose static init method has an empty body.
 */
package app.favorites;

public abstract class AppDefaults {

    public static void init() {
    }
}
