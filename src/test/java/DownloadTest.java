import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Downloads in MicroEmulator from the stand-in puzzle server (stubs/PuzzleServer.java): the game keeps its own URL
 * and this JVM's http.proxyHost / http.proxyPort send its requests to the stand-in on a free loopback port.
 */
public class DownloadTest {
    private static final List<Process> servers = new ArrayList<>();
    private static int port;

    /** A stand-in started on a free port with these arguments after the port; its port. */
    private static int standIn(String... more) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "stubs/PuzzleServer.java", "0"));
        command.addAll(List.of(more));
        Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        servers.add(server);
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
    }

    @BeforeClass
    public static void startServer() throws Exception {
        port = standIn();
    }

    @AfterClass
    public static void stopServer() {
        servers.forEach(Process::destroy);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Before
    public void toStandIn() {
        proxy(port);
    }

    private static void proxy(int toPort) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(toPort));
    }

    /** Each key pressed, then frames for the menu's animation. */
    private static void keys(WordGameCanvas c, int... codes) {
        for (int code : codes) {
            MidletHarness.press(c, code);
            MidletHarness.frames(c, 8);
        }
    }

    /** Left soft key on the row or offer that downloads, then frames until play or another menu (at most 10 s). */
    private static void download(WordGameCanvas c) throws Exception {
        MidletHarness.frames(c, 8);
        c.keyPressed(-6);
        c.step(100);
        c.keyReleased(-6);
        // the request goes out in the frame after the screen is drawn
        assertEquals(22, WheelGame.currentLevel);
        long end = System.currentTimeMillis() + 10000;
        // to play (loading is state 4), or to another menu level
        while ((WheelGame.state == 4 || WheelGame.state == 3 && WheelGame.currentLevel == 22) && System.currentTimeMillis() < end) {
            if (WheelGame.state == 3) Thread.sleep(20);
            c.step(100);
        }
    }

    /** A sound answer, first menu, then Play as a new player: the look editor, done, to the choice of game. */
    private static WordGameCanvas toChoiceOfGame() throws Exception {
        WordGameCanvas c = MidletHarness.start();
        keys(c, -6, -6, -6);
        assertEquals(1, WheelGame.currentLevel);
        return c;
    }

    /** The board's letters as they stand in a puzzle line of the list (hex digits and spaces are blank cells). */
    private static String letters(String line) {
        return line.substring(line.indexOf(';') + 1).replaceAll("[0-9a-f ]", "");
    }

    private static String board() {
        return new String(WordGameCanvas.puzzleChars).replace("\0", "");
    }

    @Test
    public void tenPuzzlesWhenTheBuiltInOnesAreUsedUp() throws Exception {
        WordGameCanvas c = toChoiceOfGame();
        // the profile as startGame leaves it once the last of the 20 built-in puzzles is taken
        byte[] profile = c.loadRecord(1);
        WheelGame.writeInt(profile, 10, 0);
        c.saveRecord(1, profile);
        c = MidletHarness.restart();
        // sound, Play, against the computer, Easy: no puzzles left, download ten?
        keys(c, -6, -6, -6, -6);
        assertEquals(21, WheelGame.currentLevel);
        download(c);
        assertEquals(5, WheelGame.state);
        String[] puzzles = new String(c.loadRecord(2), "ISO-8859-1").split("\n");
        assertEquals(60, puzzles.length);
        profile = c.loadRecord(1);
        assertEquals(0, profile[9]);
        assertEquals(9, c.readInt(profile, 10));
        assertNotEquals("the serial", 0, profile[82]);
        // three players start with the first toss-up, the first line of the first downloaded game
        assertEquals(letters(puzzles[0]), board());
    }

    @Test
    public void puzzleOfTheDayPlayedOnceADay() throws Exception {
        WordGameCanvas c = toChoiceOfGame();
        // down to the puzzle of the day
        keys(c, -2);
        download(c);
        assertEquals(5, WheelGame.state);
        assertEquals(2, WheelGame.gameMode);
        String[] daily = new String(c.loadRecord(3), "ISO-8859-1").split("\n");
        assertEquals(4, daily.length);
        assertEquals(letters(daily[0]), board());
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals(Integer.parseInt(today), c.readInt(c.loadRecord(1), 22));
        // started again: sound, Play (a game is saved), New, Yes, then the puzzle of the day once more
        c = MidletHarness.restart();
        keys(c, -6, -6, -7, -6, -2);
        download(c);
        assertEquals(3, WheelGame.state);
        assertEquals(27, WheelGame.currentLevel);
    }

    @Test
    public void theServersMessageBeforeThePuzzleOfTheDay() throws Exception {
        proxy(standIn("stubs/puzzles.txt", "New puzzles every day"));
        WordGameCanvas c = toChoiceOfGame();
        keys(c, -2);
        download(c);
        assertEquals(29, WheelGame.currentLevel);
        assertEquals("New puzzles every day", String.join(" ", Arrays.copyOf(WheelGame.menuLabels, WheelGame.lineCount)));
        keys(c, -6);
        MidletHarness.frames(c, 20);
        assertEquals(5, WheelGame.state);
        assertEquals(2, WheelGame.gameMode);
        assertEquals(letters(new String(c.loadRecord(3), "ISO-8859-1").split("\n")[0]), board());
    }

    @Test
    public void unreachableOrNonsenseServerOffersRetry() throws Exception {
        WordGameCanvas c = toChoiceOfGame();
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int closed = socket.getLocalPort();
        socket.close();
        proxy(closed);
        keys(c, -2);
        download(c);
        assertEquals(23, WheelGame.currentLevel);
        assertNotNull(c.errorMessage);

        HttpServer nonsense = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        nonsense.createContext("/", ex -> {
            byte[] page = "<html>no puzzles here</html>".getBytes("US-ASCII");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        nonsense.start();
        try {
            proxy(nonsense.getAddress().getPort());
            download(c);
        } finally {
            nonsense.stop(0);
        }
        assertEquals(23, WheelGame.currentLevel);
        assertNull(c.errorMessage);

        proxy(port);
        download(c);
        assertEquals(5, WheelGame.state);
        assertEquals(2, WheelGame.gameMode);
    }
}
