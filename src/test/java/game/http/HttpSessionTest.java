/*
 * Runs the HTTP channel end to end through GameHarness with Checksum set to 1, logging in afresh
 * before every test. The assertions read the requests as the server printed them and the lines
 * that Dispatcher appended to the screen.
 */
package game.http;

import static game.GameHarness.await;
import static game.GameHarness.channel;
import static game.GameHarness.passed;
import static game.GameHarness.press;
import static game.GameHarness.requestsWithin;
import static game.GameHarness.lastLine;
import static game.GameHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.AppState;
import game.GameConfig;
import game.GameHarness;
import game.NetConfig;

/** The HTTP channel, run by the MIDlet with Checksum: 1 against the stand-in server. */
public class HttpSessionTest {

    private String login;

    @BeforeClass
    public static void boot() throws Exception {
        GameHarness.startServer();
        GameHarness.boot("http://127.0.0.1:" + GameHarness.HTTP_PORT + "/", "1");
        // A ten-minute interval keeps heartbeats out of the requests the tests count, except where
        // a test lowers it.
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
        // The login fields go in this fixed order, and uname comes from game.jad; only the start
        // of uid= is checked, not its value.
        assertTrue(login, login.startsWith("27&v=1.0.0&ism=1&gameid=0&bishaiflag=0&prior=0&imgidx=0&isAutoStart=0"
                + "&uname=player&uid="));
        // With checksums on, the server's reply echoes the request's vtime and vlen, so only the
        // start of the line is fixed.
        assertTrue(lastLine().startsWith("27&uid=" + AppState.uid + "&vtime="));
    }

    @Test
    public void queuedMessagesGoOutAsOneBatchAndTheReplyIsShown() throws Exception {
        // Holding sendBuf's monitor across both presses keeps any code that synchronizes on it
        // from running in between, so both messages are expected in one request.
        synchronized (HttpSession.sendBuf) {
            press("发送", "first");
            press("发送", "second");
        }
        assertEquals("", GameHarness.input());
        String batch = await("first");
        // Messages are joined by '|', and uid, uiv and vtime are appended once, after the last
        // one: "first|second&uid=5&uiv=0&vtime=...".
        assertTrue(batch, batch.startsWith("first|second&uid=" + AppState.uid + "&uiv=0&vtime="));
        waitFor("reply shown", () -> lastLine().startsWith("second&ok=1&vtime="));
    }

    @Test
    public void heartbeatAfterTheIntervalWhileStatusAboveMinus600() throws Exception {
        try {
            NetConfig.heartbeatInterval = 200;
            String beat = await("8&");
            // The heartbeat carries no vtime or vlen, unlike queued messages.
            assertEquals("8&uid=" + AppState.uid + "&uiv=0", beat);
            GameConfig.status = -600;
            // -600 is not above -600, so heartbeats stop; this first call throws away any that
            // were already sent, and the next 800 ms must bring none.
            requestsWithin(300);
            assertEquals("[]", requestsWithin(800).toString());
        } finally {
            NetConfig.heartbeatInterval = 600000;
            GameConfig.status = 0;
        }
    }

    @Test
    public void checksumIsSentAndAReplyWithoutItIsRetriedOnceThenDropped() throws Exception {
        channel().enqueue("check");
        String request = await("check");
        int end = request.indexOf("&vtime=");
        // vlen is the length of the request before "&vtime=": for "check&uid=5&uiv=0&vtime=..." it
        // is 17.
        assertTrue(request, request.endsWith("&vlen=" + end));
        waitFor("checked reply dispatched", () -> lastLine().equals("check&ok=1" + request.substring(end) + "\n"));

        // The stand-in answers nothing to code 10, so that reply echoes neither field.
        channel().enqueue("10&x=1");
        await("10&x=1");
        // The same request twice is one retry. An empty passed list before "after" shows that no
        // third try was made and that the session carried on.
        await("10&x=1");
        channel().enqueue("after");
        await("after");
        assertEquals("[]", passed.toString());
        assertFalse(channel().isStopped());

        try {
            HttpSession.checksumEnabled = false;
            channel().enqueue("10&y=1");
            // Without checksums the request ends after uiv, and its empty reply is not retried.
            assertEquals("10&y=1&uid=" + AppState.uid + "&uiv=0", await("10&y=1"));
            channel().enqueue("after");
            await("after");
            assertEquals("[]", passed.toString());
        } finally {
            HttpSession.checksumEnabled = true;
        }
    }

    @Test
    public void nothingIsSentWhilePaused() throws Exception {
        GameHarness.pause();
        channel().enqueue("held");
        assertEquals("[]", requestsWithin(500).toString());
        // resume only clears paused, since the channel already exists, and the held message then
        // goes out.
        GameHarness.resume();
        await("held");
    }

    @Test
    public void stopSends10AndEndsTheSession() throws Exception {
        channel().stop();
        assertTrue(await("10").startsWith("10&uid="));
        assertTrue(channel().isStopped());
    }

    @Test
    public void loginFailsWithoutAServerOrWithAReplyOtherThan27() throws Exception {
        GameHarness.assertLoginFailures("http://127.0.0.1:" + GameHarness.freePort() + "/");
    }

    @Test
    public void afterDisconnectTheLoginIsFreshAndTheQueueEmptied() throws Exception {
        GameHarness.assertDisconnectEmptiesTheQueue();
    }

    @Test
    public void trafficCountsWhatIsSentAndReceived() throws Exception {
        long sent = channel().getSentBytes();
        long total = channel().getTotalBytes();
        channel().enqueue("count");
        String request = await("count");
        String reply = "count&ok=1" + request.substring(request.indexOf("&vtime="));
        // The message is ASCII, so String.length equals its UTF-8 byte count; total traffic grows
        // by request plus reply, and sent bytes by the request alone.
        waitFor("reply counted", () -> channel().getTotalBytes() - total == request.length() + reply.length());
        assertEquals(request.length(), channel().getSentBytes() - sent);
        assertTrue(channel().getElapsedText().matches("\\d+秒"));
    }
}
