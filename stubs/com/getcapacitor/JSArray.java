// Capacitor stand-in.
package com.getcapacitor;

public class JSArray extends org.json.JSONArray {
    public JSArray() {}

    /**
     * Declares Exception, where Capacitor's constructor declares JSONException.
     */
    public JSArray(String json) throws Exception {
        super(json);
    }
}
