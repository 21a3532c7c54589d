// Capacitor stand-in.
package com.getcapacitor;

import android.app.Activity;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.util.*;

public class BridgeActivity extends Activity {
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        try {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.activity = this;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Capacitor's BridgeActivity has no such method. Here the named plugin method is called by
     * reflection, without the web bridge.
     */
    public void callPlugin(String pluginName, String methodName, PluginCall call) throws Exception {
        Plugin plugin = plugins.get(pluginName);
        plugin.getClass().getMethod(methodName, PluginCall.class).invoke(plugin, call);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Plugin plugin : plugins.values())
            for (int code : plugin.getClass().getAnnotation(CapacitorPlugin.class).requestCodes())
                if (code == requestCode) plugin.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }
}
