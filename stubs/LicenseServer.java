// Stand-in for the licence server that LicenseCheck asks (the real server cannot be had here).
// JDK 17 only. It always refuses: it never answers SUCCESS.
// Start from the repository root:  java stubs/LicenseServer.java <port>
// (port 0 = any free port; the bound port is printed as "listening on 127.0.0.1:<port>").
// Point the licence URL app property at http://127.0.0.1:<port>/ (any path is answered).
// LicenseCheck sends GET <url>?instanceIdentifier=<enc>&ownerIdentifier=<enc>; a missing app
// property arrives as the literal text "null" (StringBuffer.append of a null String). The answer is
//   FAILURE:<REASON>:<text>
// with REASON NO_INSTANCEIDENTIFIER_OWNERIDENTIFIER (both missing), NO_INSTANCEIDENTIFIER,
// NO_OWNERIDENTIFIER (one missing) or EXPIRED (both given).
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            boolean noInstance = missing(q.get("instanceIdentifier"));
            boolean noOwner = missing(q.get("ownerIdentifier"));
            String body;
            if (noInstance && noOwner) body = "FAILURE:NO_INSTANCEIDENTIFIER_OWNERIDENTIFIER:no instance or owner identifier was sent";
            else if (noInstance) body = "FAILURE:NO_INSTANCEIDENTIFIER:no instance identifier was sent";
            else if (noOwner) body = "FAILURE:NO_OWNERIDENTIFIER:no owner identifier was sent";
            else body = "FAILURE:EXPIRED:the licence has expired (stand-in server, it grants none)";
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + body);
            byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static boolean missing(String value) {
        return value == null || value.isEmpty() || value.equals("null");
    }
}
