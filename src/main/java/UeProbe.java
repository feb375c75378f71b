/*
 * Builds a plain-text self-test report in toString: each check calls a helper class or constructs
 * a user-interface object inside its own try block, so one failure is recorded and the remaining
 * checks still run. Results collect in one StringBuffer through ok and fail, one line per check,
 * prefixed OK, or HATA followed by the exception class and message. UzakEkran.report loads this
 * class by name and appends the returned string to its error form.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class UeProbe {
    private static void ok(StringBuffer sb, String s) {
        sb.append("OK   ").append(s).append('\n');
    }

    /**
     * Appends the label of the failing check, the throwable's class name and its message;
     * String.valueOf turns a missing message into the text null.
     */
    private static void fail(StringBuffer sb, String s, Throwable t) {
        sb.append("HATA ").append(s).append(" : ")
          .append(t.getClass().getName()).append(' ')
          .append(String.valueOf(t.getMessage())).append('\n');
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        try {
            UeUtil.cat("a", "b");
            ok(sb, "UeUtil.cat");
            UeUtil.urlEncode("x y");
            ok(sb, "UeUtil.urlEncode");
        } catch (Throwable t) {
            fail(sb, "UeUtil", t);
        }
        try {
            // The first UeStore call runs its lazy init, so this line also exercises opening and
            // reading the record store.
            UeStore.get("url");
            ok(sb, "UeStore.get (kayit okuma)");
        } catch (Throwable t) {
            fail(sb, "UeStore.get", t);
        }
        try {
            new Command("k", Command.OK, 1);
            new Command("k", Command.BACK, 1);
            new Command("k", Command.SCREEN, 1);
            new Command("k", Command.EXIT, 1);
            ok(sb, "Command (4 tur)");
        } catch (Throwable t) {
            fail(sb, "Command", t);
        }
        Form f = null;
        try {
            f = new Form("x");
            ok(sb, "Form olustur");
        } catch (Throwable t) {
            fail(sb, "Form olustur", t);
        }
        TextField tf = null;
        try {
            tf = new TextField("a", "b", 20, TextField.ANY);
            ok(sb, "TextField olustur");
        } catch (Throwable t) {
            fail(sb, "TextField olustur", t);
        }
        // If Form or TextField creation failed above, the matching append is skipped and leaves no
        // line in the report.
        try {
            if (f != null && tf != null) {
                f.append(tf);
                ok(sb, "Form.append(TextField)");
            }
            if (f != null) {
                f.append("metin");
                ok(sb, "Form.append(String)");
            }
        } catch (Throwable t) {
            fail(sb, "Form.append", t);
        }
        try {
            new TextBox("t", "", 50, TextField.ANY);
            ok(sb, "TextBox olustur");
        } catch (Throwable t) {
            fail(sb, "TextBox olustur", t);
        }
        try {
            new Alert("t", "m", null, AlertType.ERROR).setTimeout(Alert.FOREVER);
            ok(sb, "Alert/AlertType");
        } catch (Throwable t) {
            fail(sb, "Alert/AlertType", t);
        }
        try {
            new UeCanvas(null);
            ok(sb, "UeCanvas olustur");
        } catch (Throwable t) {
            fail(sb, "UeCanvas olustur", t);
        }
        return sb.toString();
    }
}
