/*
 * Android service that owns one ConnectionClient for its lifetime and registers a
 * NotificationReceiver when created. Each start command spawns a thread that connects, sends the
 * user's roleName and serverId when the intent carries them, then starts the reconnection thread.
 * START_STICKY asks the system to restart the service after it is killed.
 */
package snail.notification.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * Starts the push client: connects, registers the user that the start intent hands over in the
 * extras roleName and serverId, and keeps the connection up.
 */
public class NotificationService extends Service {
    private ConnectionClient connectionClient;

    /** The client's preferences: XMPP_HOST, XMPP_PORT, roleName, serverId and UUID. */
    public SharedPreferences getSharedPreferences() {
        // The tests write XMPP_PORT, and PushExample also XMPP_HOST, into this same file before
        // starting the service.
        return getSharedPreferences("snail_client_preferences", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        connectionClient = new ConnectionClient(this);
        registerReceiver(new NotificationReceiver(),
                new IntentFilter("snail.notification.client.SHOW_NOTIFICATION"),
                Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // connect() blocks, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectionClient.connect();
                // A restart after START_STICKY may hand over a null intent; then the client
                // connects but sends no user info.
                if (intent != null && intent.hasExtra("roleName")) {
                    connectionClient.sendUserInfo(intent.getStringExtra("roleName"),
                            intent.getStringExtra("serverId"));
                }
                connectionClient.startReconnectionThread();
            }
        }).start();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
