/*
 * Manual driver for the push client against a running server: it stores host and port in the
 * service's preferences, starts NotificationService with the user's extras, and then, for
 * -Dseconds, polls for new notifications and prints them.
 */
package snail.notification.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts NotificationService as an app would and prints each notification it posts. Run as
 * mvn -q test -Dtest=PushExample -Dport=5222 -DroleName=NAME -DserverId=ID [-Dseconds=60]
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("snail_client_preferences", 0).edit().putString("XMPP_HOST", "localhost")
                .putInt("XMPP_PORT", Integer.getInteger("port", 5222)).commit();
        Intent intent = new Intent(app, NotificationService.class)
                .putExtra("roleName", System.getProperty("roleName"))
                .putExtra("serverId", System.getProperty("serverId"));
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Set<Notification> printed = new HashSet<>();
        // 1000L makes the product a long, so a large seconds value cannot overflow int; the update
        // step sleeps 200 ms after each pass.
        for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
                System.currentTimeMillis() < end; Thread.sleep(200)) {
            // Idling the main looper delivers pending broadcasts to NotificationReceiver, which
            // posts the notifications this loop then reads.
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                // getAllNotifications returns every notification on each pass; add returns false
                // for one already seen, so each is printed once.
                if (printed.add(n)) {
                    System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                            + ": " + n.extras.getString(Notification.EXTRA_TEXT));
                }
            }
        }
    }
}
