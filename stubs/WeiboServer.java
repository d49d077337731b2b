// Stand-in for the microblog API's server, which can't be had here: a small working replacement,
// JDK only. Run: java stubs/WeiboServer.java PORT TOKEN
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class WeiboServer {
    static final List<String> statuses = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        String authorization = "OAuth2 " + args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            int code = 200;
            String body;
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                body = error("invalid access token");
            } else if (method.equals("POST") && path.equals("/statuses/update.json")) {
                String status = "";
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    if (pair.startsWith("status=")) status = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
                }
                if (status.isEmpty()) {
                    code = 400;
                    body = error("status is empty");
                } else synchronized (statuses) {
                    // This status holds only id and text, while a status from the public Weibo API
                    // also carries fields such as created_at and user.
                    body = "{\"id\":" + (statuses.size() + 1) + ",\"text\":" + quote(status) + "}";
                    statuses.add(0, body);
                }
            } else if (method.equals("GET") && path.equals("/statuses/user_timeline.json")) {
                synchronized (statuses) {
                    body = "[" + String.join(",", statuses) + "]";
                }
            } else {
                code = 404;
                body = error("no such API");
            }
            System.out.println(method + " " + path + " -> " + code);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("listening on port " + args[0]);
    }

    static String error(String text) {
        // Errors carry only an error field here, while the public API's error body also has
        // error_code and request.
        return "{\"error\":" + quote(text) + "}";
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
        }
        return sb.append('"').toString();
    }
}
