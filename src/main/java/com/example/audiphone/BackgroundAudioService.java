/*
 * Makes itself a foreground service that shows a low-importance "audio" channel notification, so
 * the app's process keeps running in the background. It cannot be bound, and the system does not
 * restart it if killed.
 */
package com.example.audiphone;

import android.app.*;
import android.content.Intent;
import android.os.IBinder;

public class BackgroundAudioService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("audio", "Hearing aid", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "audio")
            .setContentText("The hearing aid is listening")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .build());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
