package game;

/**
 * 应用运行状态。
 */
public final class AppState {

    /** 客户端版本（JAD 的 MIDlet-Version） */
    public static String version = "";

    /** 是否自动开始 */
    public static boolean autoStart = false;

    /** 用户 ID，登录响应给出之前为 0 */
    public static int uid = 0;

    /** MIDlet 是否已暂停 */
    public static boolean paused = false;

    /** 响应解码方式：0 用 SocketSession.readModifiedUtf，其它用 readUTF */
    public static int encoding = 0;
}
