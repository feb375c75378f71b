/*
 * Shows the latest remote-screen image with a pointer and turns keys and menu commands into
 * command strings passed to UeNet.send(). The remote size arrives through frame() from the viewer
 * thread. The visible window (vx, vy, vw(), vh()) is kept inside the remote screen by fitView()
 * and movePointer(), and window changes are reported to UeNet as a view string by pushView(). The
 * pointer px, py is held in remote-screen pixels and mapped to canvas pixels only in paint().
 * Clicks, scrolls, zoom and pointer moves do nothing until a frame has supplied the remote size.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Uzak ekrani gosterir ve imleci yon tuslariyla oynatir. Yakinlastirmada
 * gorunen pencere imlecin uzerine ortalanir; imlec kenara yaklasinca
 * pencere kaydirilir.
 */
final class UeCanvas extends Canvas implements CommandListener {

    /** Yakinlasma kademeleri: gorunen pencere uzak ekranin 1/ZOOM'u kadardir. */
    private static final int[] ZOOM = { 1, 2, 3, 4, 6, 8 };
    /** Bir basista imlecin cizilen goruntu uzerinde kaydigi yaklasik piksel. */
    private static final int STEP = 10;

    private final UeApp app;
    private UeNet net;
    private Image img;

    /**
     * Both stay 0 until a frame reports a size; movePointer, zoom, click, scroll and fitView
     * return early while remoteW is 0.
     */
    private int remoteW = 0, remoteH = 0; // uzak ekran boyutu
    private int zi = 0;                   // yakinlasma kademesi (ZOOM indeksi)
    private int vx = 0, vy = 0;           // gorunen pencerenin sol-ust kosesi
    private int px = 0, py = 0;           // imlec (uzak ekran koordinati)

    /**
     * When true, printable keys are sent as text instead of acting as shortcuts, and the status
     * line shows YAZMA.
     */
    private boolean typing = false;
    /**
     * Reset by keyPressed and counted up by keyRepeated so that a held arrow key moves in growing
     * steps.
     */
    private int rep = 0;                  // tus tekrar sayaci
    /**
     * A non-null status is drawn in amber; null means nothing to report, and the line then shows
     * the connected or waiting text instead.
     */
    private String status = "Ba\u011flan\u0131l\u0131yor...";

    private final Font small = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // ---------- komutlar ----------
    private final Command cTyping = new Command("Yazma modu (a\u00e7/kapat)", Command.SCREEN, 1);
    private final Command cText = new Command("Metin g\u00f6nder (kutu)", Command.SCREEN, 2);
    private final Command cEnter = new Command("Enter", Command.SCREEN, 3);
    private final Command cBs = new Command("Geri sil", Command.SCREEN, 4);
    private final Command cEsc = new Command("Esc", Command.SCREEN, 5);
    private final Command cZoomIn = new Command("Yak\u0131nla\u015ft\u0131r", Command.SCREEN, 6);
    private final Command cZoomOut = new Command("Uzakla\u015ft\u0131r", Command.SCREEN, 7);
    private final Command cUp = new Command("Yukar\u0131 kayd\u0131r", Command.SCREEN, 8);
    private final Command cDown = new Command("A\u015fa\u011f\u0131 kayd\u0131r", Command.SCREEN, 9);
    private final Command cDbl = new Command("\u00c7ift t\u0131k", Command.SCREEN, 10);
    private final Command cRight = new Command("Sa\u011f t\u0131k", Command.SCREEN, 11);
    private final Command cRefresh = new Command("Yenile", Command.SCREEN, 12);
    private final Command cSettings = new Command("Ayarlar", Command.SCREEN, 13);
    private final Command cExit = new Command("\u00c7\u0131k\u0131\u015f", Command.EXIT, 14);

    private final Command cSend = new Command("G\u00f6nder", Command.OK, 1);
    private final Command cCancel = new Command("\u0130ptal", Command.BACK, 2);
    /**
     * Created anew each time the text command is chosen; commandAction compares the source screen
     * with it to tell the box's commands from the canvas's own.
     */
    private TextBox box;

    UeCanvas(UeApp app) {
        this.app = app;
        // app may be null; each mark() only records how far construction got, for UeApp.where().
        if (app != null) app.mark("C1 UeCanvas: addCommand");
        addCommand(cTyping);
        addCommand(cText);
        addCommand(cEnter);
        addCommand(cBs);
        addCommand(cEsc);
        addCommand(cZoomIn);
        addCommand(cZoomOut);
        addCommand(cUp);
        addCommand(cDown);
        addCommand(cDbl);
        addCommand(cRight);
        addCommand(cRefresh);
        addCommand(cSettings);
        addCommand(cExit);
        if (app != null) app.mark("C2 UeCanvas: setCommandListener");
        setCommandListener(this);
        if (app != null) app.mark("C3 UeCanvas: setFullScreenMode");
        // Not full screen, so the commands added above stay reachable through the soft-key menu.
        setFullScreenMode(false);
        if (app != null) app.mark("C4 UeCanvas: hazir");
    }

    void attach(UeNet n) {
        net = n;
        // Reports the current window to the new UeNet at once, even before the remote size is
        // known, when all window values are still zero.
        pushView();
    }

    /** UeNet goruntuyu buraya yukler. */
    void frame(Image f, int rw, int rh) {
        // Only a new, valid size resets the pointer to the centre and the window to the top-left;
        // frames of the same size keep the user's position. Example: a first 1280x720 frame puts
        // the pointer at 640,360.
        if (rw > 0 && rh > 0 && (rw != remoteW || rh != remoteH)) {
            remoteW = rw;
            remoteH = rh;
            px = remoteW / 2;
            py = remoteH / 2;
            vx = 0;
            vy = 0;
            fitView();
        }
        img = f;
        repaint();
    }

    void setStatus(String s) {
        String old = status;
        status = s;
        // Repaints only when the text really changes, null included, since the viewer thread calls
        // this after every request.
        if (old == null ? s != null : !old.equals(s)) {
            repaint();
        }
    }

    // ---------- yakinlasma ----------
    private int vw() {
        // Example: remoteW 1280 at zoom 3 gives 426. The value is at least 1 so it is safe to
        // divide by, and 0 until the remote size is known.
        return remoteW > 0 ? Math.max(1, remoteW / ZOOM[zi]) : 0;
    }

    private int vh() {
        return remoteH > 0 ? Math.max(1, remoteH / ZOOM[zi]) : 0;
    }

    /** Uzak ekranin cizim alani yuksekligi (alttaki durum satirinin ustu). */
    private int areaH() {
        // The status line takes the small font's height plus 3 pixels at the bottom of the canvas.
        return getHeight() - (small.getHeight() + 3);
    }

    /** Pencereyi uzak ekranin sinirlari icine cek ve sunucuya bildir. */
    private void fitView() {
        // vw() and vh() are 0 while the size is unknown, and the early return below keeps the
        // clamps from running on those zeros.
        int w = vw(), h = vh();
        if (remoteW <= 0) return;
        // Upper bounds are applied before lower bounds, so the window never ends with a negative
        // corner. w is at most remoteW, so both bounds hold at once.
        if (vx > remoteW - w) vx = remoteW - w;
        if (vy > remoteH - h) vy = remoteH - h;
        if (vx < 0) vx = 0;
        if (vy < 0) vy = 0;
        pushView();
    }

    private void pushView() {
        if (net == null) {
            return;
        }
        // The view string is x,y,width,height of the window in remote pixels, then the canvas
        // width and drawing height, for example 0,0,1280,720,240,300 at zoom 1 on a 240-pixel-wide
        // canvas.
        String v = UeUtil.cat(
                UeUtil.cat(String.valueOf(vx), ",", String.valueOf(vy), ","),
                UeUtil.cat(String.valueOf(vw()), ",", String.valueOf(vh()), ","),
                UeUtil.cat(String.valueOf(getWidth()), ",", String.valueOf(areaH())));
        net.setView(v);
    }

    protected void sizeChanged(int w, int h) {
        pushView();
    }

    // ---------- imlec / kaydirma ----------
    private void movePointer(int dx, int dy, int times) {
        if (remoteW <= 0) {
            return;
        }
        int w = vw(), h = vh();
        // Adim, cizilen goruntunun olcegine gore uzak ekran birimine cevrilir.
        int imgW = img != null ? Math.max(1, img.getWidth()) : getWidth();
        int imgH = img != null ? Math.max(1, img.getHeight()) : areaH();
        // Example: a 1280-wide window drawn 320 pixels wide with STEP 10 and times 1 gives 12800 /
        // 320 = 40 remote pixels per press; at zoom 4 the window is 320 wide and the step drops to
        // 10. The floor of 1 keeps the pointer moving at deep zoom.
        int stepX = Math.max(1, (w * STEP * times) / imgW);
        int stepY = Math.max(1, (h * STEP * times) / imgH);
        px += dx * stepX;
        py += dy * stepY;
        if (px < 0) px = 0;
        if (py < 0) py = 0;
        // The pointer stays within [0, remoteW-1] x [0, remoteH-1].
        if (px > remoteW - 1) px = remoteW - 1;
        if (py > remoteH - 1) py = remoteH - 1;

        // Imlec kenara yaklasinca pencereyi kaydir; imlec ekranda hep gorunsun.
        int mx = w / 10;
        int my = h / 10;
        int ox = vx, oy = vy;
        if (px < vx + mx) vx = px - mx;
        if (px > vx + w - mx) vx = px - w + mx;
        if (py < vy + my) vy = py - my;
        if (py > vy + h - my) vy = py - h + my;
        // These clamps run after the margin shift, so near the remote edges the window stops and
        // the pointer alone moves on to the edge.
        if (vx < 0) vx = 0;
        if (vy < 0) vy = 0;
        if (vx > remoteW - w) vx = remoteW - w;
        if (vy > remoteH - h) vy = remoteH - h;

        // The view is reported only when the window moved; plain pointer moves just repaint, since
        // the pointer position is sent only with clicks and scrolls.
        if (vx != ox || vy != oy) {
            pushView();
        }
        repaint();
    }

    /** Kademeyi degistir ve pencereyi imlecin uzerine ortala. */
    private void zoom(int dir) {
        int next = zi + dir;
        // Stops at the first and last ZOOM step and does nothing before the remote size is known.
        if (next < 0 || next >= ZOOM.length || remoteW <= 0) {
            return;
        }
        zi = next;
        // Example: pointer at x 100 with zoom 2 on a 1280-wide screen gives a 640-wide window and
        // vx = 100 - 320 = -220, which fitView() clamps to 0.
        vx = px - vw() / 2;
        vy = py - vh() / 2;
        fitView();
        repaint();
    }

    // ---------- cizim ----------
    protected void paint(Graphics g) {
        int W = getWidth(), H = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, W, H);

        int ah = areaH();
        if (img != null && remoteW > 0) {
            int iw = img.getWidth(), ih = img.getHeight();
            // The image is centred in the drawing area; an image larger than the area gets a
            // negative offset and is cut off evenly on both sides.
            int dx = (W - iw) / 2, dy = (ah - ih) / 2;
            g.drawImage(img, dx, dy, Graphics.TOP | Graphics.LEFT);

            int w = vw(), h = vh();
            // Maps the pointer from remote pixels to image pixels by the window-to-image ratio.
            // Example: px - vx = 640 in a 1280-wide window drawn 320 wide puts the cross 160
            // pixels right of the image's left edge.
            int cx = dx + ((px - vx) * iw) / Math.max(1, w);
            int cy = dy + ((py - vy) * ih) / Math.max(1, h);
            // Imlec: siyah golge, beyaz arti, kirmizi merkez.
            g.setColor(0x000000);
            g.drawLine(cx - 7, cy + 1, cx + 7, cy + 1);
            g.drawLine(cx + 1, cy - 7, cx + 1, cy + 7);
            g.setColor(0xFFFFFF);
            g.drawLine(cx - 6, cy, cx + 6, cy);
            g.drawLine(cx, cy - 6, cx, cy + 6);
            g.setColor(0xFF0000);
            g.fillRect(cx - 1, cy - 1, 3, 3);
        }

        // Alt durum satiri.
        g.setColor(0x303030);
        g.fillRect(0, ah, W, H - ah);
        g.setFont(small);
        // Amber marks a status message; green means there is none and the text shows the connected
        // or waiting state.
        g.setColor(status != null ? 0xFFC040 : 0xA0FFA0);
        StringBuffer sb = new StringBuffer();
        // The line reads the zoom factor, the typing flag when on, then the status or state text.
        sb.append(ZOOM[zi]).append("x");
        if (typing) sb.append("  YAZMA");
        sb.append("  ");
        sb.append(status != null ? status : (img != null ? "Ba\u011fl\u0131" : "Ekran bekleniyor"));
        g.drawString(sb.toString(), 3, ah + 2, Graphics.TOP | Graphics.LEFT);
    }

    // ---------- giris ----------
    protected void keyPressed(int keyCode) {
        rep = 0;
        handleKey(keyCode, 1);
    }

    // Yon tusu basili tutuldukca adim buyur: 1,2,2,3,3,... en fazla 6.
    protected void keyRepeated(int keyCode) {
        rep++;
        int times = 1 + Math.min(rep / 2, 5);
        // getGameAction may throw for a code that is not a valid key; such codes count as no game
        // action.
        int ga = 0;
        try {
            ga = getGameAction(keyCode);
        } catch (Exception e) {
            ga = 0;
        }
        // Only the four directions repeat; a held FIRE or letter key acts once.
        if (ga == Canvas.UP || ga == Canvas.DOWN || ga == Canvas.LEFT
                || ga == Canvas.RIGHT) {
            handleKey(keyCode, times);
        }
    }

    private void handleKey(int keyCode, int times) {
        if (typing) {
            // Enter, backspace and delete codes are checked before the general printable test
            // below, so they go as key commands rather than text.
            if (keyCode == 10 || keyCode == 13) {
                net.send("K:ENTER");
                return;
            }
            if (keyCode == 8 || keyCode == -8) {
                net.send("K:BS");
                return;
            }
            if (keyCode == 127) {
                net.send("K:DEL");
                return;
            }
            // Yazma modunda yazilabilir her tus bir karakter olarak gider.
            if (keyCode >= 32 && keyCode != 127) {
                // Each key becomes one URL-encoded character after T:, and UeNet.send merges
                // consecutive T: entries into one.
                net.send(UeUtil.cat("T:", UeUtil.urlEncode(String.valueOf((char) keyCode))));
                return;
            }
        }

        // Once yon tuslari ve ates tusu, sonra harf kisayollari.
        int ga = 0;
        try {
            ga = getGameAction(keyCode);
        } catch (Exception e) {
            ga = 0;
        }
        if (ga == Canvas.UP) {
            movePointer(0, -1, times);
        } else if (ga == Canvas.DOWN) {
            movePointer(0, 1, times);
        } else if (ga == Canvas.LEFT) {
            movePointer(-1, 0, times);
        } else if (ga == Canvas.RIGHT) {
            movePointer(1, 0, times);
        } else if (ga == Canvas.FIRE) {
            click("C");
        } else if (!typing) {
            // Harf kisayollari (ASCII).
            if (keyCode == 'i' || keyCode == 'I') {
                zoom(1);
            } else if (keyCode == 'o' || keyCode == 'O') {
                zoom(-1);
            } else if (keyCode == 'u' || keyCode == 'U') {
                // Positive line counts scroll up, matching the menu's up command; u and j mirror
                // those two commands.
                scroll(3);
            } else if (keyCode == 'j' || keyCode == 'J') {
                scroll(-3);
            } else if (keyCode == 't' || keyCode == 'T') {
                toggleTyping();
            }
        }
    }

    private void click(String btn) {
        if (remoteW <= 0) {
            return;
        }
        // Sends the button letter and pointer position, for example C:640:360 for a FIRE click; D
        // and R come from the menu.
        net.send(UeUtil.cat(UeUtil.cat(btn, ":", String.valueOf(px), ":"),
                String.valueOf(py)));
    }

    private void scroll(int lines) {
        if (remoteW <= 0) {
            return;
        }
        // Format W:x:y:lines, for example W:640:360:3 to scroll up at the pointer.
        net.send(UeUtil.cat(UeUtil.cat("W:", String.valueOf(px), ":", String.valueOf(py)),
                ":", String.valueOf(lines)));
    }

    private void toggleTyping() {
        typing = !typing;
        repaint();
    }

    // ---------- komutlar ----------
    public void commandAction(Command c, Displayable d) {
        // Both Send and Cancel on the text box return to the canvas; only Send with non-empty text
        // produces a T: command.
        if (d == box) {
            if (c == cSend) {
                String t = box.getString();
                if (t != null && t.length() > 0) {
                    net.send(UeUtil.cat("T:", UeUtil.urlEncode(t)));
                }
            }
            app.show(this);
            return;
        }
        if (c == cTyping) {
            toggleTyping();
        } else if (c == cText) {
            // The box holds at most 300 characters, and its whole text goes as one T: command.
            box = new TextBox("Metin", "", 300, TextField.ANY);
            box.addCommand(cSend);
            box.addCommand(cCancel);
            box.setCommandListener(this);
            app.show(box);
        } else if (c == cEnter) {
            net.send("K:ENTER");
        } else if (c == cBs) {
            net.send("K:BS");
        } else if (c == cEsc) {
            net.send("K:ESC");
        } else if (c == cZoomIn) {
            zoom(1);
        } else if (c == cZoomOut) {
            zoom(-1);
        } else if (c == cUp) {
            scroll(3);
        } else if (c == cDown) {
            scroll(-3);
        } else if (c == cDbl) {
            click("D");
        } else if (c == cRight) {
            click("R");
        } else if (c == cRefresh) {
            // resync() zeroes the frame sequence so the next frame request carries s=0, and the
            // current view is then offered to UeNet again.
            net.resync();
            pushView();
        } else if (c == cSettings) {
            // The form replaces this screen; saving there builds a new UeNet and attaches it here.
            app.showSettings();
        } else if (c == cExit) {
            app.exitApp();
        }
    }
}
