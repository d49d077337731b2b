/*
 * Plays the push server on a local ServerSocket to check the client's wire protocol: one command
 * byte, 0x00 for a heartbeat and 0x08 for a frame of UTF-8 fields, each behind a 16-bit
 * little-endian length. start() points the service at the socket through preferences and accepts
 * its connection, and readFrame decodes what the client sends. The tests cover registration and
 * re-registration after a close, pushes split across reads, a negative length, and the heartbeat
 * limit.
 */
package snail.notification.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushClientTest {
    private ServerSocket server;
    private Socket socket;

    @Before
    public void setUp() throws IOException {
        server = new ServerSocket(0);
        // accept gives up after 20 s, which must cover the reconnection thread's 10 s pause when a
        // test waits for a second connection.
        server.setSoTimeout(20000);
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    /** Starts the service as an app does, pointed at the test's server, and accepts its connection. */
    private DataInputStream start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The same file NotificationService reads; mode 0 is MODE_PRIVATE. Only the port is set
        // here.
        app.getSharedPreferences("snail_client_preferences", 0).edit()
                .putInt("XMPP_PORT", server.getLocalPort()).commit();
        Intent intent = new Intent(app, NotificationService.class)
                .putExtra("roleName", "hero").putExtra("serverId", "s1");
        // create() registers the receiver, and startCommand runs onStartCommand, whose thread
        // connects and registers the user.
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        return accept();
    }

    private DataInputStream accept() throws IOException {
        socket = server.accept();
        // Each read waits up to 40 s for the client's next byte before failing with
        // SocketTimeoutException.
        socket.setSoTimeout(40000);
        return new DataInputStream(socket.getInputStream());
    }

    /** Reads a frame: "" for a heartbeat, "UUID JSON" for a registration, null when closed. */
    private static String readFrame(DataInputStream in) throws IOException {
        int command = in.read();
        // Any other byte, including -1 at the end of the stream, gives null.
        return command == 0x08 ? readField(in) + " " + readField(in) : command == 0x00 ? "" : null;
    }

    private static String readField(DataInputStream in) throws IOException {
        // The low byte comes first: bytes 0x0e 0x00 give a length of 14.
        byte[] bytes = new byte[in.read() | in.read() << 8];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void registersAndRegistersAgainWithTheSameUuidAfterTheServerCloses() throws IOException {
        String registration = readFrame(start());
        // The registration is a 36-character UUID followed by JSON of the start intent's extras.
        assertTrue(registration, registration.matches("[0-9a-f-]{36} \\{\"roleName\":\"hero\",\"serverId\":\"s1\"}"));
        socket.close();
        // After the close the client connects again, and its frame must match exactly, so the UUID
        // and the user info both carry over.
        assertEquals(registration, readFrame(accept()));
    }

    @Test
    public void pushesShowAsNotifications() throws Exception {
        readFrame(start());
        OutputStream out = socket.getOutputStream();
        byte[] text = "龙战 to arms".getBytes(StandardCharsets.UTF_8);
        // Length 14 ("龙战 to arms" is 14 UTF-8 bytes) but only the first text byte, then a 500 ms
        // pause, so the client sees a partial frame, cut inside a character, before the rest
        // arrives.
        out.write(new byte[] {0x08, (byte) text.length, 0, text[0]});
        out.flush();
        Thread.sleep(500);
        out.write(text, 1, text.length - 1);
        // A second frame follows right behind the first in the same stream.
        out.write(new byte[] {0x08, 2, 0, 'g', 'o'});
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Waits up to 100 × 100 ms for two notifications, idling the main looper on each pass so
        // the broadcasts reach NotificationReceiver.
        for (int i = 0; i < 100 && shadowOf(manager).size() < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Compared as a set, so the order of notifications does not matter.
        Set<String> shown = new HashSet<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            shown.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        // Both pushes are expected under the same title, 龙战, with the pushed text as the
        // notification text.
        assertEquals(Set.of("龙战: 龙战 to arms", "龙战: go"), shown);
    }

    @Test
    public void aNegativeLengthDropsTheConnection() throws IOException {
        DataInputStream in = start();
        // Length bytes 0xff 0xff are -1 as a signed 16-bit value; the loop then reads through any
        // heartbeats and ends only when the client closes the connection.
        socket.getOutputStream().write(new byte[] {0x08, (byte) 0xff, (byte) 0xff});
        while (readFrame(in) != null) {
        }
    }

    @Test
    public void fourUnansweredHeartbeatsDropTheConnectionAndANewOneCountsAgain() throws Exception {
        DataInputStream in = start();
        int pings = 0;
        for (String frame; (frame = readFrame(in)) != null;) {
            // Only the first heartbeat is answered, and only after 1 s.
            if (frame.isEmpty() && ++pings == 1) {
                Thread.sleep(1000);
                socket.getOutputStream().write(0x00);
            }
        }
        // One answered heartbeat plus four unanswered ones: the client closed after the fourth
        // went unanswered.
        assertEquals(5, pings);
        in = accept();
        String frame;
        // Skips the new connection's registration frame; the loop also stops at null, so the
        // assertion fails if this connection closes before sending a heartbeat.
        while ((frame = readFrame(in)) != null && !frame.isEmpty()) {
        }
        assertEquals("", frame);
    }
}
