/*
 * Checks the settings form, its record store and how the MIDlet ends, with a fresh Server and a
 * freshly started app for each test. Settings are entered through Phone.save. The stored values
 * are read straight from UeStore, which runs in this JVM with the test. The server only shows
 * whether and how the app connects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1-4 and 15: the settings form, the record store and exit. */
public class SettingsTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = new Server();
        Phone.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void firstStartShowsTheFormWithDefaults() {
        Form f = (Form) Phone.waitFor("Ayarlar");
        assertEquals("http://", Phone.field(f, 0));
        assertEquals("", Phone.field(f, 1));
        assertEquals(";deviceside=true", Phone.field(f, 2));
    }

    @Test
    public void shortAddressOrEmptyKeyIsRefused() {
        String[][] bad = {{"http://", "k"}, {server.url(), " "}};
        for (String[] b : bad) {
            Phone.save(b[0], b[1], "");
            Alert a = (Alert) Phone.waitFor("Eksik");
            assertEquals("Adres ve anahtar gerekli", a.getString());
            Phone.command("OK");
            Phone.waitFor("Ayarlar");
        }
        // Refused input stores nothing and sends no request.
        assertNull(UeStore.get("url"));
        assertNull(UeStore.get("tok"));
        assertTrue(server.queries.isEmpty());
    }

    @Test
    public void savingStoresAndConnects() {
        // Spaces around the address are trimmed before it is stored, and an empty suffix adds
        // nothing to the query.
        Phone.save(" " + server.url() + " ", "k1", "");
        Phone.canvas();
        assertEquals(server.url(), UeStore.get("url"));
        assertEquals("k1", UeStore.get("tok"));
        assertEquals("", UeStore.get("suf"));
        Phone.waitFor("a frame request", () -> server.lastQuery().equals("a=frame&t=k1&s=7"));
    }

    @Test
    public void cancelWithoutAddressEnds() {
        Phone.waitFor("Ayarlar");
        // With no stored address, cancel ends the MIDlet instead of returning to a remote screen.
        Phone.command("\u0130ptal");
        Phone.waitFor("the MIDlet to end", () -> !Phone.running());
    }

    @Test
    public void cancelWithAddressReturnsToTheRemoteScreen() {
        Phone.save(server.url(), "k1", "");
        Phone.command("Ayarlar");
        Phone.waitFor("Ayarlar");
        Phone.command("\u0130ptal");
        Phone.canvas();
        assertTrue(Phone.running());
    }

    @Test
    public void savedSettingsConnectAtTheNextStart() throws Exception {
        Phone.save(server.url(), "k1", ";x=1");
        UeCanvas old = Phone.canvas();
        UzakEkran m = (UzakEkran) MIDletBridge.getCurrentMIDlet();
        // What the next start does: the old run stops and closes the store, a new UeApp reads it.
        m.destroyApp(true);
        server.seq = "8";
        new UeApp().start(m);
        // Comparing against the old canvas keeps the wait from passing on the stopped run's
        // screen.
        Phone.waitFor("a new remote screen", () -> Phone.current() instanceof UeCanvas && Phone.current() != old);
        // Only the new connection can send back the new X-Seq.
        Phone.waitFor("a request with the stored key and suffix", () -> server.lastQuery().equals("a=frame&t=k1&s=8;x=1"));
    }

    @Test
    public void exitStopsTheConnectionAndEnds() throws Exception {
        Phone.save(server.url(), "k1", "");
        Phone.command("\u00c7\u0131k\u0131\u015f");
        Phone.waitFor("the MIDlet to end", () -> !Phone.running());
        // After exit, UeStore's static vals is null, and no further requests reach the server.
        assertNull(Phone.get(UeStore.class, "vals"));
        server.assertQuiet();
    }
}
