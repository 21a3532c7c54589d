// Capacitor stand-in.
package com.getcapacitor;

import android.app.Activity;
import java.util.*;

public class Plugin {
    Activity activity;
    private final List<PluginCall> listeners = new Vector<>();

    public Activity getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addListener(PluginCall call) {
        listeners.add(call);
    }

    /**
     * Ignores retain, unlike Capacitor, which stores events until a listener is added.
     */
    protected void notifyListeners(String event, JSObject data, boolean retain) {
        listeners.forEach(call -> {
            if (event.equals(call.optString("eventName"))) call.resolve(data);
        });
    }

    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    protected void handleOnDestroy() {}
}
