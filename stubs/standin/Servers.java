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
        int n;

        Relay(int p) { super(new InetSocketAddress("127.0.0.1", p)); setReuseAddr(true); }
        public void onStart() { up.countDown(); }
        public void onError(WebSocket c, Exception e) { if (c == null) { err = e; up.countDown(); } }

        public synchronized void onOpen(WebSocket c, ClientHandshake h) {
            c.setAttachment(new String[] {"p" + ++n, null}); // id, room
            ids.put("p" + n, c);
        }

        public synchronized void onClose(WebSocket c, int i, String w, boolean b) {
            String[] me = c.getAttachment();
            ids.remove(me[0]);
            leave(c, me);
        }

        public synchronized void onMessage(WebSocket c, String s) {
            String[] me = c.getAttachment();
            try {
                JSONObject m = new JSONObject(s).put("from", me[0]), v;
                String t = m.optString("t"), r = m.optString("room");
                Set<WebSocket> in = rooms.get(r);
                if (m.has("to")) {
                    WebSocket d = ids.get(m.optString("to"));
                    if (d != null) d.send(m.toString());
                } else if (t.equals("join")) {
                    leave(c, me);
                    if (in == null) rooms.put(r, in = new LinkedHashSet<>());
                    JSONArray p = new JSONArray();
                    for (WebSocket o : in) p.put(((String[]) o.getAttachment())[0]);
                    c.send(new JSONObject().put("t", "joined").put("id", me[0]).put("peers", p).toString());
                    tell(in, new JSONObject().put("t", "peer").put("from", me[0]), c);
                    in.add(c); me[1] = r;
                    if ((v = notes.remove(r)) != null) c.send(v.toString());
                } else if (t.equals("voice")) {
                    if (in == null || in.size() == (in.contains(c) ? 1 : 0)) notes.put(r, m); else tell(in, m, c);
                }
            } catch (Exception e) {}
        }

        void leave(WebSocket c, String[] me) {
            Set<WebSocket> in = rooms.get(me[1]); // kept once made
            if (in == null) return;
            in.remove(c); me[1] = null;
            try { tell(in, new JSONObject().put("t", "left").put("from", me[0]), c); } catch (JSONException e) {}
        }

        void tell(Set<WebSocket> to, JSONObject m, WebSocket c) { // all but c
            for (WebSocket o : to) try { if (o != c) o.send(m.toString()); } catch (RuntimeException e) {}
        }
    }

    public void handle(HttpExchange x) throws IOException {
        byte[] b = Files.readAllBytes(Path.of(file));
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(200, b.length > 0 ? b.length : -1);
        x.getResponseBody().write(b);
        x.close();
    }

    public static Servers start(int rp, int fp, String f) throws Exception {
        Servers s = new Servers();
        s.file = f;
        s.feed = HttpServer.create(new InetSocketAddress("127.0.0.1", fp), 0);
        Relay r = new Relay(rp);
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

    public static void main(String[] a) throws Exception {
        Servers s = start(Integer.parseInt(a[0]), Integer.parseInt(a[1]), a[2]);
        System.out.println("ws://127.0.0.1:" + s.relayPort + " http://127.0.0.1:" + s.feedPort + "/");
    }
}
