// Stand-in for the game's puzzle server (the real server cannot be had here). JDK 17 only.
// Start from the repository root:  java stubs/PuzzleServer.java <port> [puzzle list file [message]]
// (port 0 = any free port; the bound port is printed as "listening on 127.0.0.1:<port>";
// the list defaults to stubs/puzzles.txt; a message goes with each puzzle of the day). The game
// keeps its own URL: start the emulator's JVM with -Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=<port> and its requests come here.
// It answers GET /PuzzleServer/Wheel2008.php?SN=<serial or NULL>&BKT=<n>[&GOTD=1] with the
// KEY=VALUE lines that WordGameCanvas.decodeData reads:
//   SN=<new serial>    only when the request has SN=NULL (32 characters: WheelGame.sendReport sends
//                      the 32 stored bytes back as they are)
//   BKT=n (n > 0):     n times TYPE=8 and one game of six puzzle lines from the list, chosen by the
//                      serial and by how many downloads that serial made, so each download differs
//   GOTD=1:            EXP=<yyyymmdd of today>, ALERT=<message> when one was given, and TYPE=7 with
//                      today's four-line puzzle of the day
// Anything else gets 404.
import com.sun.net.httpserver.HttpServer;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PuzzleServer {
    static final List<String> games = new ArrayList<>();
    static final List<String> dailies = new ArrayList<>();
    static final Map<String, Integer> downloads = new HashMap<>();
    static final long started = System.currentTimeMillis();
    static int serials;
    static String message;

    public static void main(String[] args) throws Exception {
        // Blocks of lines separated by blank lines; '#' lines are comments. Six lines make a game,
        // four a puzzle of the day.
        StringBuilder block = new StringBuilder();
        int lines = 0;
        List<String> all = new ArrayList<>(Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/puzzles.txt")));
        all.add("");
        for (String line : all) {
            if (line.startsWith("#")) continue;
            if (!line.isEmpty()) {
                block.append(line).append('\n');
                lines++;
                continue;
            }
            if (lines == 6) games.add(block.toString());
            else if (lines == 4) dailies.add(block.toString());
            else if (lines != 0) throw new IllegalArgumentException("a block of " + lines + " lines: " + block);
            block.setLength(0);
            lines = 0;
        }
        if (games.isEmpty() || dailies.isEmpty()) throw new IllegalArgumentException("no games or no daily puzzles in the list");
        if (args.length > 2) message = args[2];

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // Registered at "/": proxy-style requests carry the absolute URL, and the handler looks
        // at its path only.
        server.createContext("/", ex -> {
            String body = null;
            try {
                if (ex.getRequestURI().getPath().equals("/PuzzleServer/Wheel2008.php")) {
                    body = answer(query(ex.getRequestURI().getRawQuery()), ex.getRemoteAddress().toString());
                }
            } catch (NumberFormatException e) {
                // BKT or GOTD not a number: not found
            }
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + (body == null ? 404 : 200));
            byte[] bytes = (body == null ? "not found\n" : body).getBytes(StandardCharsets.ISO_8859_1);
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return q;
    }

    static String answer(Map<String, String> q, String client) {
        String sn = q.get("SN");
        String bkt = q.get("BKT");
        if (sn == null || sn.isEmpty() || bkt == null) return null;
        int wanted = Integer.parseInt(bkt);
        boolean daily = q.containsKey("GOTD") && Integer.parseInt(q.get("GOTD")) == 1;
        if (!daily && wanted <= 0) return null;
        StringBuilder out = new StringBuilder();
        if (sn.equals("NULL")) {
            sn = newSerial(client);
            out.append("SN=").append(sn).append('\n');
        }
        if (daily) {
            LocalDate today = LocalDate.now();
            out.append("EXP=").append(today.format(DateTimeFormatter.BASIC_ISO_DATE)).append('\n');
            if (message != null) out.append("ALERT=").append(message).append('\n');
            out.append("TYPE=7\n").append(dailies.get((int) (today.toEpochDay() % dailies.size())));
            return out.toString();
        }
        int download = downloads.merge(sn, 1, Integer::sum) - 1;
        int first = Math.floorMod(sn.hashCode(), games.size()) + download * wanted;
        for (int i = 0; i < wanted; i++) {
            out.append("TYPE=8\n").append(games.get((first + i) % games.size()));
        }
        return out.toString();
    }

    // 32 hex digits made from a counter, the client's address and the server's start time.
    static String newSerial(String client) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest((++serials + " " + client + " " + started).getBytes(StandardCharsets.US_ASCII));
            return String.format("%032X", new BigInteger(1, hash));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
