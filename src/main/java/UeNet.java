/*
 * Talks to the server over HTTP GET from two threads started by start(). The viewer thread
 * repeatedly requests a=frame with the last sequence number, decodes the returned image and hands
 * it with the X-Info size to the canvas, pausing 150 ms after a normal reply and 3 s after an
 * error status or exception. The sender thread sleeps on the queue monitor until send(), setView()
 * or stop() wakes it, then sends all queued commands joined by | with the current view in one
 * a=cmd request. The queue monitor guards queue, view and viewDirty.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Arka plandan sunucuyla konusan kisim. Iki is parcacigi (thread): biri hep
 * goruntu ceker, digeri komut gonderir. Gelen komutlar kuyruga alinip toplu
 * gider (ust uste yazilar birlestirilir). Goruntu cekmede hata olursa bir
 * sure bekleyip tekrar denenir.
 */
final class UeNet {

    private final String base;
    private final String token;
    private final String suffix;
    private final UeCanvas canvas;

    /**
     * volatile so both threads see stop() without locking; each loop checks it at the top of every
     * round.
     */
    private volatile boolean running = false;
    /**
     * Last value of the X-Seq header, sent back as s= in each frame request; 0 until such a header
     * arrives or after resync().
     */
    private volatile int seq = 0;

    private final Vector queue = new Vector();
    /**
     * Last view string from UeCanvas; viewDirty marks that the sender has not sent it yet.
     */
    private String view = "";
    private boolean viewDirty = false;

    UeNet(String base, String token, String suffix, UeCanvas canvas) {
        this.base = base;
        this.token = token;
        this.suffix = suffix;
        this.canvas = canvas;
    }

    void start() {
        running = true;
        new Thread(new Viewer()).start();
        new Thread(new Sender()).start();
    }

    void stop() {
        running = false;
        synchronized (queue) {
            // Wakes the sender if it waits on an empty queue so it sees running is false and
            // returns; the viewer ends after its current request and pause.
            queue.notifyAll();
        }
    }

    /**
     * Bir komut gonder (kuyruga). Ust uste gelen yazilari birlestir, kuyruk
     * doluysa yeniyi dusur.
     */
    void send(String cmd) {
        synchronized (queue) {
            int n = queue.size();
            // Text is merged into the last entry when both are text: queued T:ab plus new T:c
            // becomes T:abc, as long as the two lengths add up to less than 1500.
            if (cmd.startsWith("T:") && n > 0) {
                String last = (String) queue.elementAt(n - 1);
                if (last.startsWith("T:")
                        && last.length() + cmd.length() < 1500) {
                    queue.setElementAt(
                            UeUtil.cat(last, cmd.substring(2)), n - 1);
                    queue.notifyAll();
                    return;
                }
            }
            // Beyond 100 entries the new command is dropped; the sender is still woken.
            if (n < 100) {
                queue.addElement(cmd);
            }
            queue.notifyAll();
        }
    }

    /** Yeni gorunum; degistiyse gonderici uyandirilir. */
    void setView(String v) {
        synchronized (queue) {
            // An unchanged view does not wake the sender, so repeated pushView calls with the same
            // window cause no request.
            if (!v.equals(view)) {
                view = v;
                viewDirty = true;
                queue.notifyAll();
            }
        }
    }

    /**
     * Takes the same lock the viewer holds while updating seq, so a reset made during a request is
     * not overwritten by that request's X-Seq.
     */
    synchronized void resync() {
        seq = 0;
    }

    // ---------- yardimcilar ----------
    private String url(String query) {
        // Uses & when the base address already carries a query. The suffix goes after the query: a
        // base ending in api.php becomes api.php?a=frame&t=K&s=0;deviceside=true.
        String sep = (base.indexOf('?') >= 0) ? "&" : "?";
        return UeUtil.cat(UeUtil.cat(base, sep, query), suffix);
    }

    private static void pause(int ms) {
        try {
            // An interrupt just ends the pause early; the loops then go on or stop according to
            // running.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // yut
        }
    }

    // ---------- goruntu ceken is ----------
    final class Viewer implements Runnable {

        public void run() {
            while (running) {
                int delay = 150;
                // sent keeps the sequence this request used, for the comparison after decoding.
                int sent = seq;
                HttpConnection c = null;
                InputStream in = null;
                try {
                    c = (HttpConnection) Connector.open(url(
                            UeUtil.cat(UeUtil.cat("a=frame&t=", token, "&s="),
                                    String.valueOf(sent))));
                    c.setRequestMethod(HttpConnection.GET);
                    int code = c.getResponseCode();
                    if (code == 200) {
                        String s = c.getHeaderField("X-Seq");
                        String info = c.getHeaderField("X-Info");
                        in = c.openInputStream();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[2048];
                        int n;
                        // Reads until read() returns 0 or -1; the whole body is buffered because
                        // Image.createImage needs the complete bytes.
                        while ((n = in.read(buf, 0, buf.length)) > 0) {
                            bos.write(buf, 0, n);
                        }
                        byte[] data = bos.toByteArray();
                        bos = null;
                        Image img = Image.createImage(data, 0, data.length);
                        int rw = 0;
                        int rh = 0;
                        if (info != null) {
                            int comma = info.indexOf(',');
                            // X-Info is read as width,height; comma > 0 also requires a width
                            // before the comma, otherwise both stay 0 and frame() keeps the old
                            // size. A non-numeric part throws and is reported like any other
                            // error.
                            if (comma > 0) {
                                rw = Integer.parseInt(
                                        info.substring(0, comma).trim());
                                rh = Integer.parseInt(
                                        info.substring(comma + 1).trim());
                            }
                        }
                        // seq changes only after the image decoded, and is sent back as s= in the
                        // next request, unless resync() reset it while this request ran.
                        synchronized (UeNet.this) {
                            if (s != null && seq == sent) {
                                seq = Integer.parseInt(s.trim());
                            }
                        }
                        // frame() and setStatus() run on this thread; the canvas draws later
                        // through its repaint() requests.
                        canvas.frame(img, rw, rh);
                        canvas.setStatus(null);
                    } else if (code == 204) {
                        canvas.setStatus(null); // degismedi
                    } else if (code == 403) {
                        canvas.setStatus("Anahtar yanl\u0131\u015f");
                        delay = 3000;
                    } else {
                        canvas.setStatus(UeUtil.cat("Sunucu: ",
                                String.valueOf(code)));
                        delay = 3000;
                    }
                } catch (Throwable t) {
                    // Her turlu hatada donguyu kirma: bir sure bekleyip tekrar dene.
                    canvas.setStatus(UeUtil.cat("Hata: ", String.valueOf(
                            t.getMessage())));
                    delay = 3000;
                } finally {
                    // Stream and connection are closed on every path, each in its own try so a
                    // failing close does not skip the other.
                    try { if (in != null) in.close(); } catch (Throwable ig) {}
                    try { if (c != null) c.close(); } catch (Throwable ig) {}
                }
                pause(delay);
            }
        }
    }

    // ---------- komut gonderen is ----------
    final class Sender implements Runnable {

        public void run() {
            while (running) {
                // Is yoksa uyu; send, setView veya stop uyandirir.
                synchronized (queue) {
                    // The condition is checked again after every wake, so a spurious wake or an
                    // interrupt with nothing to do sends no request.
                    while (running && queue.size() == 0 && !viewDirty) {
                        try {
                            queue.wait();
                        } catch (InterruptedException e) {
                            // uyandi
                        }
                    }
                }
                if (!running) {
                    return;
                }
                // Kucuk birleme beklemesi: komutlar toplansin.
                pause(120);
                // After the 120 ms wait outside the lock, during which send() can still add and
                // merge commands, the queue is emptied and the view copied under the lock.
                String cmds;
                String v;
                synchronized (queue) {
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < queue.size(); i++) {
                        if (i > 0) sb.append('|');
                        sb.append((String) queue.elementAt(i));
                    }
                    queue.removeAllElements();
                    cmds = sb.toString();
                    v = view;
                    viewDirty = false;
                }
                HttpConnection c = null;
                try {
                    // The view goes with every command request, changed or not, and cmds is empty
                    // when only the view changed; both are URL-encoded.
                    String query = UeUtil.cat("a=cmd&t=", token, "&v=",
                            UeUtil.urlEncode(v));
                    query = UeUtil.cat(query, "&c=",
                            UeUtil.urlEncode(cmds));
                    c = (HttpConnection) Connector.open(url(query));
                    c.setRequestMethod(HttpConnection.GET);
                    int code = c.getResponseCode();
                    // A non-200 reply is only shown on the status line; the loop goes on with the
                    // next batch.
                    if (code != 200) {
                        canvas.setStatus(UeUtil.cat("Komut: ",
                                String.valueOf(code)));
                    }
                } catch (Throwable t) {
                    canvas.setStatus(UeUtil.cat("Komut hatas\u0131: ",
                            String.valueOf(t.getMessage())));
                } finally {
                    try { if (c != null) c.close(); } catch (Throwable ig) {}
                }
            }
        }
    }
}
