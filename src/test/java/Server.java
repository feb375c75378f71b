/*
 * Plays the app's HTTP server for the tests on a free local port. Every request goes to answer,
 * which records the raw query, and for a=cmd also the commands and the view, then replies. Tests
 * change code, seq, info and body between requests to steer the app. These fields are volatile
 * because the server's handler thread reads them. The recorded lists are synchronized lists, and
 * readers that need more than one call lock the list itself, which is the lock such a list uses.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The app's server inside a test: records each request and answers as the test sets. */
final class Server {
    final HttpServer http;
    /** Raw queries, in order. */
    final List<String> queries = Collections.synchronizedList(new ArrayList<>());
    /** Every command sent with a=cmd, split at '|', and every view. */
    final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    final List<String> views = Collections.synchronizedList(new ArrayList<>());
    volatile int code = 200;
    volatile String seq = "7", info = "1280,720";
    volatile byte[] body = png(160, 90);

    Server() throws Exception {
        // Port 0 lets the system choose a free port, and url reads it back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api.php";
    }

    void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange ex) throws java.io.IOException {
        String q = ex.getRequestURI().getRawQuery();
        Map<String, String> p = params(q);
        boolean cmd = "cmd".equals(p.get("a"));
        queries.add(q);
        if (cmd) {
            // An empty c adds nothing, where splitting "" would add one empty command. '|' is
            // escaped because split takes a regex.
            if (!p.get("c").isEmpty()) commands.addAll(Arrays.asList(p.get("c").split("\\|")));
            views.add(p.get("v"));
        }
        // Commands are always accepted; code applies only to other requests.
        int c = cmd ? 200 : code;
        // Only a 200 frame answer carries X-Seq, X-Info and the image; any other answer has no
        // body.
        if (c == 200 && "frame".equals(p.get("a"))) {
            ex.getResponseHeaders().set("X-Seq", seq);
            ex.getResponseHeaders().set("X-Info", info);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } else {
            // -1 tells HttpServer that no body follows.
            ex.sendResponseHeaders(c, -1);
        }
        ex.close();
    }

    /** The query's parameters, decoded once, with the connection suffix after ';' dropped. */
    static Map<String, String> params(String q) {
        Map<String, String> p = new HashMap<>();
        int semi = q.indexOf(';');
        // Everything from the first ';' on is the connection suffix, not a parameter.
        for (String kv : (semi < 0 ? q : q.substring(0, semi)).split("&")) {
            int e = kv.indexOf('=');
            // Values are decoded once, so text the app encoded twice still shows one level of
            // encoding, as %20 in T:i%20.
            p.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), java.nio.charset.StandardCharsets.UTF_8));
        }
        return p;
    }

    static String last(List<String> l) {
        // Locking the list keeps the size check and get together while the handler adds.
        synchronized (l) {
            return l.isEmpty() ? "" : l.get(l.size() - 1);
        }
    }

    String lastQuery() {
        return last(queries);
    }

    String lastView() {
        return last(views);
    }

    /** The parameters of the last frame request. */
    Map<String, String> lastFrame() {
        synchronized (queries) {
            for (int i = queries.size() - 1; i >= 0; i--) {
                // Searches from the newest, so the latest frame request wins. With no frame
                // request at all, the result is an empty map.
                if (queries.get(i).startsWith("a=frame")) return params(queries.get(i));
            }
        }
        return new HashMap<>();
    }

    /** Checks that no more requests come once the requests under way have ended. */
    void assertQuiet() throws InterruptedException {
        // The first pause lets requests already under way arrive before counting; the count must
        // then stay the same for 600 ms.
        Thread.sleep(400);
        int n = queries.size();
        Thread.sleep(600);
        org.junit.Assert.assertEquals(n, queries.size());
    }

    /** Waits until the app has sent this command. */
    void await(String command) {
        Phone.waitFor(command, () -> commands.contains(command));
    }

    static byte[] png(int w, int h) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // A new TYPE_INT_RGB image is all black; only its size matters to the app.
            ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", bos);
            return bos.toByteArray();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
