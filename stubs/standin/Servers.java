// Stand-in for the app's signaling relay and update feed, run on loopback.
package standin;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import org.java_websocket.*;
import org.java_websocket.handshake.*;
import org.java_websocket.server.*;
import org.json.*;

public class Servers implements HttpHandler {
    public int relayPort, feedPort;
    public WebSocketServer relay;
    HttpServer feed;
    String file;

    static class Relay extends WebSocketServer {
        CountDownLatch up = new CountDownLatch(1);
        Map<String, WebSocket> ids = new HashMap<>();
        Map<String, Set<WebSocket>> rooms = new HashMap<>();
        Map<String, JSONObject> notes = new HashMap<>();
        Exception err;
        int count;

        Relay(int port) { super(new InetSocketAddress("127.0.0.1", port)); setReuseAddr(true); }
        public void onStart() { up.countDown(); }
        public void onError(WebSocket c, Exception e) { if (c == null) { err = e; up.countDown(); } }

        public synchronized void onOpen(WebSocket c, ClientHandshake h) {
            c.setAttachment(new String[] {"p" + ++count, null}); // id, room
            ids.put("p" + count, c);
        }

        public synchronized void onClose(WebSocket c, int code, String reason, boolean remote) {
            String[] me = c.getAttachment();
            ids.remove(me[0]);
            leave(c, me);
        }

        public synchronized void onMessage(WebSocket c, String text) {
            String[] me = c.getAttachment();
            try {
                JSONObject msg = new JSONObject(text).put("from", me[0]), note;
                String type = msg.optString("t"), room = msg.optString("room");
                Set<WebSocket> members = rooms.get(room);
                if (msg.has("to")) {
                    WebSocket dest = ids.get(msg.optString("to"));
                    if (dest != null) dest.send(msg.toString());
                } else if (type.equals("join")) {
                    leave(c, me);
                    if (members == null) rooms.put(room, members = new LinkedHashSet<>());
                    JSONArray peers = new JSONArray();
                    for (WebSocket other : members) peers.put(((String[]) other.getAttachment())[0]);
                    c.send(new JSONObject().put("t", "joined").put("id", me[0]).put("peers", peers).toString());
                    tell(members, new JSONObject().put("t", "peer").put("from", me[0]), c);
                    members.add(c); me[1] = room;
                    if ((note = notes.remove(room)) != null) c.send(note.toString());
                } else if (type.equals("voice")) {
                    if (members == null || members.size() == (members.contains(c) ? 1 : 0)) notes.put(room, msg); else tell(members, msg, c);
                }
            } catch (Exception e) {}
        }

        void leave(WebSocket c, String[] me) {
            Set<WebSocket> members = rooms.get(me[1]); // kept once made
            if (members == null) return;
            members.remove(c); me[1] = null;
            try { tell(members, new JSONObject().put("t", "left").put("from", me[0]), c); } catch (JSONException e) {}
        }

        void tell(Set<WebSocket> to, JSONObject msg, WebSocket c) { // all but c
            for (WebSocket other : to) try { if (other != c) other.send(msg.toString()); } catch (RuntimeException e) {}
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = Files.readAllBytes(Path.of(file));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static Servers start(int relayPort, int feedPort, String file) throws Exception {
        Servers s = new Servers();
        s.file = file;
        s.feed = HttpServer.create(new InetSocketAddress("127.0.0.1", feedPort), 0);
        Relay r = new Relay(relayPort);
        (s.relay = r).start();
        r.up.await();
        if (r.err != null) { s.feed.stop(0); throw r.err; }
        s.feed.createContext("/", s);
        s.feed.start();
        s.relayPort = r.getPort();
        s.feedPort = s.feed.getAddress().getPort();
        return s;
    }

    public void stop() {
        feed.stop(0);
        try { relay.stop(1000); } catch (InterruptedException e) {}
    }

    public static void main(String[] args) throws Exception {
        Servers s = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
        System.out.println("ws://127.0.0.1:" + s.relayPort + " http://127.0.0.1:" + s.feedPort + "/");
    }
}
