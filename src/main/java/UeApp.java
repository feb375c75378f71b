/*
 * Decides at start whether to connect at once or ask for settings, and owns the one UeCanvas and
 * the current UeNet. start() reads the stored address and key and either connects and shows the
 * canvas or opens the settings form. connect() replaces any running UeNet with a new one built
 * from the stored values, attaches it to the canvas, then starts its threads. Saving the form
 * checks the input, stores it and reconnects. The where field is overwritten before each step,
 * here and through mark() from UeCanvas, so where() reports the last stage reached.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Uygulamanin sahibi: baglantiyi (UeNet), ekrani (UeCanvas) ve ayar
 * formunu yonetir. "where" hangi asamada olundugunu tutar; where() ile
 * okunabilir.
 */
public class UeApp implements UeStarter, CommandListener {

    private MIDlet midlet;
    private Display display;
    private UeCanvas canvas;
    private UeNet net;

    private Form form;
    private TextField fUrl, fTok, fSuf;

    /** Hangi asamada oldugumuz. */
    private String where = "UeApp olusturuldu";
    /** Son isaretlenen asama. */
    public String where() { return where; }
    void mark(String w) { where = w; }

    private Command cSave;
    private Command cCancel;

    // ---------- baslangic ----------
    public void start(MIDlet m) {
        // start() may run more than once; a non-null display means setup already happened, so the
        // canvas and commands are not created again.
        if (display != null) {
            return; // zaten baslatildi
        }
        midlet = m;
        // Her asamayi isaretle.
        where = "S1 Display.getDisplay";
        display = Display.getDisplay(m);
        where = "S2 komutlar (Command)";
        cSave = new Command("Kaydet ve ba\u011flan", Command.OK, 1);
        cCancel = new Command("\u0130ptal", Command.BACK, 2);

        where = "S3 UeCanvas olusturuluyor";
        canvas = new UeCanvas(this);
        where = "S4 UeStore.get";
        String url = UeStore.get("url");
        String tok = UeStore.get("tok");

        if (url != null && url.length() >= 8 && tok != null && tok.length() != 0) {
            where = "S5 baglanti (connect)";
            connect();
            where = "S6 ekran gosteriliyor";
            display.setCurrent(canvas);
        } else {
            showSettings();
        }
        where = "bitti";
    }

    /**
     * Stops the network threads if a UeNet exists, then closes UeStore; exitApp() calls this
     * before destroying the MIDlet.
     */
    public void stop() {
        if (net != null) {
            net.stop();
        }
        UeStore.close();
    }

    void exitApp() {
        stop();
        midlet.notifyDestroyed();
    }

    // ---------- yonlendirme ----------
    void show(Displayable d) {
        display.setCurrent(d);
    }

    private void connect() {
        // Stopping the previous UeNet first leaves only one pair of threads talking to the server;
        // its loops end once running is false.
        if (net != null) {
            net.stop();
        }
        String url = UeStore.get("url");
        String tok = UeStore.get("tok");
        String suf = UeStore.get("suf");
        // Only a missing suffix falls back to the mobile-data default; an empty saved suffix is
        // kept and adds nothing to the URL.
        if (suf == null) {
            suf = ";deviceside=true";
        }
        net = new UeNet(url, tok, suf, canvas);
        // attach() reports the current view to the new UeNet before start(), so the sender thread
        // finds the view marked as changed and sends it in its first request.
        canvas.attach(net);
        net.start();
    }

    // ---------- ayar ekrani ----------
    void showSettings() {
        where = "A1 ayar degerleri okunuyor";
        String url = UeStore.get("url");
        String tok = UeStore.get("tok");
        String suf = UeStore.get("suf");

        where = "A2 Form olusturuluyor";
        // A new Form is built on each call, so the fields always show the currently stored values
        // or the defaults.
        form = new Form("Ayarlar");

        where = "A3 TextField (adres)";
        fUrl = new TextField("Sunucu adresi (api.php)",
                url == null ? "http://" : url,
                200, TextField.ANY);
        where = "A4 TextField (anahtar)";
        fTok = new TextField("Anahtar", tok == null ? "" : tok,
                60, TextField.ANY);
        where = "A5 TextField (ek)";
        fSuf = new TextField("Ba\u011flant\u0131 eki",
                suf == null ? ";deviceside=true" : suf,
                80, TextField.ANY);
        where = "A6 Form.append";

        form.append(fUrl);
        form.append(fTok);
        form.append(fSuf);
        form.append("Ek: mobil veri i\u00e7in ;deviceside=true  Wi-Fi i\u00e7in ;interface=wifi");
        where = "A7 Form komutlari";
        form.addCommand(cSave);
        form.addCommand(cCancel);
        form.setCommandListener(this);
        where = "A8 Display.setCurrent(form)";
        display.setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cSave) {
            String url = fUrl.getString().trim();
            String tok = fTok.getString().trim();
            String suf = fSuf.getString().trim();
            // Same rule as in start(), applied after trimming, so an address made of spaces fails
            // the 8-character check.
            if (url.length() < 8 || tok.length() == 0) {
                Alert a = new Alert("Eksik", "Adres ve anahtar gerekli",
                        null, AlertType.ERROR);
                a.setTimeout(Alert.FOREVER);
                // With form as the next screen, dismissing the alert returns to the form with the
                // entered text still there.
                display.setCurrent(a, form);
                return;
            }
            UeStore.put("url", url);
            UeStore.put("tok", tok);
            UeStore.put("suf", suf);
            connect();
            display.setCurrent(canvas);
        } else if (c == cCancel) {
            // Kayitli gecerli adres yoksa donulecek ekran yok; cik.
            String url = UeStore.get("url");
            if (url == null || url.length() < 8) {
                exitApp();
            } else {
                display.setCurrent(canvas);
            }
        }
    }
}
