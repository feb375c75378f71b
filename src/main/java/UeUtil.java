/*
 * Static string helpers: concatenation, percent encoding and decoding over UTF-8, quoted attribute
 * lookup in element text, slash-path normalisation and byte-to-text decoding. The methods keep no
 * state, and the encoding ones catch exceptions and return a fallback value instead of throwing.
 */
import java.io.ByteArrayOutputStream;
import java.util.Vector;

final class UeUtil {
    /**
     * Built with StringBuffer; a null argument is appended as the text null.
     */
    static String cat(String a, String b) {
        return new StringBuffer().append(a).append(b).toString();
    }

    static String cat(String a, String b, String c) {
        return new StringBuffer().append(a).append(b).append(c).toString();
    }

    static String cat(String a, String b, String c, String d) {
        return new StringBuffer()
            .append(a).append(b).append(c).append(d).toString();
    }

    /**
     * Keeps ASCII letters, digits and - _ . ~ and writes every other UTF-8 byte as uppercase %XX,
     * e.g. "x y" becomes "x%20y" and ç (bytes C3 A7) becomes "%C3%A7"; returns an empty string if
     * encoding throws.
     */
    static String urlEncode(String s) {
        try {
            byte[] b = s.getBytes("UTF-8");
            StringBuffer sb = new StringBuffer(b.length * 2);
            String hex = "0123456789ABCDEF";
            for (int i = 0; i < b.length; i++) {
                int c = b[i] & 0xFF;
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                        (c >= '0' && c <= '9') || c == '-' || c == '_' ||
                        c == '.' || c == '~') {
                    sb.append((char) c);
                } else {
                    sb.append('%').append(hex.charAt(c >> 4))
                      .append(hex.charAt(c & 15));
                }
            }
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    static boolean isWs(char c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t';
    }

    /**
     * Returns the quoted value of name in el, or null. A hit counts only at the start or after
     * whitespace, so for el "a data-id='1' id = '2'" and name "id" the match inside data-id is
     * passed over and 2 is returned; whitespace around = is allowed, but an unquoted or
     * unterminated value returns null without searching further.
     */
    static String attr(String el, String name) {
        int len = el.length();
        for (int from = 0;;) {
            int k = el.indexOf(name, from);
            if (k < 0) return null;
            boolean ok = k == 0 || isWs(el.charAt(k - 1));
            int j = k + name.length();
            while (j < len && isWs(el.charAt(j))) j++;
            if (ok && j < len && el.charAt(j) == '=') {
                j++;
                while (j < len && isWs(el.charAt(j))) j++;
                if (j >= len) return null;
                char q = el.charAt(j);
                if (q == '"' || q == '\'') {
                    int end = el.indexOf(q, j + 1);
                    if (end < 0) return null;
                    return el.substring(j + 1, end);
                }
                return null;
            }
            from = k + 1;
        }
    }

    static int hex(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return 10 + c - 'a';
        if (c >= 'A' && c <= 'F') return 10 + c - 'A';
        return -1;
    }

    /**
     * Turns %XX pairs into bytes and decodes the bytes as UTF-8, so "%C3%A7" gives ç; a % without
     * two hex digits after it is kept as is, + stays +, and on failure the input is returned
     * unchanged.
     */
    static String urlDecode(String s) {
        if (s.indexOf('%') < 0) return s;
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            int len = s.length();
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                if (c == '%' && i + 2 < len && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                    o.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                    i += 2;
                } else if (c < 128) {
                    o.write(c);
                } else {
                    // Non-ASCII chars already present in s are re-encoded to UTF-8 so they survive
                    // the final decode next to the escaped bytes.
                    byte[] b = String.valueOf(c).getBytes("UTF-8");
                    o.write(b, 0, b.length);
                }
            }
            byte[] out = o.toByteArray();
            return new String(out, 0, out.length, "UTF-8");
        } catch (Exception e) { return s; }
    }

    /**
     * Drops empty and . segments and lets .. remove the previous one, never going above the start;
     * e.g. "a/./b/../c/" gives "a/c" and "/../x" gives "x". The result has no leading or trailing
     * slash.
     */
    static String normalize(String p) {
        Vector parts = new Vector();
        int len = p.length();
        for (int i = 0; i <= len; ) {
            int e = p.indexOf('/', i);
            if (e < 0) e = len;
            String seg = p.substring(i, e);
            if (seg.equals("..")) {
                if (parts.size() > 0) parts.removeElementAt(parts.size() - 1);
            } else if (seg.length() > 0 && !seg.equals(".")) {
                parts.addElement(seg);
            }
            i = e + 1;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append('/');
            sb.append((String) parts.elementAt(i));
        }
        return sb.toString();
    }

    static String utf8(byte[] b) {
        try {
            int off = 0;
            // skip a UTF-8 byte order mark
            if (b.length >= 3 && (b[0] & 255) == 0xEF
                    && (b[1] & 255) == 0xBB && (b[2] & 255) == 0xBF) {
                off = 3;
            }
            return new String(b, off, b.length - off, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform default encoding if UTF-8 decoding throws.
            return new String(b, 0, b.length);
        }
    }
}
