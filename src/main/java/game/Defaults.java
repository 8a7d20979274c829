/*
 * Static holders for the MIDlet's Display and main Form, both null until GameMIDlet.startApp fills
 * them.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * MIDlet 的 Display 与主界面。
 */
public final class Defaults {

    /** MIDlet 的 Display */
    public static Display display = null;

    /** 主界面 */
    public static Form screen = null;

    /** 获取主界面 */
    public static Form getScreen() {
        return screen;
    }
}
