/*
 * MIDlet entry point that loads the application class UeApp by name and starts it, and on any
 * failure replaces the screen with a diagnostic form. The form shows the failing step, the
 * exception, the position reported by app.where, the UeProbe self-test output and each listed
 * class that cannot be loaded. Its exit command ends the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;


public class UzakEkran extends MIDlet implements CommandListener {
    private Display display;
    private UeStarter app;
    private final Command exit = new Command("\u00c7\u0131k\u0131\u015f", Command.EXIT, 1);

    protected void startApp() {
        // startApp runs again after a pause; this check makes start-up happen only once.
        if (display != null) return;
        display = Display.getDisplay(this);
        String where = "1: UeApp s\u0131n\u0131f\u0131 y\u00fckleniyor";
        try {
            // Loading by name keeps failures to load, link or initialise UeApp inside this try,
            // and where tells report which of the two steps threw.
            app = (UeStarter) Class.forName("UeApp").newInstance();
            where = "2: UeApp ba\u015flat\u0131l\u0131yor";
            app.start(this);
        } catch (Throwable t) {
            report(where, t);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        try {
            // Errors from stop are swallowed so destruction still completes.
            if (app != null) app.stop();
        } catch (Throwable t) {
        }
    }

    private void report(String where, Throwable t) {
        Form f = new Form("Hata raporu");
        f.append(UeUtil.cat("Ad\u0131m ", where, "\n"));
        f.append(UeUtil.cat(t.getClass().getName(), " / ", String.valueOf(t.getMessage()), "\n"));
        String yer = "-";
        try {
            // app is null when loading UeApp failed, which leaves the placeholder -; a where call
            // that throws is ignored as well.
            if (app != null) yer = app.where();
        } catch (Throwable ignored) {
        }
        f.append(UeUtil.cat("Yer: ", yer, "\n"));
        f.append("--- yoklama ---\n");
        try {
            // UeProbe is also loaded by name, so if it cannot be loaded the form shows that error
            // instead of report itself failing.
            Object p = Class.forName("UeProbe").newInstance();
            f.append(p.toString());
        } catch (Throwable pt) {
            f.append(UeUtil.cat("HATA UeProbe : ", pt.getClass().getName(),
                UeUtil.cat(" ", String.valueOf(pt.getMessage()), "\n")));
        }
        f.append("--- s\u0131n\u0131flar (sadece HATA olanlar) ---\n");
        String[] names = {
            "UeUtil", "UeStore", "UeNet", "UeNet$Viewer", "UeNet$Sender",
            "UeCanvas", "UeApp", "UeStarter",
            "java.lang.Integer", "java.util.Hashtable",
            "java.io.ByteArrayOutputStream", "javax.microedition.rms.RecordStore",
            "javax.microedition.rms.RecordStoreException",
            "javax.microedition.io.Connector", "javax.microedition.io.HttpConnection",
            "javax.microedition.lcdui.Display", "javax.microedition.lcdui.Displayable",
            "javax.microedition.lcdui.Command", "javax.microedition.lcdui.CommandListener",
            "javax.microedition.lcdui.Canvas", "javax.microedition.lcdui.Form",
            "javax.microedition.lcdui.Item", "javax.microedition.lcdui.TextBox",
            "javax.microedition.lcdui.TextField", "javax.microedition.lcdui.Image",
            "javax.microedition.lcdui.Font", "javax.microedition.lcdui.Graphics",
            "javax.microedition.lcdui.Alert", "javax.microedition.lcdui.AlertType"
        };
        int ok = 0;
        // Each name is checked on its own; only failures get a line, and the closing line sets the
        // success count against the 29 names.
        for (int i = 0; i < names.length; i++) {
            try {
                Class.forName(names[i]);
                ok++;
            } catch (Throwable lt) {
                f.append(UeUtil.cat(
                    UeUtil.cat("HATA ", names[i], " : "),
                    lt.getClass().getName(),
                    UeUtil.cat(" ", String.valueOf(lt.getMessage()), "\n")));
            }
        }
        f.append(UeUtil.cat(String.valueOf(ok), " s\u0131n\u0131f OK, toplam ",
            String.valueOf(names.length), "\n"));
        f.addCommand(exit);
        f.setCommandListener(this);
        display.setCurrent(f);
    }

    public void commandAction(Command c, Displayable d) {
        // Does not check which command fired; exit is the only command this method adds to the
        // form.
        notifyDestroyed();
    }
}
