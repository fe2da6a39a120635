// Stand-in for the mobile-keys device SDK (not served by any registry): only what the plugin calls.
package com.assaabloy.mobilekeys.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** HCE on or off; foreground scanning shows its notification until it is stopped. */
public final class ReaderConnectionController {
    public static final int SCANNING_NOTIFICATION_ID = 1;
    private final NotificationManager notificationManager;
    private boolean hceEnabled;
    private Notification foregroundNotification;

    ReaderConnectionController(Context context) {
        notificationManager = context.getSystemService(NotificationManager.class);
    }

    public synchronized void enableHce() {
        hceEnabled = true;
    }

    public synchronized void disableHce() {
        hceEnabled = false;
    }

    public synchronized boolean isHceEnabled() {
        return hceEnabled;
    }

    /** The notification shown while foreground scanning runs, else null. */
    public synchronized Notification getForegroundNotification() {
        return foregroundNotification;
    }

    public synchronized void startForegroundScanning(Notification notification) {
        notificationManager.notify(SCANNING_NOTIFICATION_ID, notification);
        foregroundNotification = notification;
    }

    public synchronized void stopScanning() {
        notificationManager.cancel(SCANNING_NOTIFICATION_ID);
        foregroundNotification = null;
    }
}
