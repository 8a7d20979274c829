package game;

/**
 * 游戏配置。
 */
public final class GameConfig {

    /** 游戏 ID */
    public static int gameId = 0;

    /** 比赛标志 */
    public static int bishaiFlag = 0;

    /** 头像索引 */
    public static int imgIdx = 0;

    /** 用户信息版本 */
    public static int uiv = 0;

    /** 游戏状态；大于 -600 时发送心跳 */
    public static int status = 0;

    /** 用户名（JAD 的 User-Name） */
    public static String userName = "";
}
