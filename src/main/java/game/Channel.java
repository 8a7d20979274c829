package game;

import java.io.IOException;

/**
 * 通信通道：HttpSession 与 SocketSession 的共同接口。
 *
 * <p>由 {@code new Thread(this)} 运行，故继承 Runnable。
 */
public interface Channel extends Runnable {

    /** 将消息追加到发送缓冲区 */
    void enqueue(String msg);

    /** 清空发送缓冲区 */
    void clearBuffer();

    /** 发送停止指令并停止会话 */
    void stop();

    /** 发送数据并读取响应 */
    void transmit(String data, boolean noResponse) throws IOException;

    /** 获取已用时间文本 */
    String getElapsedText();

    /** 获取已发送字节数 */
    long getSentBytes();

    /** 是否已停止 */
    boolean isStopped();

    /** 获取总流量（发送+接收） */
    long getTotalBytes();

    /** 启动会话 */
    void start();

    /** 断开连接 */
    void disconnect();
}
