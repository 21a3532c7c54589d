// Capacitor stand-in.
package com.getcapacitor.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    /**
     * Both elements are required here; Capacitor gives them defaults.
     */
    String name();
    int[] requestCodes();
}
