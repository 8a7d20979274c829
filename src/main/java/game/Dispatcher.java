/*
 * Splits a server reply on '|' and appends each message, with a newline, to the main Form, taking
 * the user ID from login replies.
 */
package game;

/**
 * 响应分发：把以 '|' 分隔的每条消息显示在主界面上。
 */
public final class Dispatcher {

    /** 分发一个响应；带 uid 的登录响应（27）设置 AppState.uid */
    public static void dispatch(String reply) {
        NetUtil parser = new NetUtil();
        int start = 0;
        // The <= bound makes an empty reply, or one ending in '|', yield a last empty message:
        // "a|" gives "a" and then "".
        while (start <= reply.length()) {
            int end = reply.indexOf('|', start);
            if (end == -1) end = reply.length();
            String msg = reply.substring(start, end);
            parser.parse(msg);
            if (msg.startsWith("27&") && parser.get("uid") != null) {
                AppState.uid = Integer.parseInt(parser.get("uid"));
            }
            Defaults.getScreen().append(msg + "\n");
            start = end + 1;
        }
    }
}
