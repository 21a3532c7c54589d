// Capacitor stand-in (README).
package com.getcapacitor;

public @interface PluginMethod {
}
