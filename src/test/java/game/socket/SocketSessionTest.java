/*
 * Runs the socket channel end to end through GameHarness with Checksum set to 0, logging in afresh
 * before every test. It also checks SocketSession.readModifiedUtf directly on hand-built frames.
 */
package game.socket;

import static game.GameHarness.await;
import static game.GameHarness.awaitAlert;
import static game.GameHarness.channel;
import static game.GameHarness.press;
import static game.GameHarness.lastLine;
import static game.GameHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.UTFDataFormatException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.AppState;
import game.GameHarness;
import game.NetConfig;

/** The socket channel, run by the MIDlet against the stand-in server. */
public class SocketSessionTest {

    private String login;

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.startServer();
        GameHarness.boot("socket://127.0.0.1:" + GameHarness.TCP_PORT, "0");
        NetConfig.heartbeatInterval = 600000;
    }

    @AfterClass
    public static void stopServer() throws Exception {
        GameHarness.stopServer();
    }

    @Before
    public void relogin() throws Exception {
        login = GameHarness.relogin();
    }

    @Test
    public void loginSendsTheSettingsAndDispatchesTheReply() throws Exception {
        // Unlike over HTTP, the socket login puts uid and uiv before uname, and the whole request
        // must match exactly.
        assertTrue(login, login.matches("27&v=1\\.0\\.0&ism=1&gameid=0&bishaiflag=0&prior=0&imgidx=0&isAutoStart=0"
                + "&uid=\\d+&uiv=0&uname=player"));
        // No vtime or vlen is sent here, so the reply comes back without an echo.
        assertEquals("27&uid=" + AppState.uid + "\n", lastLine());
    }

    @Test
    public void queuedMessagesGoOutAsOneFrameAndTheReplyIsShown() throws Exception {
        synchronized (SocketSession.sendBuf) {
            press("发送", "first");
            press("发送", "second");
        }
        // Over the socket the batch is just the messages joined by '|', with nothing appended.
        assertEquals("first|second", await("first"));
        waitFor("reply shown", () -> lastLine().equals("second&ok=1\n"));
    }

    @Test
    public void heartbeatIsAnEmptyMessageAfterTheInterval() throws Exception {
        try {
            NetConfig.heartbeatInterval = 200;
            // The empty prefix accepts the first request of any kind, and that request must be the
            // empty heartbeat frame.
            assertEquals("", await(""));
        } finally {
            NetConfig.heartbeatInterval = 600000;
        }
    }

    @Test
    public void repliesAreDecodedByEitherReader() throws Exception {
        channel().enqueue("你好");
        // AppState.encoding 0 decodes with readModifiedUtf and 1 with readUTF; both must read the
        // same three-byte Chinese characters.
        waitFor("modified UTF-8 reply", () -> lastLine().equals("你好&ok=1\n"));
        try {
            AppState.encoding = 1;
            channel().enqueue("世界");
            waitFor("readUTF reply", () -> lastLine().equals("世界&ok=1\n"));
        } finally {
            AppState.encoding = 0;
        }
    }

    @Test
    public void readModifiedUtfRejectsBadAndCutOffSequences() throws Exception {
        // The first two bytes are the big-endian length, 6 here: 'a' takes one byte, C3 A9 take
        // two for é, and E4 B8 AD take three for 中.
        assertEquals("aé中", SocketSession.readModifiedUtf(frame(0, 6, 'a', 0xC3, 0xA9, 0xE4, 0xB8, 0xAD)));
        int[][] bad = {
            {0, 1, 0x80},             // a continuation byte as lead
            {0, 1, 0xF0},             // 1111xxxx lead
            {0, 2, 0xC3, 0x41},       // bad continuation
            {0, 2, 0xE4, 0xB8},       // three-byte sequence cut off by the length
            {0, 3, 'a'},              // stream ends before the length
        };
        // Every case must fail with UTFDataFormatException, including the stream that ends early,
        // for which DataInputStream.readUTF would throw EOFException instead.
        for (int[] bytes : bad) {
            try {
                SocketSession.readModifiedUtf(frame(bytes));
                fail("accepted " + java.util.Arrays.toString(bytes));
            } catch (UTFDataFormatException expected) {
            }
        }
    }

    private static DataInputStream frame(int... bytes) {
        byte[] data = new byte[bytes.length];
        // The cast keeps the low eight bits, so values such as 0xC3 become negative bytes, as they
        // are on the wire.
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void stopSends10AndEndsTheSession() throws Exception {
        channel().stop();
        // Over the socket the stop message is a bare "10" with no uid.
        assertEquals("10", await("10"));
        assertTrue(channel().isStopped());
    }

    @Test
    public void loginFailsWithoutAServerOrWithAReplyOtherThan27() throws Exception {
        GameHarness.assertLoginFailures("socket://127.0.0.1:" + GameHarness.freePort());
    }

    @Test
    public void aDroppedConnectionIsANetworkErrorAndTheNextStartResumes() throws Exception {
        try {
            // A short heartbeat interval makes the session use the dead connection soon, so the
            // network error shows up quickly.
            NetConfig.heartbeatInterval = 200;
            GameHarness.stopServer();
            awaitAlert(null, "网络错误，请尝试重连！");
        } finally {
            NetConfig.heartbeatInterval = 600000;
        }
        channel().enqueue("kept");
        // The server restarts on the same ports. A start() after a dropped connection resumes with
        // prior=1 and still sends what was queued, unlike disconnect, which empties the queue.
        GameHarness.startServer();
        channel().start();
        assertTrue(await("27&").contains("&prior=1&"));
        await("kept");
        GameHarness.assertDisconnectEmptiesTheQueue();
    }

    @Test
    public void trafficCountsWhatIsSentAndReceived() throws Exception {
        long sent = channel().getSentBytes();
        long total = channel().getTotalBytes();
        channel().enqueue("count");
        // Only payload characters count, 5 for "count" and 10 for "count&ok=1", without the
        // two-byte length prefix of each frame.
        waitFor("reply counted", () -> channel().getTotalBytes() - total == "count".length() + "count&ok=1".length());
        assertEquals("count".length(), channel().getSentBytes() - sent);
        assertTrue(channel().getElapsedText().matches("\\d+秒"));
    }
}
