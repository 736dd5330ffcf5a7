/*
 * Returns a new, incomplete CompletableFuture on each call; UrlResolver completes one per Firebase
 * lookup.
 */
package app.config;

import java.util.concurrent.CompletableFuture;

public abstract class FutureFactory {

    public static CompletableFuture newFuture() {
        return new CompletableFuture();
    }

}
