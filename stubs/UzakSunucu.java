/*
 * Stand-in for the app's server script (the "api.php" of the settings form), for trying the
 * MIDlet on this machine. It is not the real server: its "remote screen" is an in-memory desktop
 * image of 1280x720 on which the commands the app sends leave marks and text.
 *
 * Run: java stubs/UzakSunucu.java PORT KEY
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class UzakSunucu {
    static final int W = 1280, H = 720;
    static String key;
    static int seq = 1;
    static int[] view = {0, 0, 0, 0, 0, 0};
    static final List<int[]> marks = new ArrayList<>();          // x, y, colour
    static final List<StringBuilder> lines = new ArrayList<>(List.of(new StringBuilder()));
    static final List<String> recent = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        key = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", UzakSunucu::handle);
        server.start();
        System.out.println("Sunucu adresi: http://127.0.0.1:" + server.getAddress().getPort()
                + "/api.php  Anahtar: " + key);
    }

    static synchronized void handle(HttpExchange ex) {
        try {
            String q = ex.getRequestURI().getRawQuery();
            q = q == null ? "" : q;
            // The app appends its connection suffix (";deviceside=true") after the query.
            if (q.indexOf(';') >= 0) q = q.substring(0, q.indexOf(';'));
            Map<String, String> p = new HashMap<>();
            for (String kv : q.split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) p.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
            }
            if (!key.equals(p.get("t"))) {
                reply(ex, 403, null);
            } else if ("cmd".equals(p.get("a"))) {
                command(p.getOrDefault("v", ""), p.getOrDefault("c", ""));
                reply(ex, 200, new byte[0]);
            } else if ("frame".equals(p.get("a"))) {
                if (String.valueOf(seq).equals(p.get("s"))) {
                    reply(ex, 204, null);
                } else {
                    ex.getResponseHeaders().set("X-Seq", String.valueOf(seq));
                    ex.getResponseHeaders().set("X-Info", W + "," + H);
                    ex.getResponseHeaders().set("Content-Type", "image/png");
                    reply(ex, 200, frame());
                }
            } else {
                reply(ex, 400, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static void reply(HttpExchange ex, int code, byte[] body) throws Exception {
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        }
    }

    static void command(String v, String c) {
        if (!v.isEmpty()) {
            String[] f = v.split(",");
            int[] nv = new int[6];
            for (int i = 0; i < 6; i++) nv[i] = Integer.parseInt(f[i].trim());
            if (!java.util.Arrays.equals(nv, view)) {
                view = nv;
                seq++;
                System.out.println("view " + v);
            }
        }
        if (c.isEmpty()) return;
        for (String cmd : c.split("\\|")) {
            System.out.println(cmd);
            recent.add(cmd);
            if (recent.size() > 6) recent.remove(0);
            String[] f = cmd.split(":", 2);
            String arg = f.length > 1 ? f[1] : "";
            switch (f[0]) {
                case "C": case "D": case "R":
                    String[] xy = arg.split(":");
                    int colour = f[0].equals("C") ? 0xE02020 : f[0].equals("D") ? 0x20A020 : 0x2040E0;
                    marks.add(new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), colour});
                    break;
                case "T":
                    // The typed text is URL-encoded once more by the app.
                    last().append(URLDecoder.decode(arg, StandardCharsets.UTF_8));
                    break;
                case "K":
                    if (arg.equals("BS") && last().length() > 0) last().setLength(last().length() - 1);
                    if (arg.equals("ENTER")) lines.add(new StringBuilder());
                    break;
                default:
            }
        }
        seq++;
    }

    static StringBuilder last() {
        return lines.get(lines.size() - 1);
    }

    static BufferedImage desktop() {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x1E4D7A));
        g.fillRect(0, 0, W, H);
        g.setFont(g.getFont().deriveFont(14f));
        for (int x = 0; x < W; x += 80) {
            for (int y = 0; y < H; y += 80) {
                g.setColor(new Color(0x4A7FB0));
                g.drawRect(x, y, 80, 80);
                g.setColor(new Color(0xC8DCF0));
                g.drawString(x + "," + y, x + 4, y + 16);
            }
        }
        for (int[] m : marks) {
            g.setColor(new Color(m[2]));
            g.fillOval(m[0] - 8, m[1] - 8, 16, 16);
        }
        g.setColor(Color.WHITE);
        g.setFont(g.getFont().deriveFont(28f));
        for (int i = 0; i < lines.size(); i++) g.drawString(lines.get(i).toString(), 100, 260 + i * 34);
        g.setColor(Color.YELLOW);
        g.setFont(g.getFont().deriveFont(20f));
        for (int i = 0; i < recent.size(); i++) g.drawString(recent.get(i), 900, 480 + i * 26);
        g.dispose();
        return img;
    }

    /** The view's region of the desktop, scaled to fit width x areaHeight keeping proportions. */
    static byte[] frame() throws Exception {
        BufferedImage img = desktop();
        int vx = view[0], vy = view[1], vw = view[2], vh = view[3];
        if (vw > 0 && vh > 0) img = img.getSubimage(vx, vy, Math.min(vw, W - vx), Math.min(vh, H - vy));
        if (view[4] > 0 && view[5] > 0) {
            double s = Math.min((double) view[4] / img.getWidth(), (double) view[5] / img.getHeight());
            int w = Math.max(1, (int) (img.getWidth() * s)), h = Math.max(1, (int) (img.getHeight() * s));
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            img = out;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }
}
