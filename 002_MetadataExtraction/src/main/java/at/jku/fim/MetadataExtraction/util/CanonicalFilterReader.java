/*
 * Normalizes spacing in a character stream as it is read, e.g. "  a   b " reads as "a b ". The
 * single-character read does all the work and keeps the two state fields. The bulk read and skip
 * only loop over it, so all three share that state.
 */
package at.jku.fim.MetadataExtraction.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public class CanonicalFilterReader extends FilterReader {
    /**
     * Becomes false after the first read, so leading whitespace is skipped once per stream.
     */
    private boolean atBeginning = true;
    private int lastChar = 0;

    public CanonicalFilterReader(Reader in) {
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
        // End of input sticks: once -1 is stored, the wrapped reader is not asked again.
        if (lastChar < 0) {
            return -1;
        }
        int res = in.read();
        // skip leading whitespace
        while (res >= 0 && (atBeginning && (Character.isWhitespace((char) res) || Character.isSpaceChar((char) res)))) {
            res = in.read();
        }
        atBeginning = false;
        // collapse consecutive space characters
        while (res >= 0 && Character.isSpaceChar((char) lastChar) && Character.isSpaceChar((char) res)) {
            res = in.read();
        }
        lastChar = res;
        return res;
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
