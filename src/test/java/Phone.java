/*
 * Drives UzakEkran inside MicroEmulator running headless in the test's JVM. start launches it
 * through Headless.main and waits for its first screen, and every other helper reads the current
 * MIDlet and display through MIDletBridge's static accessors. Because that state is global, one
 * MIDlet runs at a time, and each helper acts on whatever screen is current when it is called.
 * Keys go to the display as key presses and commands as commandAction on the current screen.
 * waitFor polls a condition for up to eight seconds and fails the test on time-out, so tests wait
 * on the app's own threads instead of sleeping.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs UzakEkran in MicroEmulator, headless in this JVM, and presses its keys and commands. */
final class Phone {
    static void start(String... args) {
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        // The MIDlet's class name goes last, after the options.
        all[args.length] = "UzakEkran";
        Headless.main(all);
        waitFor("the MIDlet's first screen", () -> running() && current() != null);
    }

    static void start() {
        // These default options are the same ones ErrorReportTest passes before the MIDlet's name.
        start("--rms", "memory", "--appclassloader", "system");
    }

    static boolean running() {
        // The tests read false as the app having ended, as after exit or cancel.
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("UzakEkran");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static Displayable waitFor(String title) {
        waitFor("screen " + title, () -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    static UeCanvas canvas() {
        waitFor("the remote screen", () -> current() instanceof UeCanvas);
        return (UeCanvas) current();
    }

    /** Chooses the command with this label on the current screen, as the soft keys do. */
    static void command(String label) {
        // Waits until a command with this label is present, then looks it up again on the current
        // screen and dispatches it as a soft key would.
        waitFor("command " + label, () -> find(label) != null);
        display().commandAction(find(label), current());
    }

    private static Command find(String label) {
        // Takes the commands of the current screen's UI. The first whose label matches exactly is
        // returned, or null if none does.
        Vector cs = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < cs.size(); i++) {
            Command c = ((CommandUI) cs.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) return c;
        }
        return null;
    }

    /** Fills the settings form and saves it. */
    static void save(String url, String key, String suffix) {
        // Items are taken by position (address, key, then suffix), so these casts depend on the
        // order of the form's fields.
        Form f = (Form) waitFor("Ayarlar");
        ((TextField) f.get(0)).setString(url);
        ((TextField) f.get(1)).setString(key);
        ((TextField) f.get(2)).setString(suffix);
        command("Kaydet ve ba\u011flan");
    }

    static String field(Form f, int i) {
        return ((TextField) f.get(i)).getString();
    }

    static void key(int code) {
        display().keyPressed(code);
    }

    static void gameKey(int action) {
        // Needs the canvas to map the game action to its key code, so it also waits for the remote
        // screen.
        key(canvas().getKeyCode(action));
    }

    static void fire() {
        gameKey(Canvas.FIRE);
    }

    /** A private field of the app (of a class: a static one), for what it only paints or holds. */
    static Object get(Object o, String name) {
        try {
            // getDeclaredField sees only fields declared on that exact class, not inherited ones.
            Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier ok) {
        // The condition is checked before each 20 ms sleep, so one that is already true returns at
        // once. fail comes only after a false check past the deadline.
        long end = System.currentTimeMillis() + 8000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
