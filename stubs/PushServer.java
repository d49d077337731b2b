// Stand-in for the push server, which can't be had here: a small working replacement, JDK only.
// Run: java stubs/PushServer.java PORT, then type "push ROLE TEXT" to push TEXT to a client.
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

public class PushServer {
    static final Map<String, Socket> clients = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("listening on port " + args[0]);
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                }
            } catch (IOException e) {
            }
        }).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            String[] parts = line.trim().split(" ", 3);
            boolean push = parts.length == 3 && parts[0].equals("push");
            Socket s = push ? clients.get(parts[1]) : null;
            if (s == null) {
                System.out.println(push ? "no client is registered as " + parts[1] : "usage: push ROLE TEXT");
                continue;
            }
            byte[] text = parts[2].getBytes(StandardCharsets.UTF_8);
            write(s, ByteBuffer.allocate(3 + text.length).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 0x08).putShort((short) text.length).put(text).array());
            System.out.println("pushed to " + parts[1]);
        }
    }

    static void write(Socket s, byte[] frame) throws IOException {
        synchronized (s) {
            s.getOutputStream().write(frame);
        }
    }

    static String readField(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static void serve(Socket s) {
        String role = null;
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            for (int command; (command = in.readUnsignedByte()) == 0x00 || command == 0x08;) {
                if (command == 0x00) {
                    write(s, new byte[] {0x00});
                    continue;
                }
                String uuid = readField(in), json = readField(in);
                role = field(json, "roleName");
                clients.put(role, s);
                System.out.println("registered roleName=" + role + " serverId=" + field(json, "serverId") + " UUID=" + uuid);
            }
        } catch (IOException e) {
        } finally {
            System.out.println("disconnected " + (role == null ? s.getRemoteSocketAddress() : role));
            if (role != null) clients.remove(role, s);
        }
    }
}
