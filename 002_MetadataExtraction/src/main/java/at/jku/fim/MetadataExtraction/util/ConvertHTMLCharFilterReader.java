package at.jku.fim.MetadataExtraction.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Replaces the named entities listed below and numeric references "&#nnn;" with their characters;
 * other text passes through unchanged.
 */
public class ConvertHTMLCharFilterReader extends FilterReader {

    /**
     * A no-break space reference such as "&#160;" becomes a plain ' '.
     */
    private static final int NBSP = 0xA0;

    /**
     * Limits an entity to this many characters including '&', so at most ten more are read after
     * it.
     */
    private static final int MAXLEN = 11;

    private static Hashtable specialChars;

    private String buffer = "";

    static {
        specialChars = new Hashtable();
        specialChars.put("&nbsp;", " ");
        specialChars.put("&auml;", "ä");
        specialChars.put("&uuml;", "ü");
        specialChars.put("&ouml;", "ö");
        specialChars.put("&Auml;", "Ä");
        specialChars.put("&Uuml;", "Ü");
        specialChars.put("&Ouml;", "Ö");
        specialChars.put("&szlig;", "ß");
        specialChars.put("&amp;", "&");
        specialChars.put("&lt;", "<");
        specialChars.put("&gt;", ">");
        specialChars.put("&quot;", "\"");   // &#34
        specialChars.put("&euro;", "&#8364;");
    }
    
    public ConvertHTMLCharFilterReader(Reader in) {
        // convertSpecialChar hands back what it read past an entity
        super(new PushbackReader(in, MAXLEN));
    }

    public boolean markSupported() {
        return false;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        if (off < 0) throw new IllegalArgumentException("Offset must be at least 0");
        if (len > cbuf.length) throw new IllegalArgumentException("Length must be smaller or equal to length of buffer");
        if (off + len > cbuf.length) throw new IllegalArgumentException("Would write over end of buffer");
        // A character is read only when there is room for it, so none is lost between calls.
        int count = 0, cur = 0;
        while (count < len && (cur = read()) >= 0) {
            cbuf[off + count] = (char) cur;
            ++count;
        }
        // Returns -1 only when nothing was copied; a partial read returns the count.
        if (cur < 0 && count == 0) return -1;
        return count;
    }

    public int read() throws IOException {
        int res = -1;
        // Loops while the buffer is empty; a '&' leaves its entity's character in the buffer, and
        // what it read past the entity goes back to the input.
        while(buffer.length() == 0) {
            res = in.read();
            if (res < 0) return -1;
            buffer += (char)res;
            if (res == '&') {
               convertSpecialChar();
            }
        }
        res = buffer.charAt(0);
        buffer = buffer.substring(1);
        return res;
    }

    /**
     * Runs with the buffer holding just '&'. It reads until a listed entity is a prefix or ten
     * more characters are buffered, e.g. "&lt;" stops after ';' and becomes "<".
     */
    protected void convertSpecialChar() throws IOException {
        int len = 1, specialCharLen = 0;
        while (len < MAXLEN && specialCharLen == 0) {
            int res = in.read();
            // At end of input the collected text is converted as far as it goes.
            if (res < 0) break;
            buffer += (char) res;
            specialCharLen = bufferStartsWithSpecialChar();
            ++len;
        }
        if (specialCharLen > 0) {
           String spec = buffer.substring(0,specialCharLen);
           String replace = (String)specialChars.get(spec);
           // The lowercase fallback mirrors bufferStartsWithSpecialChar, so "&AMP;" maps to "&"
           // and replace is never null here.
           if (replace == null) {
               replace = (String)specialChars.get(spec.toLowerCase());
           }
            buffer = replace + buffer.substring(specialCharLen);
        }

        // numeric character references (&#nnn;)
        if (buffer.startsWith("&#")) {
            int pos = 2;
            String num = "";
            while (pos < buffer.length() && Character.isDigit(buffer.charAt(pos))) {
                num = num + buffer.charAt(pos++);
            }
            // The closing ';' is required: "&#65;" becomes "A", while "&#65" stays as text.
            if (pos < buffer.length() && buffer.charAt(pos) == ';') {
                try {
                    int number = Integer.parseInt(num);
                    if (Character.isSpaceChar(number) || number == NBSP) {
                        buffer = " " +buffer.substring(pos+1);
                    }
                    else {
                        // A code point beyond 0xFFFF takes two chars; one beyond Unicode is
                        // refused and left as text, like a number too long for an int.
                        buffer = new String(Character.toChars(number)) + buffer.substring(pos+1);
                    }
                }
                catch (IllegalArgumentException e) {
                    // left as text
                }
            }
        }
        // Only the first char is done. What was read past it goes back to the input, so an '&'
        // there starts an entity of its own, e.g. the second one of "&#65;&#66;".
        ((PushbackReader) in).unread(buffer.substring(1).toCharArray());
        buffer = buffer.substring(0, 1);
    }

    /**
     * Returns the length of the shortest buffer prefix that is a listed entity, exact or
     * lowercased, or 0 if none is.
     */
    private int bufferStartsWithSpecialChar() {
        for (int len = 1; len <= buffer.length(); ++len) {
            if (specialChars.get(buffer.substring(0, len)) != null || specialChars.get(buffer.substring(0, len).toLowerCase()) != null) {
                return len;
            }
        }
        return 0;
    }

    public boolean ready() throws IOException {
        if (buffer.length() > 0) {
            return true;
        }
        return false;
    }

    public long skip(long n) throws IOException {
        int count = 0, cur = 0;
        while (count < n && cur >= 0) {
            cur = read();
            if (cur >= 0) ++count;
        }
        return count;
    }
}
