/*
 * Exposes a native microphone-processing pipeline to JavaScript through a Capacitor plugin. The
 * start method first checks RECORD_AUDIO permission, and if it is missing it parks the call until
 * the permission result arrives. The processor is created on the first start, and callbacks that
 * forward audio levels and device changes as JS events are registered at that point. A foreground
 * service is launched only when the processor reports a successful start. The equalizer methods
 * pass gains to the shared processor and do nothing if start never created it.
 */
package com.example.audiphone;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BackgroundAudio", requestCodes = BackgroundAudioPlugin.MIC_PERMISSION_REQ)
public class BackgroundAudioPlugin extends Plugin {

    /**
     * Ties the permission request to handleRequestPermissionsResult; it is also declared in the
     * annotation's requestCodes.
     */
    static final int MIC_PERMISSION_REQ = 1001;
    private NativeAudioProcessor processor;
    /**
     * Holds the single start call waiting on the permission dialog; while it is set, another start
     * fails instead of overwriting and orphaning the first.
     */
    private PluginCall pendingStartCall;

    @PluginMethod
    public void start(PluginCall call) {
        try {
            // Check microphone permission before starting
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // Caught below, so JS receives success false with this message.
                if (pendingStartCall != null) throw new IllegalStateException("RECORD_AUDIO permission pending");
                pendingStartCall = call;
                getActivity().requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    MIC_PERMISSION_REQ
                );
                return; // will resolve in callback
            }
            executeStart(call);
        } catch (Exception e) {
            // Failures resolve rather than reject, so JS always gets an object with success and
            // error.
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("error", e.getMessage());
            call.resolve(ret);
        }
    }

    private void executeStart(PluginCall call) {
        // Created once and reused across start and stop, so the callbacks are registered only once
        // and listeners never duplicate.
        if (processor == null) {
            processor = new NativeAudioProcessor(getContext());

            // Register callback to forward audio levels to JS (safe wrapper)
            processor.setLevelCallback(levels -> {
                try {
                    JSObject data = new JSObject();
                    JSArray arr = new JSArray();
                    for (float v : levels) arr.put(v);
                    data.put("levels", arr);
                    // Passing true retains the event until a JS listener consumes it.
                    notifyListeners("audioData", data, true);
                } catch (Exception ignored) {}
            });

            // Sends both headset flags on every change, not just the one that changed.
            processor.setDeviceCallback((btConnected, wiredConnected) -> {
                try {
                    JSObject data = new JSObject();
                    data.put("bluetoothConnected", btConnected);
                    data.put("wiredHeadsetConnected", wiredConnected);
                    notifyListeners("audioDeviceChanged", data, true);
                } catch (Exception ignored) {}
            });
        }

        boolean started = processor.start();

        // Only start foreground service if audio actually started
        if (started) {
            Intent serviceIntent = new Intent(getContext(), BackgroundAudioService.class);
            // API 26 and later require startForegroundService for a service meant to run in the
            // foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(serviceIntent);
            } else {
                getContext().startService(serviceIntent);
            }
        }

        JSObject ret = new JSObject();
        // Mirrors processor.start, so false also means no service was started.
        ret.put("success", started);
        call.resolve(ret);
    }

    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result with no pending call, or with another request code, is left to super only.
        if (requestCode == MIC_PERMISSION_REQ && pendingStartCall != null) {
            PluginCall call = pendingStartCall;
            pendingStartCall = null;
            // An empty grantResults, as when the dialog is dismissed, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                executeStart(call);
            } else {
                JSObject ret = new JSObject();
                ret.put("success", false);
                ret.put("error", "RECORD_AUDIO permission denied");
                call.resolve(ret);
            }
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Clean up on plugin destruction
        try {
            if (processor != null) {
                processor.stop();
            }
            // stopService runs even when the processor was never created.
            Intent serviceIntent = new Intent(getContext(), BackgroundAudioService.class);
            getContext().stopService(serviceIntent);
        } catch (Exception ignored) {}
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            if (processor != null) {
                processor.stop();
            }

            Intent serviceIntent = new Intent(getContext(), BackgroundAudioService.class);
            getContext().stopService(serviceIntent);
        } catch (Exception ignored) {}

        // Always resolves with no data, even if stopping threw.
        call.resolve();
    }

    @PluginMethod
    public void setBandGain(PluginCall call) {
        // Missing values default to band 0 and gain 0.0.
        int band = call.getInt("band", 0);
        double gain = call.getDouble("gain", 0.0);

        // Calls made before start are dropped, not queued or replayed later.
        if (processor != null) {
            processor.setBandGain(band, (float) gain);
        }

        call.resolve();
    }

    @PluginMethod
    public void setMasterGain(PluginCall call) {
        double gain = call.getDouble("gain", 1.0);

        if (processor != null) {
            processor.setMasterGain((float) gain);
        }

        call.resolve();
    }

    @PluginMethod
    public void resetEq(PluginCall call) {
        if (processor != null) {
            processor.resetFilters();
        }

        call.resolve();
    }

    /**
     * Set all EQ band gains at once (up to 10 bands)
     */
    @PluginMethod
    public void setAllBands(PluginCall call) {
        JSArray gains = call.getArray("gains");
        if (gains != null && processor != null) {
            try {
                // Caps at 10 bands, so 12 gains set bands 0 to 9; a non-numeric entry throws and
                // ends the loop, keeping the earlier bands.
                for (int i = 0; i < Math.min(gains.length(), 10); i++) {
                    double gain = gains.getDouble(i);
                    processor.setBandGain(i, (float) gain);
                }
            } catch (Exception ignored) {}
        }
        call.resolve();
    }
}
