/*
 * Wraps a context to give access to the notification manager. On Android O or later, each new
 * instance also registers the high-importance alert channel with vibration.
 */
package com.rentarel.li.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import com.rentarel.li.R;

/**
 * Posts the app's own notifications; on O and later it makes sure the alert channel exists.
 */
public final class NotificationHelper extends ContextWrapper {
    public Context ctx;

    public NotificationHelper(Context context) {
        super(context);
        this.ctx = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.rentarel.li.channel_alert",
                    getString(R.string.notification_channel_alert), NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            // Creating a channel with an id that already exists updates it instead of adding
            // another, so each new helper can repeat this.
            getNotificationManager().createNotificationChannel(channel);
        }
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
