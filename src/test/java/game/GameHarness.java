/*
 * Drives the game end to end inside one JVM. startServer runs stubs/GameServer.java as a child
 * process and queues each request it prints. boot then starts GameMIDlet under MicroEmulator with
 * a patched copy of game.jad, so startServer must come first. The queue, the MIDlet and the ports
 * are static and shared by every test in a run, and each await consumes what it reads.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs stubs/GameServer.java and boots game.GameMIDlet in MicroEmulator against it, in this JVM. */
public final class GameHarness {

    public static final int HTTP_PORT = freePort();
    public static final int TCP_PORT = freePort();
    /** What the stand-in printed as requests, in order. */
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /** The requests that the last {@link #await} passed over. */
    public static final List<String> passed = new ArrayList<>();
    private static Process server;
    private static GameMIDlet midlet;

    /**
     * Binding port 0 lets the OS pick a free port, which is released again when the socket closes
     * on return.
     */
    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void startServer() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // Launches the server source file with the java binary of the running JDK; because stderr
        // is merged into stdout, a compile error shows up as the first line in the assertion
        // message below.
        server = new ProcessBuilder(java, "stubs/GameServer.java", "" + HTTP_PORT, "" + TCP_PORT)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        assertTrue("stand-in did not start: " + first, first != null && first.startsWith("listening"));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    // Each printed line looks like "http: 27&..." or "tcp: 27&...", so cutting
                    // through ": " keeps only the request itself.
                    requests.add(line.substring(line.indexOf(": ") + 2));
                }
            } catch (Exception e) {
                // the stand-in was stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public static void stopServer() throws Exception {
        server.destroy();
        // Waiting for the exit frees the ports before a later startServer binds the same HTTP_PORT
        // and TCP_PORT again.
        server.waitFor();
    }

    /** Boots the MIDlet with game.jad, its Server-Url and Checksum replaced, and waits for its login. */
    public static void boot(String serverUrl, String checksum) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("game.jad"), StandardCharsets.UTF_8)) {
            // Only lines that game.jad already has are replaced; a missing Server-Url or Checksum
            // line is not added.
            if (line.startsWith("Server-Url:")) line = "Server-Url: " + serverUrl;
            if (line.startsWith("Checksum:")) line = "Checksum: " + checksum;
            lines.add(line);
        }
        Files.write(jad.toPath(), lines, StandardCharsets.UTF_8);
        // With the system class loader, the MIDlet's classes are the ones the test has loaded,
        // which lets the tests read and set statics such as AppState, NetConfig and Defaults
        // directly.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.GameMIDlet",
                "--propertiesjad", jad.getPath()});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        await("27&");
    }

    public static Channel channel() {
        return midlet.channel;
    }

    /** Types text into the main screen's field and presses the command with that label. */
    public static void press(String label, String text) {
        // The field is set before any command, not only for 发送; a label that matches no command
        // presses nothing.
        midlet.input.setString(text);
        Command[] commands = {midlet.sendCommand, midlet.disconnectCommand, midlet.reconnectCommand, midlet.exitCommand};
        for (Command command : commands) {
            if (command.getLabel().equals(label)) midlet.commandAction(command, Defaults.getScreen());
        }
    }

    public static String input() {
        return midlet.input.getString();
    }

    public static void pause() {
        midlet.pauseApp();
    }

    public static void resume() {
        midlet.startApp();
    }

    /** Waits for the next request that starts with prefix; the ones before it go to {@link #passed}. */
    public static String await(String prefix) throws InterruptedException {
        // Each call starts passed afresh, and every request it skips is taken off the queue for
        // good.
        passed.clear();
        long end = System.currentTimeMillis() + 10000;
        // The 10-second deadline covers all polls together; once it has passed, poll's
        // non-positive timeout returns null at once if nothing is queued. An empty prefix matches
        // any request.
        for (String request; (request = requests.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (request.startsWith(prefix)) return request;
            passed.add(request);
        }
        fail("no request starting with '" + prefix + "'; got " + passed);
        return null;
    }

    /** The requests that reach the stand-in within the given time. */
    public static List<String> requestsWithin(long millis) throws InterruptedException {
        Thread.sleep(millis);
        List<String> got = new ArrayList<>();
        // Drains everything queued, including requests that arrived before this call, so a first
        // call can serve to flush them.
        requests.drainTo(got);
        return got;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The last line that Dispatcher put on the main screen. */
    public static String lastLine() {
        Form screen = Defaults.getScreen();
        // Form.append(String) adds a StringItem, so each dispatched line comes back with its
        // trailing "\n"; before any line has been added, the last item is the TextField and the
        // cast fails.
        return ((StringItem) screen.get(screen.size() - 1)).getText();
    }

    /** Waits until an Alert with that text (and title, where not null) is shown. */
    public static void awaitAlert(String title, String text) throws InterruptedException {
        waitFor("alert " + text, () -> {
            Displayable current = Defaults.display.getCurrent();
            // The text only has to be a prefix, so a dialog that adds detail after it still
            // matches.
            return current instanceof Alert && ((Alert) current).getString().startsWith(text)
                    && (title == null || title.equals(current.getTitle()));
        });
    }

    /** Back to the main screen, then a fresh session: disconnect, start, and the login request once its reply is handled. */
    public static String relogin() throws InterruptedException {
        // Showing the Form first clears any Alert left by an earlier test, which would otherwise
        // satisfy the wait below at once.
        Defaults.display.setCurrent(Defaults.getScreen());
        int shown = Defaults.getScreen().size();
        channel().disconnect();
        channel().start();
        String login = await("27&");
        // The Alert branch lets a failing login end the wait instead of timing out, and shown
        // counts only the lines added after this relogin began.
        waitFor("the login reply", () -> Defaults.getScreen().size() > shown && lastLine().startsWith("27&")
                || Defaults.display.getCurrent() instanceof Alert);
        return login;
    }

    /** No server, then a reply other than 27: each shows the 登录失败 dialog and stops the session. */
    public static void assertLoginFailures(String noServerUrl) throws InterruptedException {
        String url = NetConfig.serverUrl;
        try {
            NetConfig.serverUrl = noServerUrl;
            channel().disconnect();
            channel().start();
            awaitAlert("登录失败", "连接服务器失败！");
            waitFor("session stopped", () -> channel().isStopped());
        } finally {
            NetConfig.serverUrl = url;
        }
        try {
            // An empty user name makes the server answer 0&error=uname, and the dialog is expected
            // to show that reply right after its own text.
            GameConfig.userName = "";
            relogin();
            awaitAlert("登录失败", "返回数据无效！0&error=uname");
            waitFor("session stopped", () -> channel().isStopped());
        } finally {
            GameConfig.userName = "player";
        }
    }

    /** After disconnect() the next start() logs in with prior=0 and drops what was queued. */
    public static void assertDisconnectEmptiesTheQueue() throws InterruptedException {
        channel().disconnect();
        // Queued between disconnect and start, this message must never be sent: passed has to stay
        // empty up to "after".
        channel().enqueue("dropped");
        channel().start();
        assertTrue(await("27&").contains("&prior=0&"));
        channel().enqueue("after");
        await("after");
        assertEquals("[]", passed.toString());
    }
}
