/*
 * Runs a polling game session over HTTP on its own thread: run first logs in, then every 100 ms
 * sends whatever enqueue has gathered in the shared buffer, or a heartbeat when idle, and passes
 * each non-empty reply to Dispatcher. Each exchange in transmit opens a fresh connection, writes
 * one request, reads one reply into lastResponse and closes everything again. The buffer, streams,
 * counters, timers and thread reference are static, so all instances share them. startThread
 * creates the thread, and stop or disconnect signal it through closing and stopped, then spin
 * until run clears thread or a time limit passes.
 */
package game.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

import game.AppState;
import game.Channel;
import game.Defaults;
import game.Dispatcher;
import game.GameConfig;
import game.Log;
import game.NetConfig;
import game.NetUtil;

/**
 * HTTP 通信通道。
 *
 * <p>职责：
 * <ul>
 *   <li>维护 HTTP 连接，循环发送缓冲数据</li>
 *   <li>登录握手、心跳保活、消息发送</li>
 *   <li>校验机制（时间戳 + 长度）</li>
 * </ul>
 */
public final class HttpSession implements Channel {

    // ---- 实例状态 ----

    /** HTTP 连接 */
    private HttpConnection conn = null;

    /** 是否正在关闭 */
    boolean closing = false;

    // ---- 静态状态 ----

    /** 发送数据缓冲区 */
    static StringBuffer sendBuf = new StringBuffer(200);

    /** 输出流 */
    static OutputStream outStream = null;

    /** 输入流 */
    static DataInputStream inStream = null;

    /** 发送字节总数 */
    static long sendBytes = 0;

    /** 接收字节总数 */
    static long recvBytes = 0;

    /** 启动时间戳 */
    static long startTime = 0;

    /** 请求停止时间 */
    static long stopTime = 0;

    /** 最后活动时间 */
    static long lastActive = 0;

    /** 上次响应内容 */
    static String lastResponse = null;

    /** 当前工作线程 */
    static Thread thread = null;

    /** 是否已停止 */
    public static boolean stopped = true;

    /** 是否正在重连 */
    static boolean reconnecting = false;

    /** 校验机制开关 */
    public static boolean checksumEnabled = false;

    /**
     * Starts the heartbeat clock at construction, so the first idle heartbeat waits a full
     * NetConfig.heartbeatInterval.
     */
    public HttpSession() {
        lastActive = System.currentTimeMillis();
    }

    // ========== 发送缓冲 ==========

    /** 将消息追加到发送缓冲区 */
    public final void enqueue(String msg) {
        // Messages are dropped once closing is set, so the message stop queues stays the last one.
        if (msg == null || closing) return;
        synchronized (sendBuf) {
            // Queued messages are joined with '|' so one request carries several: enqueuing "a"
            // then "b" sends "a|b".
            if (sendBuf.length() > 0) sendBuf.append('|');
            sendBuf.append(msg);
        }
    }

    /** 清空发送缓冲区 */
    public final void clearBuffer() {
        // Callers that race with enqueue, as run does, hold the sendBuf lock around this call.
        if (sendBuf.length() > 0) sendBuf.delete(0, sendBuf.length());
    }

    // ========== 连接管理 ==========

    /** 关闭 HTTP 连接和所有流 */
    private final void closeStreams() {
        // Each close is tried on its own with its failure ignored, so one broken stream does not
        // keep the others or the connection open; references are nulled so later calls see no old
        // stream.
        if (outStream != null) {
            try {
                outStream.close();
            } catch (Exception e) {
            }
            outStream = null;
        }
        if (inStream != null) {
            try {
                inStream.close();
            } catch (Exception e) {
            }
            inStream = null;
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
            }
        }
        conn = null;
    }

    /** 停止会话 */
    private final void shutdown() {
        // Setting stopped before closing makes run's loop end at its next check.
        stopped = true;
        closeStreams();
    }

    /**
     * 正常停止会话。
     * 发送停止指令，等待线程自然结束。
     */
    public final void stop() {
        try {
            // Only a running session is asked to stop: the buffer is emptied, "10" is queued as
            // its only content, and closing then blocks further enqueues.
            if (!stopped) {
                clearBuffer();
                enqueue(String.valueOf(10)); // 发送停止指令
                closing = true;
                // stopTime drives both the wait below and run's own 3000 ms cut-off once closing
                // is set.
                stopTime = System.currentTimeMillis();
                // Spins up to 2000 ms for run to send the queued message and clear thread;
                // shutdown then runs whether or not the thread ended.
                while (thread != null && System.currentTimeMillis() - stopTime < 2000) {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
        }
        shutdown();
    }

    // ========== 登录握手 ==========

    /**
     * 发送登录指令，等待服务器响应。
     *
     * <p>登录成功则由 Dispatcher 处理响应，
     * 失败则显示错误对话框并停止会话。
     */
    private final void login() {
        // Drops any stream left from an earlier exchange; queued messages are kept only on a
        // reconnect, so they still go out afterwards.
        closeStreams();
        if (!reconnecting) clearBuffer();

        StringBuffer sb = new StringBuffer(100);
        sb.append(27);
        sb.append("&v=" + AppState.version);
        sb.append("&ism=1");
        sb.append("&gameid=");
        sb.append(GameConfig.gameId);
        sb.append("&bishaiflag=");
        sb.append(GameConfig.bishaiFlag);
        sb.append("&prior=");
        // prior is 1 after a run that ended in an exception, because run's catch sets
        // reconnecting.
        sb.append(reconnecting ? 1 : 0);
        sb.append("&imgidx=");
        sb.append(GameConfig.imgIdx);
        sb.append("&isAutoStart=" + (AppState.autoStart ? "1" : "0"));
        sb.append("&uname=" + GameConfig.userName);

        try {
            // The login request goes through transmit like any other, so it also gets uid, uiv
            // and, when enabled, the checksum fields.
            transmit(sb.toString(), false);

            // Only a reply starting with "27", the same code the request starts with, counts as
            // success; anything else, a null reply included, shows the dialog and sets stopped so
            // run skips its loop.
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
            Log.debug("连接服务器失败！" + e.getMessage() + e);
            Log.showDialog(
                    "登录失败",
                    "连接服务器失败！请登录尝试其它服务器！",
                    Defaults.getScreen());
            stopped = true;
        }
    }

    // ========== 网络通讯 ==========

    /**
     * 通过 HTTP 发送数据并读取响应。
     *
     * @param data 请求数据
     * @param noResponse 是否不需要等待响应
     * @throws IOException 通信失败
     */
    public final void transmit(String data, boolean noResponse) throws IOException {
        // error keeps the first failure; every later step checks it and is skipped, so one
        // IOException with that text is thrown only after the streams are closed.
        String error = null;
        long reqTime = System.currentTimeMillis();
        int checkLen = 0;

        // 建立连接
        try {
            conn = NetUtil.openConnection();
        } catch (Exception e) {
            error = "HC.open.error" + e.getMessage() + e;
        }

        // 发送请求
        if (error == null) {
            // uid and uiv are added to every request before the checksum fields, so they count
            // toward vlen.
            data = data + "&uid=" + AppState.uid + "&uiv=" + GameConfig.uiv;
            // Requests starting with "8&" get no checksum. vlen is the length before the suffix: a
            // 17-character request gets "&vtime=<reqTime>&vlen=17", and the reply must echo both
            // values.
            if (checksumEnabled && !data.startsWith("8&")) {
                checkLen = data.length();
                data = data + "&vtime=" + reqTime + "&vlen=" + checkLen;
            }
            try {
                outStream = NetUtil.sendRequest(conn, data);
                // sendBytes counts characters of the full request, appended fields included, not
                // encoded bytes.
                sendBytes += data.length();
            } catch (Exception e) {
                error = "HC.send.error" + e.getMessage() + e;
            }
        }

        // 打开输入流
        if (error == null) {
            try {
                inStream = conn.openDataInputStream();
            } catch (Exception e) {
                error = "DIS.open.error:" + e.getMessage() + e;
            }
        }

        // 读取响应
        try {
            // A noResponse call reads nothing, leaving lastResponse as it was.
            if (error == null && !noResponse) {
                lastResponse = NetUtil.readResponse(inStream, -1L);
            }
        } catch (Exception e) {
            error = "read DIS.error:" + e.getMessage() + e;
        }

        // 校验
        if (error == null && checksumEnabled && !noResponse && !data.startsWith("8&")) {
            NetUtil parser = new NetUtil();
            boolean found = false;
            // A reply of '|'-separated parts passes if any part parses to matching vtime and vlen;
            // a reply without '|' must match as a whole.
            int sep = lastResponse.indexOf('|');

            // 逐段解析响应，查找与本次请求匹配的校验字段
            search: {
                if (sep != -1) {
                    int len = lastResponse.length();
                    int start = 0;
                    do {
                        // Running past the end without a match leaves the labelled block with
                        // found still false.
                        if (start >= len) break search;
                        String part = lastResponse.substring(start, sep);
                        start = sep + 1;
                        sep = lastResponse.indexOf('|', start + 1);
                        // The last part runs to the end of the reply.
                        if (sep == -1) sep = len;

                        parser.parse(part);
                    } while (!String.valueOf(reqTime).equals(parser.get("vtime"))
                            || !String.valueOf(checkLen).equals(parser.get("vlen")));
                    // Reached only once a part has matched both fields.
                    found = true;
                } else {
                    parser.parse(lastResponse);
                    if (String.valueOf(reqTime).equals(parser.get("vtime"))
                            && String.valueOf(checkLen).equals(parser.get("vlen"))) {
                        found = true;
                    }
                }
            }

            if (!found) {
                error = "校验出错: ReadOutStr:" + lastResponse + ",str=" + data;
            }
        }

        // 更新流量统计
        if (lastResponse != null) {
            // recvBytes also counts characters, not bytes.
            recvBytes += lastResponse.length();
        }

        // Connections are never reused: every exchange closes its streams and connection here, on
        // success or failure.
        closeStreams();

        if (error != null) {
            Log.debug(error);
            throw new IOException(error);
        }
    }

    // ========== 消息发送（带重试） ==========

    private final void sendMessage(String msg) throws IOException {
        // The message "10" is sent without waiting for a reply, and once it is sent, clearing
        // thread lets stop's wait end at once.
        boolean noResponse = String.valueOf(10).equals(msg);

        try {
            transmit(msg, noResponse);
            if (noResponse) {
                lastResponse = null;
                thread = null;
            }
        } catch (Exception e) {
            closeStreams();
            // A failed ordinary message is retried once after 200 ms; a second failure rethrows
            // with the first error's message. A failed "10" is not retried.
            if (!noResponse) {
                try {
                    try {
                        Thread.sleep(200L);
                    } catch (Exception e2) {
                        Log.debug("sleep.error" + e2.getMessage());
                    }
                    Log.debug("doSendOutStr重试");
                    transmit(msg, noResponse);
                    Log.debug("doSendOutStr重试.sucessed");
                    closeStreams();
                } catch (Exception e2) {
                    Log.debug("doSendOutStr重试.fail");
                    closeStreams();
                    e2.printStackTrace();
                    throw new IOException(e.getMessage());
                }
            } else {
                throw new IOException(e.getMessage());
            }
        }
    }

    // ========== 状态查询 ==========

    /** 获取已用时间 */
    public final String getElapsedText() {
        // Minutes are truncated: 45 s gives "45秒", 125 s gives "2分钟".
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

    // ========== 主循环 ==========

    /**
     * 会话主循环。
     *
     * <ol>
     *   <li>登录握手</li>
     *   <li>循环：检查超时 → 发送缓冲消息 → 保活心跳 → 读取响应 → 分发</li>
     * </ol>
     */
    public final void run() {
        try {
            // A failed login sets stopped, so the loop below never runs.
            login();

            while (!stopped) {
                // 超时检查
                if (closing && System.currentTimeMillis() - stopTime >= 3000) {
                    // After stop sets closing, the loop quits on its own after 3000 ms even if the
                    // queued message was never sent.
                    stopped = true;
                }

                // Cleared on each pass, so a reply is dispatched at most once and only on the pass
                // that produced it.
                lastResponse = null;

                // While AppState.paused is set, nothing is sent or dispatched, though the loop
                // keeps polling.
                if (!stopped && !AppState.paused) {
                    if (sendBuf.length() > 0) {
                        // 有待发送的缓冲数据
                        try {
                            String msg;
                            // Copying and clearing under one lock means a message enqueued in
                            // between is neither lost nor sent twice.
                            synchronized (sendBuf) {
                                msg = sendBuf.toString();
                                clearBuffer();
                            }
                            sendMessage(msg);
                            lastActive = System.currentTimeMillis();
                        } catch (IOException e) {
                            Log.debug("SendData:" + e);
                            // A failed batch is dropped, since the buffer was already cleared, and
                            // the loop waits 500 ms and carries on.
                            Thread.sleep(500L);
                        }
                    } else if (GameConfig.status > -600 && !closing) {
                        // 无缓冲数据时保活心跳
                        if (System.currentTimeMillis() - lastActive >= NetConfig.heartbeatInterval) {
                            try {
                                // lastActive is reset even when the heartbeat fails, so an
                                // unreachable server is tried only once per interval.
                                transmit(String.valueOf(8), false);
                                lastActive = System.currentTimeMillis();
                            } catch (Exception e) {
                                lastActive = System.currentTimeMillis();
                                Log.debug("SendActive:" + e);
                            }
                        }
                    }
                }

                // 处理响应
                if (!stopped && !AppState.paused && lastResponse != null && lastResponse.length() > 0) {
                    try {
                        // Dispatch errors are logged and swallowed, so one bad reply does not end
                        // the session.
                        Dispatcher.dispatch(lastResponse);
                    } catch (Exception e) {
                        Log.debug("read:" + lastResponse + ",error:" + e);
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
            // Any exception escaping the loop sets reconnecting, so the next login sends prior=1
            // and keeps queued messages.
            reconnecting = true;
            Log.debug("网络错误，请尝试重连！" + e.getMessage() + e);
            Log.getInstance().showMessage("网络错误，请尝试重连！");
        }

        closeStreams();
        // Clearing thread is what ends the waits in stop and waitForThread.
        thread = null;
    }

    // ========== 连接控制 ==========

    /** 启动会话 */
    public final void start() {
        // Elapsed time is measured from the latest start.
        startTime = System.currentTimeMillis();
        startThread(false);
    }

    /**
     * 启动工作线程。
     *
     * @param flag 未使用
     */
    private final void startThread(boolean flag) {
        try {
            closing = false;
            // stopped stays true while the Thread is built and turns false just before it starts,
            // so run sees a live session at its first check; if either step throws, shutdown
            // leaves it stopped.
            stopped = true;
            thread = new Thread(this);
            stopped = false;
            thread.start();
        } catch (Exception e) {
            Log.debug("startThread" + e);
            e.printStackTrace();
            shutdown();
        }
    }

    /** 断开连接 */
    public final void disconnect() {
        // No message is sent: the thread ends after its current pass, and reconnecting is reset so
        // the next login sends prior=0 and empties the buffer.
        stopped = true;
        waitForThread();
        reconnecting = false;
    }

    /** 等待线程结束 */
    final void waitForThread() {
        long start = System.currentTimeMillis();
        // Returns after 2000 ms even if the thread is still running.
        while (thread != null && System.currentTimeMillis() - start < 2000L) {
            Thread.yield();
        }
    }
}
