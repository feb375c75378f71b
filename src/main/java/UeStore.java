/*
 * Keeps string settings in a static map mirrored to the record store uzakset, one UTF-8 record per
 * key in the form key, newline, value. The first get or put loads all records; put updates memory
 * and then writes through, and close resets everything so the next call reloads.
 */
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

final class UeStore {
    private static final String NAME = "uzakset";
    private static RecordStore rs;
    /**
     * ids holds each key's record id, so put can overwrite that record instead of adding a second
     * one.
     */
    private static Hashtable vals, ids;

    private static void init() {
        if (vals != null) return;
        vals = new Hashtable();
        ids = new Hashtable();
        try {
            rs = RecordStore.openRecordStore(NAME, true);
            int n = rs.getNextRecordID();
            // Ids run from 1 to getNextRecordID minus 1; deleted ids throw and are skipped,
            // records with no newline or an empty key are ignored, and a later record with the
            // same key wins.
            for (int i = 1; i < n; i++) {
                try {
                    String r = new String(rs.getRecord(i), "UTF-8");
                    int nl = r.indexOf('\n');
                    if (nl > 0) {
                        String k = r.substring(0, nl);
                        vals.put(k, r.substring(nl + 1));
                        ids.put(k, new Integer(i));
                    }
                } catch (Exception e) { }
            }
        } catch (Exception e) {
            // If the store cannot be opened, values live only in memory until close.
            rs = null;
        }
    }

    static String get(String key) {
        init();
        return (String) vals.get(key);
    }

    static void put(String key, String val) {
        init();
        vals.put(key, val);
        if (rs == null) return;
        try {
            byte[] b = UeUtil.cat(key, "\n", val).getBytes("UTF-8");
            Integer id = (Integer) ids.get(key);
            if (id != null) {
                rs.setRecord(id.intValue(), b, 0, b.length);
            } else {
                int nid = rs.addRecord(b, 0, b.length);
                ids.put(key, new Integer(nid));
            }
        } catch (Exception e) { }
    }

    static void close() {
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) { }
        rs = null;
        vals = null;
        ids = null;
    }
}
