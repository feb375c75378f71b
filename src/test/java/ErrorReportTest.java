/*
 * Checks the error report form the MIDlet shows when one of the app's classes cannot be found, by
 * starting a separate copy of the emulator and the app in a class loader that hides that class.
 * reportWithout builds that loader from the code locations of the emulator, the API and the app.
 * It starts Headless through it, waits for the screen titled "Hata raporu" and joins the text of
 * the form's items. Every call on those objects goes through call, by reflection, because they
 * belong to the new loader. Each test hides one class and checks the report's step, place,
 * per-class lines and tally.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/** Job 16: the "Hata raporu" form when UeApp cannot be loaded or cannot start. */
public class ErrorReportTest {
    /**
     * Runs the emulator and the MIDlet in a class loader of their own that cannot find one of the
     * app's classes, and returns the text of the screen that the MIDlet shows.
     */
    private static String reportWithout(String missing) throws Exception {
        // Each name stands for one code location to put on the new loader's path: the app's
        // MIDlet, the emulator, the MIDP API and ASM are each found through a class known to live
        // there.
        String[] jars = {"UzakEkran", "org.microemu.app.Headless", "org.microemu.app.Common",
            "javax.microedition.midlet.MIDlet", "javax.microedition.io.Connector", "org.objectweb.asm.ClassVisitor"};
        URL[] urls = new URL[jars.length];
        for (int i = 0; i < jars.length; i++) {
            // Each location is taken as the test's own loader found it, so the new loader reads
            // the same jars or directories.
            urls[i] = Class.forName(jars[i]).getProtectionDomain().getCodeSource().getLocation();
        }
        // With the platform loader as parent, no class from the class path reaches this loader by
        // delegation. It defines its own copies, so the emulator's static state here is apart from
        // the copy the test's loader holds.
        ClassLoader cl = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Refusing the name here also refuses it when the JVM links another class that
                // refers to it, because that lookup comes through this method on the defining
                // loader.
                if (name.equals(missing)) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        // Starts the emulator in the new loader with the same options Phone.start uses, naming
        // UzakEkran as the MIDlet.
        cl.loadClass("org.microemu.app.Headless").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {"--rms", "memory", "--appclassloader", "system", "UzakEkran"});
        // Objects from the new loader cannot be cast to the test's same-named classes, which are
        // different classes, so each step goes through call.
        Object display = call(call(cl.loadClass("org.microemu.MIDletBridge"), "getMIDletAccess"), "getDisplayAccess");
        Phone.waitFor("Hata raporu", () -> call(display, "getCurrent") != null
                && "Hata raporu".equals(call(call(display, "getCurrent"), "getTitle")));
        Object form = call(display, "getCurrent");
        StringBuilder sb = new StringBuilder();
        // Joins getText of every item in order with nothing between them, so the assertions can
        // match text that runs across items.
        for (int i = 0; i < (Integer) call(form, "size"); i++) sb.append(call(call(form, "get", i), "getText"));
        return sb.toString();
    }

    /** Calls a public method of an object (of a class: a static one) that the test's loader does not know. */
    private static Object call(Object o, String name, Object... args) {
        try {
            // A Class stands for its static methods; otherwise the object's runtime class is
            // searched. getMethods includes inherited public methods, and the first one with the
            // right name and argument count wins whatever the types, so an int index is boxed here
            // and unboxed by invoke.
            for (Method m : (o instanceof Class ? (Class<?>) o : o.getClass()).getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    // Lets invoke reach a public method whose declaring class is not public, which
                    // would otherwise throw IllegalAccessException.
                    m.setAccessible(true);
                    return m.invoke(o instanceof Class ? null : o, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            // An exception thrown by the called method arrives as InvocationTargetException, so it
            // also fails the test here.
            throw new AssertionError(e);
        }
    }

    @Test
    public void reportWhenUeAppIsMissing() throws Exception {
        // Hiding UeApp stops the first step. The report names step 1 and ClassNotFoundException
        // and gives "-" as the place. Its class check marks UeUtil.cat OK and UeApp as an error,
        // with 28 of 29 OK.
        String r = reportWithout("UeApp");
        assertTrue(r, r.startsWith("Ad\u0131m 1: UeApp s\u0131n\u0131f\u0131 y\u00fckleniyor\njava.lang.ClassNotFoundException / "));
        assertTrue(r, r.contains("\nYer: -\n--- yoklama ---\nOK   UeUtil.cat\n"));
        assertTrue(r, r.contains("\nHATA UeApp : java.lang.ClassNotFoundException"));
        assertTrue(r, r.endsWith("\n28 s\u0131n\u0131f OK, toplam 29\n"));
    }

    @Test
    public void reportWhenUeAppFailsToStart() throws Exception {
        // Hiding UeStore lets UeApp load but not start. The JVM reports a missing class that
        // another class refers to as NoClassDefFoundError, and the place is S4 UeStore.get.
        // UeCanvas is still created, and the tally is again 28 of 29.
        String r = reportWithout("UeStore");
        assertTrue(r, r.startsWith("Ad\u0131m 2: UeApp ba\u015flat\u0131l\u0131yor\njava.lang.NoClassDefFoundError / "));
        assertTrue(r, r.contains("\nYer: S4 UeStore.get\n"));
        assertTrue(r, r.contains("\nHATA UeStore.get : java.lang.NoClassDefFoundError"));
        assertTrue(r, r.contains("\nOK   UeCanvas olustur\n"));
        assertTrue(r, r.contains("\nHATA UeStore : "));
        assertTrue(r, r.endsWith("\n28 s\u0131n\u0131f OK, toplam 29\n"));
    }
}
