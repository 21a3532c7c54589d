// Capacitor stand-in.
package com.getcapacitor;

/**
 * Capacitor's JSObject extends JSONObject; this stub is a LinkedHashMap.
 */
public class JSObject extends java.util.LinkedHashMap<String, Object> {
}
