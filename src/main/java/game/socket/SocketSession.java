/*
 * Runs the game session over one long-lived TCP connection on its own thread: login opens the
 * connection and exchanges a login message, then run loops every 100 ms, sending buffered messages
 * or an empty heartbeat and dispatching each non-empty reply. Messages go out with writeUTF, and
 * replies come back as length-prefixed strings read by readModifiedUtf or readUTF depending on
 * AppState.encoding. The buffer, streams, counters and thread reference are static and shared by
 * all instances. Any send failure inside the loop ends the session, and failed then makes the next
 * login send prior=1.
 */
package game.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import game.AppState;
import game.Channel;
import game.Defaults;
import game.Dispatcher;
import game.GameConfig;
import game.Log;
import game.NetConfig;

/**
 * Socket 通信通道。
 *
 * <p>职责：
 * <ul>
 *   <li>维护 TCP Socket 连接，循环发送缓冲数据</li>
 *   <li>登录握手：成功后分发响应，失败显示错误</li>
 *   <li>保活心跳：无缓冲数据时定时发送空消息</li>
 * </ul>
 */
public final class SocketSession implements Channel {

    // ---- 实例状态 ----

    /** TCP 连接 */
    private StreamConnection conn = null;

    /** 是否正在关闭 */
    boolean closing = false;

    // ---- 静态状态 ----

    /** 发送缓冲区 */
    static StringBuffer sendBuf = new StringBuffer(200);

    /** 输出流 */
    static DataOutputStream outStream = null;

    /** 输入流 */
    static DataInputStream inStream = null;

    /** 发送字节总数 */
    static long sendBytes = 0;

    /** 接收字节总数 */
    static long recvBytes = 0;

    /** 启动时间戳 */
    static long startTime = 0;

    /** 最后活动时间（用于心跳） */
    static long lastActive = 0;

    /** 上次响应内容 */
    static String lastResponse = null;

    /** 当前工作线程 */
    static Thread thread = null;

    /** 是否已停止 */
    public static boolean stopped = true;

    /** 上次连接是否出错（登录时作为 prior 参数） */
    static boolean failed = false;

    /**
     * Starts the heartbeat clock, so the first empty heartbeat waits a full interval.
     */
    public SocketSession() {
        lastActive = System.currentTimeMillis();
    }

    // ========== 发送缓冲 ==========

    /** 将消息追加到发送缓冲区 */
    public final void enqueue(String msg) {
        // Blocked once closing is set, so the message stop queues stays the last one.
        if (msg == null || closing) return;
        synchronized (sendBuf) {
            // Joins queued messages with '|': "a" then "b" go out as one "a|b".
            if (sendBuf.length() > 0) sendBuf.append('|');
            sendBuf.append(msg);
        }
    }

    /** 清空发送缓冲区 */
    public final void clearBuffer() {
        if (sendBuf.length() > 0) sendBuf.delete(0, sendBuf.length());
    }

    // ========== 连接管理 ==========

    /** 关闭所有流和连接 */
    private final void closeStreams() {
        // All closes share one try block, so an exception stops the sequence at that point.
        try {
            if (inStream != null) {
                inStream.close();
                inStream = null;
            }
            if (outStream != null) {
                outStream.close();
                outStream = null;
            }
            if (conn != null) {
                conn.close();
                conn = null;
            }
        } catch (Exception e) {
        }
        // Clearing thread here is what lets waitForThread return early.
        thread = null;
    }

    /** 停止会话 */
    private final void shutdown() {
        stopped = true;
        closeStreams();
    }

    /**
     * 正常停止会话。
     * 发送停止指令，等待线程自然结束。
     */
    public final void stop() {
        try {
            // The buffer is replaced with the single message "10" and closing blocks more;
            // transmit sets stopped after sending it, so run ends.
            if (!stopped) {
                clearBuffer();
                enqueue(String.valueOf(10)); // 发送停止指令
                closing = true;
                // Waits up to 5000 ms for run to finish, then shutdown closes everything
                // regardless.
                waitForThread();
            }
        } catch (Exception e) {
        }
        shutdown();
    }

    // ========== 网络IO ==========

    /** 读取服务器响应 */
    protected final String readResponse() throws IOException {
        // Without a connection the reply is empty, and run never dispatches an empty reply.
        if (inStream == null) return "";
        // Encoding 0 uses the local decoder; any other value uses the library readUTF.
        if (AppState.encoding == 0) {
            return readModifiedUtf(inStream);
        }
        return inStream.readUTF();
    }

    // ========== 登录握手 ==========

    /**
     * 发送登录指令，等待服务器响应。
     *
     * <p>登录成功则由 {@link Dispatcher} 处理响应，
     * 失败则显示错误对话框并停止会话。
     */
    private final void login() {
        StringBuffer sb = new StringBuffer(100);
        sb.append(27);
        sb.append("&v=" + AppState.version);
        sb.append("&ism=1");
        sb.append("&gameid=");
        sb.append(GameConfig.gameId);
        sb.append("&bishaiflag=");
        sb.append(GameConfig.bishaiFlag);
        sb.append("&prior=");
        // prior is 1 after a run that ended in an exception.
        sb.append(failed ? 1 : 0);
        sb.append("&imgidx=");
        sb.append(GameConfig.imgIdx);
        sb.append("&isAutoStart=" + (AppState.autoStart ? "1" : "0"));
        // transmit here adds nothing to a message, so uid, uiv and uname go into the login message
        // directly.
        sb.append("&uid=" + AppState.uid + "&uiv=" + GameConfig.uiv + "&uname=" + GameConfig.userName);

        // Queued messages are kept only when logging in again after a failure.
        if (!failed) clearBuffer();

        try {
            // connect must come first, since transmit returns without sending while outStream is
            // null.
            connect();
            transmit(sb.toString(), false);

            // Success only if the reply starts with "27", matching the request code; otherwise a
            // dialog is shown and stopped is set.
            if (lastResponse != null && lastResponse.startsWith("27")) {
                Dispatcher.dispatch(lastResponse);
            } else {
                Log.showDialog(
                        "登录失败",
                        "返回数据无效！" + lastResponse,
                        Defaults.getScreen());
                stopped = true;
            }
        } catch (IOException e) {
            Log.showDialog(
                    "登录失败",
                    "连接服务器失败！请登录尝试其它服务器！",
                    Defaults.getScreen());
            stopped = true;
        }
    }

    // ========== 消息传输 ==========

    /**
     * 发送消息并读取响应。
     *
     * @param msg 要发送的消息
     * @param noResponse 是否不需要等待响应
     */
    public final void transmit(String msg, boolean noResponse) throws IOException {
        try {
            Log.debug("send:" + msg);
            // With no open output stream nothing is sent and lastResponse is left unchanged.
            if (outStream == null) return;

            // writeUTF prefixes a two-byte length, the same framing the reply is read with.
            outStream.writeUTF(msg);
            outStream.flush();

            if (!noResponse) {
                lastResponse = readResponse();
            } else {
                // A send that expects no reply also sets stopped, so run's loop ends after it.
                stopped = true;
                lastResponse = null;
            }

            // Counters use string lengths, not encoded byte counts.
            sendBytes += msg.length();
            if (lastResponse != null) {
                recvBytes += lastResponse.length();
            }
        } catch (IOException e) {
            e.printStackTrace();
            lastResponse = null;
            // Errors on a send that expects no reply are swallowed; others reach the caller.
            if (!noResponse) {
                throw e;
            }
        }
    }

    /** 发送消息；消息为 10 时不读取响应 */
    private final void sendMessage(String msg) throws IOException {
        // Only the exact message "10" skips the reply; a batch such as "5|10" still waits for one.
        transmit(msg, String.valueOf(10).equals(msg));
    }

    // ========== 状态查询 ==========

    /** 获取已用时间文本 */
    public final String getElapsedText() {
        // Under 60 s it reports seconds; 125 s yields "2分钟".
        long sec = (System.currentTimeMillis() - startTime) / 1000L;
        return sec < 60L ? sec + "秒" : sec / 60L + "分钟";
    }

    /** 获取已发送字节数 */
    public final long getSentBytes() {
        return sendBytes;
    }

    /** 是否已停止 */
    public final boolean isStopped() {
        return stopped;
    }

    /** 获取总流量（发送+接收） */
    public final long getTotalBytes() {
        return sendBytes + recvBytes;
    }

    // ========== 连接建立 ==========

    /** 建立 TCP 连接 */
    private final void connect() throws IOException {
        // Both streams are opened once and reused for every exchange until closeStreams.
        conn = (StreamConnection) Connector.open(NetConfig.getServerUrl());
        inStream = conn.openDataInputStream();
        outStream = conn.openDataOutputStream();
    }

    // ========== 修改版 UTF-8 解码 ==========

    /**
     * 读取修改版 UTF-8 编码的字符串。
     */
    public static final String readModifiedUtf(DataInputStream in) throws IOException {
        // The first two bytes give the encoded length in bytes, not characters, and that length
        // bounds both the buffer and the decode loop.
        int length = in.readUnsignedShort();
        StringBuffer sb = new StringBuffer(length);
        byte[] buf = new byte[length];

        for (int i = 0; i < length; i++) {
            buf[i] = (byte) in.read();
        }

        int pos = 0;
        while (pos < length) {
            int c = buf[pos] & 0xFF;
            // The high nibble of the lead byte picks the form; nibbles 8 to 11 (continuation
            // bytes) and 15 are rejected.
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // 0xxxxxxx: 单字节字符
                    pos++;
                    sb.append((char) c);
                    break;
                case 12:
                case 13:
                    // 110xxxxx 10xxxxxx: 双字节字符
                    pos += 2;
                    // pos is advanced first, so the bound check covers the whole sequence.
                    if (pos > length) throw new UTFDataFormatException();
                    byte b2 = buf[pos - 1];
                    if ((b2 & 0xC0) != 0x80) throw new UTFDataFormatException();
                    // Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                    sb.append((char) ((c & 0x1F) << 6 | b2 & 0x3F));
                    break;
                case 14:
                    // 1110xxxx 10xxxxxx 10xxxxxx: 三字节字符
                    pos += 3;
                    if (pos > length) throw new UTFDataFormatException();
                    byte b2b = buf[pos - 2];
                    byte b3 = buf[pos - 1];
                    if ((b2b & 0xC0) != 0x80 || (b3 & 0xC0) != 0x80) {
                        throw new UTFDataFormatException();
                    }
                    // Example: 0xE4 0xB8 0xAD gives 0x4000 | 0xE00 | 0x2D = 0x4E2D.
                    sb.append((char) ((c & 0x0F) << 12 | (b2b & 0x3F) << 6 | b3 & 0x3F));
                    break;
                default:
                    throw new UTFDataFormatException();
            }
        }
        return new String(sb);
    }

    // ========== 主循环 ==========

    /**
     * 会话主循环。
     *
     * <ol>
     *   <li>登录握手</li>
     *   <li>循环：发送缓冲消息 → 检查心跳 → 读取响应 → 分发</li>
     * </ol>
     */
    public final void run() {
        try {
            // A failed login sets stopped, so the loop is skipped and the streams are closed.
            login();

            while (!stopped) {
                lastResponse = null;

                if (!stopped) {
                    if (sendBuf.length() > 0) {
                        // 有待发送的缓冲数据
                        try {
                            String msg;
                            // Copying and clearing under the lock means messages enqueued at the
                            // same time are neither lost nor repeated.
                            synchronized (sendBuf) {
                                msg = sendBuf.toString();
                                clearBuffer();
                            }
                            sendMessage(msg);
                            lastActive = System.currentTimeMillis();
                        } catch (IOException e) {
                            // A send failure is rethrown and ends the loop through the outer
                            // catch.
                            throw new IOException(e.getMessage());
                        }
                    } else if (!closing && System.currentTimeMillis() - lastActive >= NetConfig.heartbeatInterval) {
                        // 保活心跳
                        transmit("", false);
                        // Reached only if the empty heartbeat got through; its failure ends the
                        // session, and a non-empty reply to it is dispatched below.
                        lastActive = System.currentTimeMillis();
                    }
                }

                // 处理响应
                if (!stopped && lastResponse != null && lastResponse.length() > 0) {
                    try {
                        // Dispatch errors are only logged, so one bad reply does not stop the
                        // loop.
                        Dispatcher.dispatch(lastResponse);
                    } catch (Exception e) {
                        Log.debug("read:" + lastResponse + ",error:" + e + ".msg:" + e.getMessage());
                        e.printStackTrace();
                    }
                }

                if (!stopped) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            // Marks the failure, so the next login sends prior=1 and keeps queued messages.
            failed = true;
            Log.getInstance().showMessage("网络错误，请尝试重连！");
        }
        // closeStreams also clears thread, releasing any waiter.
        closeStreams();
    }

    // ========== 连接控制 ==========

    /** 启动会话 */
    public final void start() {
        // startTime is set only on the first start, so elapsed time spans restarts.
        if (startTime == 0) startTime = System.currentTimeMillis();
        startThread(false);
    }

    /** 启动工作线程 */
    private final void startThread(boolean flag) {
        try {
            closing = false;
            // stopped turns from true to false just before start, so run's loop sees a live
            // session.
            stopped = true;
            thread = new Thread(this);
            stopped = false;
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            shutdown();
        }
    }

    /** 断开连接 */
    public final void disconnect() {
        // No message is sent and the loop ends at its next check; failed is cleared so the next
        // login sends prior=0.
        stopped = true;
        waitForThread();
        failed = false;
    }

    /** 等待线程结束 */
    final void waitForThread() {
        long start = System.currentTimeMillis();
        // Gives up after 5000 ms.
        while (thread != null && System.currentTimeMillis() - start < 5000L) {
            Thread.yield();
        }
    }
}
