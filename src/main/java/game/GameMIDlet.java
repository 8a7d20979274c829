/*
 * Reads its settings from the JAD on first start, builds a Form with a text field and four
 * commands, and publishes both through Defaults. It then starts a SocketSession or an HttpSession,
 * chosen by the server URL's scheme. Afterwards the commands all work on that same channel object:
 * send enqueues the field's text, while disconnect, reconnect and exit call disconnect, start and
 * stop on it.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import game.http.HttpSession;
import game.socket.SocketSession;

/**
 * 游戏 MIDlet：读取 JAD 设置，建立主界面和通信通道。
 */
public final class GameMIDlet extends MIDlet implements CommandListener {

    /** 通信通道 */
    Channel channel = null;

    /** 消息输入框 */
    TextField input = null;

    /**
     * GameHarness.press finds these commands by their labels, so changing a label changes what the
     * tests can press.
     */
    Command sendCommand = new Command("发送", Command.SCREEN, 1);
    Command disconnectCommand = new Command("断开", Command.SCREEN, 2);
    Command reconnectCommand = new Command("重连", Command.SCREEN, 3);
    Command exitCommand = new Command("退出", Command.EXIT, 4);

    /** 首次启动时建立界面和通道并开始会话；之后只清除暂停状态 */
    protected void startApp() {
        AppState.paused = false;
        // The AMS calls startApp again after each pause, and this check keeps a resume from
        // building a second screen and channel.
        if (channel != null) return;

        NetConfig.serverUrl = getAppProperty("Server-Url");
        GameConfig.userName = getAppProperty("User-Name");
        AppState.version = getAppProperty("MIDlet-Version");
        // Only the exact value "1" turns checksums on; a missing Checksum property leaves them
        // off.
        HttpSession.checksumEnabled = "1".equals(getAppProperty("Checksum"));

        Form form = new Form(getAppProperty("MIDlet-Name"));
        input = new TextField("消息", "", 200, TextField.ANY);
        form.append(input);
        form.addCommand(sendCommand);
        form.addCommand(disconnectCommand);
        form.addCommand(reconnectCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        Defaults.display = Display.getDisplay(this);
        Defaults.screen = form;
        Defaults.display.setCurrent(form);

        channel = NetConfig.getServerUrl().startsWith("socket://") ? new SocketSession() : new HttpSession();
        channel.start();
    }

    protected void pauseApp() {
        AppState.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        if (channel != null) channel.stop();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == sendCommand) {
            channel.enqueue(input.getString());
            input.setString("");
        } else if (c == disconnectCommand) {
            channel.disconnect();
        } else if (c == reconnectCommand) {
            channel.start();
        } else if (c == exitCommand) {
            // notifyDestroyed does not make the AMS call destroyApp, so the channel has to be
            // stopped here as well.
            channel.stop();
            notifyDestroyed();
        }
    }
}
