/*
 * Stand-in for the game server, not the real one: a game's server is not rebuilt here. It listens on
 * loopback only, prints each request it gets and answers each '|'-separated message of it, computed
 * from the request:
 *   27 with a user name -> 27&uid=N (a new N each login); 27 with an empty uname -> 0&error=uname
 *   8, or the socket's empty heartbeat -> 8;  10 -> no answer (over TCP the connection is closed)
 *   any other code -> CODE&ok=1
 * Where the request carries vtime and vlen, every answer echoes both.
 *
 * Run: java stubs/GameServer.java HTTP_PORT SOCKET_PORT
 * HTTP: the POST body is the request, the response body the answer (UTF-8).
 * TCP: one connection, each request a readUTF frame and each answer a writeUTF frame.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {

    private static final AtomicInteger lastUid = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[0])), 0);
        http.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = answer("http", request).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        ServerSocket tcp = new ServerSocket(Integer.parseInt(args[1]), 50, loopback);
        System.out.println("listening: http " + args[0] + ", tcp " + args[1]);
        while (true) {
            Socket socket = tcp.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    /** Answers the frames of one TCP connection until the client goes or sends 10. */
    private static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                String request = in.readUTF();
                String answer = answer("tcp", request);
                if (!answer.isEmpty()) out.writeUTF(answer);
                if (("|" + request + "|").matches("(?s).*\\|10[&|].*")) return;
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private static String answer(String via, String request) {
        System.out.println(via + ": " + request);
        String[] messages = request.split("\\|", -1);
        String echo = "";
        for (String message : messages) {
            Map<String, String> params = params(message);
            if (params.containsKey("vtime") && params.containsKey("vlen")) {
                echo = "&vtime=" + params.get("vtime") + "&vlen=" + params.get("vlen");
            }
        }
        StringJoiner answers = new StringJoiner("|");
        for (String message : messages) {
            String code = message.split("&", 2)[0];
            if (code.equals("10")) continue;
            if (code.equals("27")) {
                String name = params(message).getOrDefault("uname", "");
                answers.add((name.isEmpty() ? "0&error=uname" : "27&uid=" + lastUid.incrementAndGet()) + echo);
            } else if (code.equals("8") || code.isEmpty()) {
                answers.add("8" + echo);
            } else {
                answers.add(code + "&ok=1" + echo);
            }
        }
        return answers.toString();
    }

    private static Map<String, String> params(String message) {
        Map<String, String> params = new HashMap<>();
        for (String pair : message.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return params;
    }
}
