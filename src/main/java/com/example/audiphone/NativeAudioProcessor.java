/*
 * Runs a live loop from microphone to speaker at 44100 Hz, mono 16-bit PCM, through a ten-band
 * equalizer. start opens the recorder and track, listens for output-device changes and starts a
 * thread. The thread reads 2048-sample blocks, passes each sample through the bands in series,
 * applies the master gain, clips it, writes it out and reports the peak level of each band. Gains
 * are changed from other threads while the loop reads them.
 */
package com.example.audiphone;

import android.content.Context;
import android.media.*;

public class NativeAudioProcessor {

    public interface LevelCallback {
        void onLevels(float[] levels);
    }

    public interface DeviceCallback {
        void onDevicesChanged(boolean bluetoothConnected, boolean wiredHeadsetConnected);
    }

    private final AudioManager audioManager;
    // Per band, octaves from 31.25 Hz: gain; band-pass b0 (= -b2), -a1, -a2 over a0; x1, x2, y1, y2.
    private final double[][] bands = new double[10][];
    private volatile float masterGain = 1;
    private volatile boolean running;
    private LevelCallback levelCallback;
    private DeviceCallback deviceCallback;
    private AudioRecord recorder;
    private AudioTrack track;
    private Thread thread;

    /**
     * Added and removed both rescan every current output, so the callback always gets the whole
     * state rather than the change. Android also calls onAudioDevicesAdded once with the present
     * devices when the callback is registered.
     */
    private final AudioDeviceCallback devices = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] changed) {
            boolean bluetooth = false, wired = false;
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                switch (device.getType()) {
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> bluetooth = true;
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET -> wired = true;
                }
            }
            deviceCallback.onDevicesChanged(bluetooth, wired);
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] changed) {
            onAudioDevicesAdded(changed);
        }
    };

    public NativeAudioProcessor(Context context) {
        audioManager = context.getSystemService(AudioManager.class);
        resetFilters();
    }

    public void setLevelCallback(LevelCallback callback) {
        levelCallback = callback;
    }

    public void setDeviceCallback(DeviceCallback callback) {
        deviceCallback = callback;
    }

    /**
     * Returns true at once if already running. On failure it returns false, with no thread started
     * and no device callback registered.
     */
    public boolean start() {
        if (running) return true;
        int pcm = AudioFormat.ENCODING_PCM_16BIT;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, pcm, 8192);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, pcm, 8192, AudioTrack.MODE_STREAM);
            recorder.startRecording();
            track.play();
        } catch (Exception e) {
            recorder.release();
            track.release();
            return false;
        }
        running = true;
        audioManager.registerAudioDeviceCallback(devices, null);
        thread = new Thread(this::process);
        thread.start();
        return true;
    }

    public void stop() {
        if (!running) return;
        // The loop sees the cleared flag after its current block. Joining first keeps the thread
        // from using the recorder and track after they are released.
        running = false;
        try {
            thread.join();
        } catch (InterruptedException ignored) {}
        audioManager.unregisterAudioDeviceCallback(devices);
        recorder.release();
        track.release();
    }

    public void setBandGain(int band, float gain) {
        // Converts decibels to amplitude: 12 dB gives 10^0.6 ≈ 3.98, and 0 dB gives 1, so the band
        // has no effect. Other band numbers are ignored.
        if (band >= 0 && band < 10) bands[band][0] = Math.pow(10, gain / 20);
    }

    public void setMasterGain(float gain) {
        masterGain = gain;
    }

    /**
     * Sets every band back to gain 1 with cleared history. The centre is 1000·2^(band−5) Hz, which
     * runs from 31.25 Hz to 16000 Hz. Dividing by 1+alpha scales the band-pass to a peak of
     * exactly 1.
     */
    public void resetFilters() {
        for (int band = 0; band < 10; band++) {
            double w = 2 * Math.PI * 1000 * Math.pow(2, band - 5) / 44100;
            double alpha = Math.sin(w) / 2.82;
            bands[band] = new double[] {1, alpha / (1 + alpha), 2 * Math.cos(w) / (1 + alpha), (alpha - 1) / (1 + alpha), 0, 0, 0, 0};
        }
    }

    private void process() {
        short[] in = new short[2048];
        byte[] out = new byte[4096];
        while (running) {
            int n = recorder.read(in, 0, 2048);
            float[] levels = new float[10];
            for (int i = 0; i < n; i++) {
                double x = in[i];
                for (int band = 0; band < 10; band++) {
                    double[] f = bands[band];
                    // Direct form I, using the stored negated coefficients; the histories then
                    // shift one sample.
                    double y = f[1] * (x - f[5]) + f[2] * f[6] + f[3] * f[7];
                    f[5] = f[4];
                    f[4] = x;
                    f[7] = f[6];
                    f[6] = y;
                    // Plus (gain - 1) times the band-pass: peaking EQ.
                    x += (f[0] - 1) * y;
                    // Level is the band's boosted part after master gain, as a fraction of full
                    // scale, held at the block maximum. With a flat EQ, a band-pass peak of 3277
                    // gives 3277/32768 ≈ 0.1.
                    levels[band] = (float) Math.min(1, Math.max(levels[band], Math.abs(f[0] * y * masterGain) / 32768));
                }
                // Master gain acts only here, after all bands. The sum is clipped to 16 bits and
                // stored low byte first.
                short sample = (short) Math.max(-32768, Math.min(32767, x * masterGain));
                out[2 * i] = (byte) sample;
                out[2 * i + 1] = (byte) (sample >> 8);
            }
            track.write(out, 0, 2 * n);
            levelCallback.onLevels(levels);
        }
    }
}
