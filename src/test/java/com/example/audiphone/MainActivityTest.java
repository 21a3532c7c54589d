/*
 * Drives MainActivity's BackgroundAudio plugin end to end under Robolectric. A shadowed microphone
 * feeds a steady sine of amplitude 3277, and an AudioTrack listener records the loudest output
 * sample. After each plugin call the test pauses so the processing thread writes fresh audio, then
 * checks both the resolved answers and the resulting peak.
 */
package com.example.audiphone;

import static org.junit.Assert.*;

import android.media.*;
import com.getcapacitor.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest implements ShadowAudioRecord.AudioRecordSource {
    private final MainActivity app = Robolectric.setupActivity(MainActivity.class);
    private List<JSObject> answers;
    /**
     * The sample index carries over between reads, so the sine has no jumps between blocks.
     */
    private int t;
    private volatile int peak;

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++) data[i] = (short) (3277 * Math.sin(t++ * 0.142476));
        return size;
    }

    /**
     * Returns the resolved results with the peak in hundreds, so 3277 shows as 32. The peak is
     * cleared before the pause, so only audio written after the call counts.
     */
    private String call(String method, String options) throws Exception {
        app.callPlugin("BackgroundAudio", method, new PluginCall(options, answers = new Vector<>()));
        peak = 0;
        Thread.sleep(300);
        return answers + " " + peak / 100;
    }

    @Test
    public void pageRunsTheHearingAid() throws Exception {
        ShadowAudioRecord.setSource(this);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            int max = 0;
            // Each little-endian sample is rebuilt from two bytes; the high byte keeps its sign,
            // so abs gives the magnitude.
            for (int i = 0; i < data.length; i += 2) max = Math.max(max, Math.abs(data[i] & 255 | data[i + 1] << 8));
            peak = max;
        });
        call("addListener", "{eventName: audioDeviceChanged}");
        // Keeps the listener's list, which notifyListeners goes on filling after answers is
        // reassigned.
        var devices = answers;
        call("start", "{}");
        // An empty grant array counts as a denial.
        app.onRequestPermissionsResult(1001, null, new int[0]);
        assertEquals("[{success=false, error=RECORD_AUDIO permission denied}]", "" + answers);
        var shadowApp = Shadows.shadowOf(app.getApplication());
        shadowApp.grantPermissions("android.permission.RECORD_AUDIO");
        assertEquals("[{success=true}] 32", call("start", "{}"));
        assertNotNull(shadowApp.getNextStartedService());
        assertNotNull(Shadows.shadowOf(Robolectric.buildService(BackgroundAudioService.class).create().startCommand(0, 1).get())
            .getLastForegroundNotification());
        call("addListener", "{eventName: audioData}");
        assertEquals(0.1, ((JSArray) answers.get(0).get("levels")).getDouble(5), 0.01);
        // A 12 dB boost is about 3.98 times, so 3277 becomes about 13000, shown as 130. Adding
        // master gain 0.5 halves that to 65.
        assertEquals("[{}] 130", call("setBandGain", "{band: 5, gain: 12}"));
        assertEquals("[{}] 32", call("resetEq", "{}"));
        assertEquals("[{}] 16", call("setMasterGain", "{gain: 0.5}"));
        assertEquals("[{}] 65", call("setAllBands", "{gains: [0, 0, 0, 0, 0, 12]}"));
        Shadows.shadowOf(app.getSystemService(AudioManager.class)).addOutputDevice(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true);
        assertEquals("{bluetoothConnected=false, wiredHeadsetConnected=true}", "" + devices.get(1));
        // A peak of 0 means nothing was written during the pause. The same check follows
        // onDestroy.
        assertEquals("[{}] 0", call("stop", "{}"));
        assertNotNull(shadowApp.getNextStoppedService());
        call("start", "{}");
        app.onDestroy();
        assertEquals("[{}] 0", call("resetEq", "{}"));
    }
}
