/*
 * Holds helpers for the HTTP side, which open a POST connection to NetConfig's URL, write a UTF-8
 * body and read a body back. It also holds a parser that turns one message into key/value pairs,
 * which stay in the instance until the next parse.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 网络工具：HTTP 请求的收发，以及消息 {@code code&key=value&key=value} 的解析。
 */
public final class NetUtil {

    /** 上次解析出的键值 */
    private final Hashtable values = new Hashtable();

    /** 以 POST 方式打开服务器地址 */
    public static HttpConnection openConnection() throws IOException {
        HttpConnection conn = (HttpConnection) Connector.open(NetConfig.getServerUrl());
        conn.setRequestMethod(HttpConnection.POST);
        return conn;
    }

    /** 将数据以 UTF-8 写入连接的输出流，返回该流 */
    public static OutputStream sendRequest(HttpConnection conn, String data) throws IOException {
        // The stream is returned still open, so the caller decides when to close it.
        OutputStream out = conn.openOutputStream();
        out.write(data.getBytes("UTF-8"));
        out.flush();
        return out;
    }

    /** 读取 length 个字节（-1 时读到流末尾），按 UTF-8 解码 */
    public static String readResponse(DataInputStream in, long length) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        // Reading stops at length bytes or at end of stream, whichever comes first; decoding
        // happens once at the end, so reading byte by byte does not cut a character in two.
        while ((length < 0 || bytes.size() < length) && (c = in.read()) != -1) {
            bytes.write(c);
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }

    /** 解析一条消息，取代之前解析的内容 */
    public final void parse(String msg) {
        values.clear();
        // Text before the first '&' is the message code and is skipped, as is any pair without
        // '='; a repeated key keeps its last value, so "27&uid=5&x&uid=7" gives only uid=7.
        int start = msg.indexOf('&');
        while (start != -1) {
            int end = msg.indexOf('&', start + 1);
            String pair = end == -1 ? msg.substring(start + 1) : msg.substring(start + 1, end);
            int eq = pair.indexOf('=');
            if (eq != -1) values.put(pair.substring(0, eq), pair.substring(eq + 1));
            start = end;
        }
    }

    /** 获取键对应的值，没有则为 null */
    public final String get(String key) {
        return (String) values.get(key);
    }
}
