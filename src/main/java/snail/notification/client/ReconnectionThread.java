/*
 * Loop that, every 10 seconds, asks the client whether its channel is valid and, if not,
 * disconnects and connects again; an interrupt during the sleep ends the thread.
 */
package snail.notification.client;

/**
 * Runs for the life of the process: after each 10 s pause, when the channel is not valid, releases
 * the last attempt and connects again.
 */
public class ReconnectionThread extends Thread {
    private final ConnectionClient client;

    public ReconnectionThread(ConnectionClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // The pause comes first, so the first check runs 10 s after start, giving the
                // initial connect time to finish.
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                return;
            }
            if (!client.channelIsValid()) {
                client.disconnect();
                client.connect();
            }
        }
    }
}
