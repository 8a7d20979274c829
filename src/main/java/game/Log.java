/*
 * Shows error Alerts that stay until dismissed and then switch to a given screen, and prints debug
 * lines to standard output.
 */
package game;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * 日志与提示对话框。
 */
public final class Log {

    private static Log instance = null;

    /** 获取唯一实例 */
    public static Log getInstance() {
        if (instance == null) instance = new Log();
        return instance;
    }

    /** 显示错误对话框，关闭后转到 next */
    public static void showDialog(String title, String text, Displayable next) {
        Alert alert = new Alert(title, text, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        // Needs Defaults.display, so dialogs can only be shown after GameMIDlet.startApp has run.
        Defaults.display.setCurrent(alert, next);
    }

    /** 显示无标题的错误对话框，关闭后回到主界面 */
    public final void showMessage(String text) {
        showDialog(null, text, Defaults.getScreen());
    }

    /** 输出一行调试信息 */
    public static void debug(String text) {
        System.out.println(text);
    }
}
