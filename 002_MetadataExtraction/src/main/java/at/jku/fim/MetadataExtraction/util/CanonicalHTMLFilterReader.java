/*
 * Passes HTML text through unchanged except that whitespace directly after a tag's '<' is dropped,
 * so "< p>" reads as "<p>". The single-character read tracks whether it is inside a tag and inside
 * a quoted attribute value. The bulk read and skip just loop over it and so share that state.
 */
package at.jku.fim.MetadataExtraction.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public class CanonicalHTMLFilterReader extends FilterReader {
    private boolean inTag = false;
    /**
     * Holds the open quote character, or ' ' when none is open; while a quote is open, '<' and '>'
     * leave the tag state unchanged.
     */
    private char inQuotes = ' ';
    private String buffer = "";
    private int lastChar = 0;

    public CanonicalHTMLFilterReader(Reader in) {
        super(in);
    }

    public boolean markSupported() {
        return false;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        if (off < 0) throw new IllegalArgumentException("Offset must be at least 0");
        if (len > cbuf.length) throw new IllegalArgumentException("Length must be smaller or equal to length of buffer");
        if (off + len > cbuf.length) {
            throw new IllegalArgumentException("Would write over end of buffer");
        }
        // A character is read only when there is room for it, so none is lost between calls.
        int count = 0, cur = 0;
        while (count < len && (cur = read()) >= 0) {
            cbuf[off + count] = (char) cur;
            ++count;
        }
        if (cur < 0 && count == 0) return -1;
        return count;
    }

    public int read() throws IOException {
        if (lastChar ==-1) return -1;
        int cur = -1;
        // Loops past a character only when a tag is open, the last returned character was '<' and
        // the new one is whitespace. Because lastChar is updated only after the loop, every
        // whitespace in a run like "<   p" is skipped.
        do {
            cur = in.read();
            if (cur < 0) return -1;
            if (cur == '>' && inQuotes == ' ') inTag = false;
            if (cur == '<' && inQuotes == ' ') inTag = true;
            // Quotes count only inside tags, so an apostrophe in body text has no effect on tag
            // detection.
            if (cur == '"' && inTag) {
                if (inQuotes == '"') {
                    inQuotes = ' ';
                }
                else if (inQuotes == ' ') {
                    inQuotes = '"';
                }
            }
            if (cur == '\'' && inTag) {
                if (inQuotes == '\'') {
                    inQuotes = ' ';
                }
                else if (inQuotes == ' ') {
                    inQuotes = '\'';
                }
            }
        } while (inTag && lastChar == '<' && (Character.isWhitespace((char)cur) || Character.isSpaceChar((char)cur)));
        lastChar = cur;
        return cur;
    }

    public boolean ready() throws IOException {
        if (buffer.length() > 0) {
            return true;
        }
        return false;
    }

    public long skip(long n) throws IOException {
        int count = 0, cur =0;
        while (count < n && cur >= 0) {
            cur= read();
            if (cur >= 0) ++count;
        }
        return count;
    }
}
