/*
 * Stand-in for the platform SDK's server (sign-in, billing, event log), which is not rebuilt here:
 * a small working replacement on the JDK's built-in HTTP server, started as
 * `java stubs/SdkServer.java PORT`. It answers the calls of com.lorneno.sdk.http.api.DoubleApi
 * under any prefix, keeps its users in memory, and answers every payment unpaid.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdkServer {
    /** The products on sale: item id, name and price. */
    private static final String[][] PRODUCTS = {{"diamond_60", "60 diamonds", "0.99"}, {"diamond_300", "300 diamonds", "4.99"}};

    private final Map<String, String> deviceUids = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> binds = new HashMap<>();
    private final int port;
    private int nextUid = 10001;

    SdkServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        SdkServer sdk = new SdkServer(Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(new InetSocketAddress(sdk.port), 0);
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            synchronized (sdk) {
                answer = sdk.answer(exchange.getRequestURI().getPath(), request);
            }
            byte[] out = (answer == null ? "{\"code\":404,\"msg\":\"no such call\"}" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(out);
            }
        });
        server.start();
        System.out.println("SDK server stand-in listening on port " + sdk.port);
    }

    /** The JSON answer to one call, or null for an unknown path. */
    String answer(String path, String request) {
        if (path.endsWith("/user/login")) {
            String device = field(request, "device");
            if (device.isEmpty()) {
                return fail(1, "no device");
            }
            String uid = deviceUids.get(device);
            if (uid == null || field(request, "mode").equals("switch")) {
                uid = String.valueOf(nextUid++);
                deviceUids.put(device, uid);
            }
            tokens.put(uid, UUID.randomUUID().toString());
            return user(uid, field(request, "mode"));
        }
        String uid = field(request, "uid");
        boolean signedIn = !uid.isEmpty() && field(request, "token").equals(tokens.get(uid));
        if (path.endsWith("/user/bind")) {
            if (!signedIn) {
                return fail(2, "not signed in");
            }
            binds.put(uid, field(request, "platform"));
            System.out.println("bind " + uid + " to " + binds.get(uid));
            return user(uid, "bind");
        }
        if (path.endsWith("/pay/list")) {
            StringBuilder list = new StringBuilder();
            for (String[] product : PRODUCTS) {
                list.append(list.length() == 0 ? "" : ",").append(String.format(
                        "{\"item_id\":\"%s\",\"item_name\":\"%s\",\"price\":\"%s\"}", (Object[]) product));
            }
            return "{\"code\":0,\"game_id\":" + quote(field(request, "game_id")) + ",\"products\":[" + list + "]}";
        }
        if (path.endsWith("/pay/order")) {
            if (!signedIn) {
                return fail(2, "not signed in");
            }
            String order = field(request, "order_id");
            if (order.isEmpty() || field(request, "item_id").isEmpty()) {
                return fail(3, "order_id and item_id are needed");
            }
            System.out.println("order " + request);
            return "{\"code\":0,\"order_id\":" + quote(order) + ",\"uid\":" + quote(uid) + ",\"status\":\"unpaid\"}";
        }
        if (path.contains("/eve/")) {
            System.out.println("event " + request);
            return "{\"code\":0,\"event\":" + quote(field(request, "event")) + "}";
        }
        if (path.endsWith("/sdk/info")) {
            String key = field(request, "key");
            if (!key.matches("[a-z0-9-]+")) {
                return fail(4, "unknown info key");
            }
            return "{\"code\":0,\"key\":" + quote(key) + ",\"url\":" + quote("http://" + key + ".localhost:" + port + "/") + "}";
        }
        return null;
    }

    private String user(String uid, String loginType) {
        return "{\"code\":0,\"user\":{\"uid\":" + quote(uid) + ",\"token\":" + quote(tokens.get(uid))
                + ",\"union_platform\":" + quote(binds.getOrDefault(uid, "guest"))
                + ",\"login_type\":" + quote(loginType) + "}}";
    }

    private static String fail(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":" + quote(msg) + "}";
    }

    /** The value of a top-level key of a flat JSON object, as text; "" when it is absent. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(json);
        if (!m.find()) {
            return "";
        }
        return m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(1);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
