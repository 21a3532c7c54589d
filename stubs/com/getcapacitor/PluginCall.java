// Capacitor stand-in.
package com.getcapacitor;

import java.util.List;

public class PluginCall extends org.json.JSONObject {
    private final List<JSObject> answers;

    public PluginCall(String options, List<JSObject> answers) throws Exception {
        super(options);
        this.answers = answers;
    }

    public int getInt(String name, int defaultValue) {
        return optInt(name, defaultValue);
    }

    public double getDouble(String name, double defaultValue) {
        return optDouble(name, defaultValue);
    }

    public JSArray getArray(String name) {
        try {
            return new JSArray(optString(name));
        } catch (Exception e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    /**
     * Only adds the result to the list; Capacitor sends it back to the web page.
     */
    public void resolve(JSObject result) {
        answers.add(result);
    }
}
