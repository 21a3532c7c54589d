// Capacitor stand-in.
package com.getcapacitor;

/**
 * Lacks Capacitor's runtime retention, so reflection cannot see it.
 */
public @interface PluginMethod {
}
