/*
 * Contract through which UzakEkran starts, stops and queries UeApp.
 */
import javax.microedition.midlet.MIDlet;

interface UeStarter {
    void start(MIDlet m);
    void stop();
    String where(); 
}
