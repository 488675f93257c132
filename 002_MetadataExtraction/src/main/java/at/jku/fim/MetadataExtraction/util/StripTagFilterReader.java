/*
 * Removes HTML tags from a character stream and keeps the text between them, e.g. "a<b
 * class='x>y'>c" reads as "ac". The single-character read skips from each '<' through its matching
 * '>' and honours quoted attribute values; the bulk read and skip loop over it. filterString runs
 * whole strings through the chain, and main runs a file through it line by line.
 */
package at.jku.fim.MetadataExtraction.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

public class StripTagFilterReader extends FilterReader {
    private char inQuotes = ' ';
    /**
     * Last character taken from the wrapped reader; -1 marks end of input, after which every read
     * returns -1.
     */
    private int lastChar = 0;

    public StripTagFilterReader(Reader in) {
        super(in);
    }

    public boolean markSupported() {
        return false;
    }

    /**
     * Clears the end-of-input mark and quote state, so reading resumes from wherever the wrapped
     * reader resets to.
     */
    public void reset() throws IOException {
        in.reset();
        lastChar = 0;
        inQuotes = ' ';
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        if (off < 0) throw new IllegalArgumentException("Offset must be at least 0");
        if (len > cbuf.length) throw new IllegalArgumentException("Length must be smaller or equal to length of buffer");
        if (off + len > cbuf.length) throw new IllegalArgumentException("Would write over end of buffer");

        int count = 0, cur = 0;
        // Stops at len characters or at end of input; an immediate end gives -1, otherwise the
        // count read so far.
        while (count < len && cur >= 0) {
            cur = read();
            if (cur >= 0) {
                cbuf[off + count] = (char) cur;
                ++count;
            }
            else if (count == 0){
                count = -1;
            }
        }
        return count;
    }

    public int read() throws IOException {
        // Can be local because each call ends outside any tag: apart from end of input, the loop
        // exits only when inTag is false.
        boolean inTag = false;

        if (lastChar < 0) {
            return -1;
        }
        do {
            // The closing '>' was read in the previous pass, so it is swallowed and the tag ends
            // before the next character.
            if (lastChar == '>' && inQuotes == ' ') {
                inTag = false;
            }
            lastChar = in.read();
            if (lastChar < 0) return -1;
            // A tag can't close while a quote is open, so an unclosed quote inside a tag drops
            // everything up to end of input.
            if (lastChar == '<' && inQuotes == ' ') inTag = true;
            if (lastChar == '"' && inTag) {
                if (inQuotes == '"') {
                    inQuotes = ' ';
                }
                else if (inQuotes == ' ') {
                    inQuotes = '"';
                }
            }
            if (lastChar == '\'' && inTag) {
                if (inQuotes == '\'') {
                    inQuotes = ' ';
                }
                else if (inQuotes == ' ') {
                    inQuotes = '\'';
                }
            }
        } while (inTag);
        return lastChar;
    }

    public boolean ready() throws IOException {
        if (in.ready() && lastChar >= 0) {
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

    /**
     * Order matters. Whitespace after '<' is removed first, so "< p>" is still seen as a tag.
     * Entities are decoded before stripping, so "&lt;b&gt;" also vanishes as a tag.
     */
    public static String filterString(String str)  {
        Reader in = new StripTagFilterReader(new ConvertHTMLCharFilterReader(new CanonicalHTMLFilterReader(new StringReader(str))));
        StringWriter out = new StringWriter();
        try {
            for (int ch = in.read(); ch >= 0; ch = in.read()) {
                out.write((char)ch);
            }
            out.close();
        }
        catch (IOException e) {
            System.err.println(e.toString());
        }
        return out.toString();
    }

    public static void main(String []args) throws Exception {
        // Reads the file named by the first argument with the platform default charset and prints
        // its text with the tags removed.
        BufferedReader in = new BufferedReader(new StripTagFilterReader(new ConvertHTMLCharFilterReader(new CanonicalHTMLFilterReader(new BufferedReader(new InputStreamReader(new FileInputStream(args[0])))))));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
               System.out.println(line);
        }

    }
}
