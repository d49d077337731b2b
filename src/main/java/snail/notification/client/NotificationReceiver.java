/*
 * Turns each received broadcast into a posted notification whose title and text come from the
 * NOTIFICATION_TITLE and NOTIFICATION_MESSAGE extras; NotificationService registers it for the
 * SHOW_NOTIFICATION action.
 */
package snail.notification.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Shows each push that ConnectionClient broadcasts as a notification of its own. */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "snail_push";
    private static int notificationId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second one, so doing it on
        // every broadcast simply ensures the channel exists before notify.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push",
                NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(intent.getStringExtra("NOTIFICATION_TITLE"))
                .setContentText(intent.getStringExtra("NOTIFICATION_MESSAGE"))
                .setAutoCancel(true)
                .build();
        // Each broadcast takes the next id (1, 2, 3…), so a new push is added beside the earlier
        // ones rather than replacing them; the static counter restarts at 0 with the process.
        manager.notify(++notificationId, notification);
    }
}
