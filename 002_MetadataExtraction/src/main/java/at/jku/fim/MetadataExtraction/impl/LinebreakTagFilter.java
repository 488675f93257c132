package at.jku.fim.MetadataExtraction.impl;

import at.jku.fim.MetadataExtraction.ResourceDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import javax.swing.text.ChangedCharSetException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.logging.LogFactory;

/**
 * <strong>Warning!</strong> This class uses the
 * javax.swing.text.html.HTMLEditorKit class. The use of this class
 * requires that Swing support is available at runtime.
 */
public class LinebreakTagFilter {
	/**
	 * Returns the page text with its tags removed, encoded in the platform default charset or in
	 * the charset the page declares.
	 */
	public static byte[] filterTags(ResourceDescriptor r) throws IOException {
		ParserGetter kit = new ParserGetter();
	    HTMLEditorKit.Parser parser = kit.getParser();
	    
	    // implicit def. of encoding
		Reader ins = r.getReaderContent();
	    ByteArrayOutputStream buf = new ByteArrayOutputStream();
	    Writer writer = new OutputStreamWriter(buf);
	    HTMLEditorKit.ParserCallback callback = new LinebreakTagStripper(writer);
	    try {
	    	// Passing false makes the parser throw ChangedCharSetException when the page declares
	    	// a charset.
	    	parser.parse(ins, callback, false);
	    } catch(ChangedCharSetException e) {
	    	// may be thrown by HTMLEditorKit
    		// in that case the given encoding has to be superseded
	    	String enc = e.getCharSetSpec(); //"text/html; charset=ISO-8859-1"
	    	if(enc.indexOf("charset") >= 0) {
	    		enc = enc.substring(enc.indexOf("charset")+"charset".length()).trim();
	    		if(enc.startsWith("="))
	    			enc = enc.substring(1).trim();
	    	}
	    	// Parses again from the start of the raw stream with fresh output, which discards the
	    	// first pass's partial text. Passing true ignores further charset declarations.
	    	ins.close();
	    	ins = new InputStreamReader(r.getStreamContent(), enc);
		    buf = new ByteArrayOutputStream();
		    writer = new OutputStreamWriter(buf,enc);
		    callback = new LinebreakTagStripper(writer);
	    	parser.parse(ins,callback,true);
    	} finally {
    		// The parser closes the reader of a complete pass itself, but not after an error.
    		ins.close();
    	}
		
	    // push buffered characters into the byte buffer
	    writer.flush();
	    return buf.toByteArray();
	}
	
	/**
	 * Exists only to expose getParser, which HTMLEditorKit declares protected.
	 */
	private static class ParserGetter extends HTMLEditorKit {

		private static final long serialVersionUID = 1L;

		ParserGetter() {
			super();
		}
		
		/**
		 * This method is overridden so that this class can invoke the getParser()
		 * and thereby make the method public.
		 * @return the parser
		 */
		public HTMLEditorKit.Parser getParser() {
			return super.getParser();
		}
	}

    private static class LinebreakTagStripper extends HTMLEditorKit.ParserCallback {
	private Writer out;
	
	public LinebreakTagStripper(Writer out) {
	    this.out = out;
	}
	
	public void handleText(char[] text, int position) {
	    try {
		out.write(text);
	    } catch(IOException e) {
		LogFactory.getLog(this.getClass()).warn("Problem stripping tags (handleText): " + e);
		// ignore, continue processing
	    }
	}

	/**
	 * Only end tags and simple tags write separators. Start tags write nothing, so text in
	 * adjacent inline elements can run together.
	 */
	public void handleEndTag(HTML.Tag tag, int position) {
	    try {
		if(tag.isBlock() || tag.breaksFlow())
		    out.write("\n");
	    } catch(IOException e) {
		LogFactory.getLog(this.getClass()).warn("Problem stripping tags (handleEndTag): " + e);
		// ignore, continue processing
	    }
	}
	
	/**
	 * Writes a newline for tags that are block or break the flow, otherwise a space, so words on
	 * either side stay apart.
	 */
	public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes,
				    int position) {
	    try {
		out.write(tag.isBlock() || tag.breaksFlow() ? "\n" : " ");
	    } catch(IOException e) {
		LogFactory.getLog(this.getClass()).warn("Problem stripping tags (handleSimpleTag): " + e);
		// ignore, continue processing
	    }
	}
    }
}
