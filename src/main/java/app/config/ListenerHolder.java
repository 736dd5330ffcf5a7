/*
 * A single mutable slot for a callback that takes a service event and a default caption.
 */
package app.config;

import com.mellabex.radionet.service.RadioNetService;

public class ListenerHolder {

    public interface Listener {
        void onResult(RadioNetService.ServiceEvent result, String defaultCaption);
    }

    public Listener listener;

}
