/*
 * Static network settings: the server URL, filled from the JAD by startApp, and the heartbeat
 * interval.
 */
package game;

/**
 * 网络配置。
 */
public final class NetConfig {

    /** 心跳间隔（毫秒） */
    public static long heartbeatInterval = 30000;

    /** 服务器地址（JAD 的 Server-Url） */
    public static String serverUrl = null;

    /** 获取服务器地址 */
    public static String getServerUrl() {
        return serverUrl;
    }
}
