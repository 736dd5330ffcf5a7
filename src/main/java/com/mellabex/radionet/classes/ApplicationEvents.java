/*
 * Holds one public listener for service events that carry a URL string; setSomeEventListener
 * replaces any earlier listener, and the field stays null until it is set.
 */
package com.mellabex.radionet.classes;

import com.mellabex.radionet.service.RadioNetService;

public class ApplicationEvents {
    //region SomeEventListener
    public interface SomeEventListener {
        void onSomeEvent(RadioNetService.ServiceEvent appEventEnum, String radioNetUrl);
    }
    public SomeEventListener listener;
    public void setSomeEventListener(SomeEventListener listener){
        this.listener = listener;
    }
    //endregion
}
