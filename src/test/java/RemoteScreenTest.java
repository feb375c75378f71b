/*
 * Runs the app against a local Server and checks, through the views and commands Server records,
 * how the remote screen moves its pointer, zooms, clicks, types and batches commands. It also
 * checks how the screen reacts to the server's status codes. Each test starts with a saved
 * connection and waits until the first view covers the whole 1280x720 remote screen that Server's
 * X-Info gives. A view's first four numbers read as x, y, width and height of the remote area
 * shown, as the zoom traces below bear out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 5-14: what the remote screen shows and sends, against a server in the test. */
public class RemoteScreenTest {
    private Server server;
    private UeCanvas canvas;

    @Before
    public void connect() throws Exception {
        server = new Server();
        Phone.start();
        Phone.save(server.url(), "k1", ";deviceside=true");
        canvas = Phone.canvas();
        // The first frame's X-Info gives the remote size, and the whole of it is the first view.
        Phone.waitFor("the first view", () -> server.lastView().startsWith("0,0,1280,720,"));
    }

    @After
    public void stop() {
        server.stop();
    }

    private void waitForView(String prefix) {
        Phone.waitFor("view " + prefix, () -> server.lastView().startsWith(prefix));
    }

    private void waitForStatus(String status) {
        // String.valueOf turns a null status into "null" on both sides, so waiting for null means
        // no status is shown.
        Phone.waitFor("status " + status, () -> String.valueOf(status).equals(String.valueOf(Phone.get(canvas, "status"))));
    }

    @Test
    public void remoteScreenFollowsTheServersAnswers() {
        // s=7 is the X-Seq that Server sent with the first frame, and the suffix follows the query
        // as it is.
        Phone.waitFor("X-Seq sent back", () -> server.lastQuery().equals("a=frame&t=k1&s=7;deviceside=true"));
        assertNotNull(Phone.get(canvas, "img"));
        // The pointer starts at the centre of 1280x720, so the first click goes to 640:360.
        Phone.fire();
        server.await("C:640:360");
        // code only affects frame requests; commands keep getting 200 from Server.
        server.code = 403;
        waitForStatus("Anahtar yanl\u0131\u015f");
        server.code = 204;
        waitForStatus(null);
        server.code = 500;
        waitForStatus("Sunucu: 500");
        // Three bytes that are not a PNG, answered with 200, must leave an error status.
        server.body = new byte[] {1, 2, 3};
        server.code = 200;
        Phone.waitFor("an error status", () -> String.valueOf(Phone.get(canvas, "status")).startsWith("Hata: "));
    }

    @Test
    public void pointerMovesAndZoomFollowsIt() {
        // The frame is 160x90, so at 1x a step is 80 remote pixels; a held key speeds up: 1, 1, 2.
        Phone.gameKey(Canvas.RIGHT);
        // A press plus two repeats give steps of 1, 1 and 2, four steps in all: 640 + 4 x 80 =
        // 960. One step down gives 360 + 80 = 440.
        Phone.display().keyRepeated(canvas.getKeyCode(Canvas.RIGHT));
        Phone.display().keyRepeated(canvas.getKeyCode(Canvas.RIGHT));
        Phone.gameKey(Canvas.DOWN);
        Phone.fire();
        server.await("C:960:440");
        // At 2x, a 640x360 window centred on 960,440 starts at 960 - 320 = 640 and 440 - 180 =
        // 260.
        Phone.command("Yak\u0131nla\u015ft\u0131r");
        waitForView("640,260,640,360,");
        Phone.key('i');
        // One 'i' gives 3x: 1280 / 3 = 426 and 720 / 3 = 240, placed at 960 - 213 = 747 and 440 -
        // 120 = 320.
        waitForView("747,320,426,240,");
        Phone.key('o');
        waitForView("640,260,640,360,");
        // At 2x a step is 40; the seventh step left passes the margin and the window follows.
        for (int i = 0; i < 7; i++) Phone.gameKey(Canvas.LEFT);
        // Seven steps of 40 bring the pointer from 960 to 680, and the window moves left so the
        // pointer sits 64 pixels inside it, at 616.
        waitForView("616,260,640,360,");
        Phone.fire();
        server.await("C:680:440");
        for (int i = 0; i < 3; i++) Phone.key('i');
        // Three more 'i' presses give 213x120, that is 1280 / 6 and 720 / 6, centred on 680,440:
        // 680 - 106 = 574 and 440 - 60 = 380.
        waitForView("574,380,213,120,");
        for (int i = 0; i < 3; i++) Phone.key('i');
        // Three more end at 160x90, the frame's own size, centred at 680 - 80 = 600 and 440 - 45 =
        // 395.
        waitForView("600,395,160,90,");
        for (int i = 0; i < 6; i++) Phone.key('o');
        // Six 'o' presses bring the view back to the whole screen.
        waitForView("0,0,1280,720,");
    }

    @Test
    public void clicksAndScrollGoAtThePointer() {
        Phone.fire();
        server.await("C:640:360");
        Phone.command("\u00c7ift t\u0131k");
        Phone.command("Sa\u011f t\u0131k");
        Phone.command("Yukar\u0131 kayd\u0131r");
        Phone.command("A\u015fa\u011f\u0131 kayd\u0131r");
        Phone.key('u');
        Phone.key('j');
        // Five commands plus one wheel step each from 'u' and 'j'. Only the first five come in a
        // known order, so the key ones are checked by count.
        Phone.waitFor("all commands", () -> server.commands.size() == 7);
        assertEquals(Arrays.asList("C:640:360", "D:640:360", "R:640:360", "W:640:360:3", "W:640:360:-3"),
                server.commands.subList(0, 5));
        assertEquals(2, Collections.frequency(server.commands, "W:640:360:3"));
        assertEquals(2, Collections.frequency(server.commands, "W:640:360:-3"));
    }

    @Test
    public void typingModeSendsKeysAsText() {
        Phone.command("Yazma modu (a\u00e7/kapat)");
        Phone.waitFor("typing mode", () -> (Boolean) Phone.get(canvas, "typing"));
        Phone.key('i');
        // The 'i' and the space arrive as one percent-encoded text command, and codes 10, 8 and
        // 127 become ENTER, BS and DEL.
        Phone.key(' ');
        Phone.key(10);
        Phone.key(8);
        Phone.key(127);
        server.await("K:DEL");
        assertEquals(Arrays.asList("T:i%20", "K:ENTER", "K:BS", "K:DEL"), server.commands);
        Phone.command("Yazma modu (a\u00e7/kapat)");
        Phone.key('i');
        // With typing off, 'i' zooms again: a 2x window centred on 640,360 starts at 320,180.
        waitForView("320,180,640,360,");
    }

    @Test
    public void textBoxSendsOnlyGivenText() {
        Phone.command("Metin g\u00f6nder (kutu)");
        ((TextBox) Phone.waitFor("Metin")).setString("a b\u00e7");
        Phone.command("G\u00f6nder");
        // The text is percent-encoded from UTF-8, so the non-ASCII letter takes two bytes.
        server.await("T:a%20b%C3%A7");
        // Sending an empty box and cancelling a filled one both return to the canvas without a
        // command, which the final list proves.
        Phone.command("Metin g\u00f6nder (kutu)");
        Phone.command("G\u00f6nder");
        Phone.canvas();
        Phone.command("Metin g\u00f6nder (kutu)");
        ((TextBox) Phone.waitFor("Metin")).setString("x");
        Phone.command("\u0130ptal");
        Phone.canvas();
        Phone.command("Esc");
        server.await("K:ESC");
        assertEquals(Arrays.asList("T:a%20b%C3%A7", "K:ESC"), server.commands);
    }

    @Test
    public void keyCommandsSendTheirKeys() {
        Phone.command("Enter");
        Phone.command("Geri sil");
        Phone.command("Esc");
        server.await("K:ESC");
        assertEquals(Arrays.asList("K:ENTER", "K:BS", "K:ESC"), server.commands);
    }

    @Test
    public void queueMergesTextUnderItsLimitAndDropsOverflow() {
        UeNet net = (UeNet) Phone.get(canvas, "net");
        String a = "T:" + "a".repeat(700), b = "T:" + "b".repeat(700), c = "T:" + "c".repeat(100);
        // Holding the queue's lock keeps the sender from taking the queue until all is queued.
        synchronized (Phone.get(net, "queue")) {
            // a and b hold 700 letters each and merge into one text of 1402 characters. c's 100
            // would pass the limit, so c starts a new entry, and K:BS keeps c and T:d apart.
            for (String cmd : new String[] {a, b, c, "K:BS", "T:d"}) net.send(cmd);
            for (int i = 0; i < 200; i++) net.send("C:1:1");
        }
        // The first request carries 100 commands: the four above and 96 clicks.
        Phone.waitFor("the batch", () -> server.commands.size() == 100);
        assertEquals(Arrays.asList(a + b.substring(2), c, "K:BS", "T:d", "C:1:1"), server.commands.subList(0, 5));
        assertEquals(96, Collections.frequency(server.commands, "C:1:1"));
    }

    @Test
    public void refreshAsksForTheWholeFrame() {
        // A 204 leaves the app asking with the last X-Seq it got, 7.
        server.code = 204;
        Phone.waitFor("s=7", () -> "7".equals(server.lastFrame().get("s")));
        Phone.command("Yenile");
        // Yenile makes the next frame request send s=0.
        Phone.waitFor("s=0", () -> "0".equals(server.lastFrame().get("s")));
    }

    @Test
    public void settingsAgainReconnectWithNewValues() throws Exception {
        Phone.command("Ayarlar");
        Form f = (Form) Phone.waitFor("Ayarlar");
        assertEquals(server.url(), Phone.field(f, 0));
        assertEquals("k1", Phone.field(f, 1));
        assertEquals(";deviceside=true", Phone.field(f, 2));
        Server second = new Server();
        try {
            Phone.save(second.url(), "k2", ";a=b");
            // The second server must get a request with the new key, the new suffix and the X-Seq
            // 7 it sent back.
            Phone.waitFor("the new settings", () -> second.lastQuery().equals("a=frame&t=k2&s=7;a=b"));
            // The first server must get no more requests once the app has switched.
            server.assertQuiet();
        } finally {
            second.stop();
        }
    }
}
