package at.jku.fim.CPSConverter.index;

import java.io.PrintWriter;
import java.util.Iterator;

import org.apache.commons.logging.Log;

/**
 * Renders an index into a HTML definition-list
 *
 */
public class DefinitionListRenderer extends IndexRenderer {

	
	private String type;
	
	
	/**
	 * The Constructor
	 * 
	 * @param data Configurationdata for the Renderer
	 * @param log Logger for errorlogging
	 * @param index Index with data to render
	 * @param type Type of the output, one of "html", "dhtml" or "applet"
	 */
	public DefinitionListRenderer(IndexData data, Log log, Index index,  String type) {
		super(data, log, index);

		// The type is matched case-insensitively. null or any other value is rejected here, so
		// render only has to distinguish the two link styles.
		if(type==null || (!type.equalsIgnoreCase("html") && !type.equalsIgnoreCase("dhtml") && !type.equalsIgnoreCase("applet") ) )
			throw new IllegalArgumentException("Illegal type!");
		this.type = type;	
	}

	
	/**
	 * @see at.jku.fim.CPSConverter.index.IndexRenderer#render(PrintWriter)
	 */
	public void render(PrintWriter out) {
		Iterator kws = getIndex().sortedKeywords();
		out.println("<dl class=\"KeywordIndex_DefinitionList\">");
		while (kws.hasNext()) {
			KWEntry entry = (KWEntry) kws.next();
			out.print("<dt class=\"KeywordIndex_Keyword\">"+escapeHtml(entry.getKeyword())+"</dt>\n");
			Iterator refs = entry.sortedReferences();
			while (refs.hasNext()) {
				KWReference reference = (KWReference) refs.next();
				out.print("<dd class=\"KeywordIndex_Reference\">");
				// The URI is escaped for the JavaScript string first and for the HTML attribute
				// second. This mirrors the decoding order: the attribute is decoded before the
				// script runs.
				if (type.equalsIgnoreCase("applet") || type.equalsIgnoreCase("dhtml"))
					out.print("<a href=\"javascript:gotoLink(" + reference.getNumber() + ",'" + escapeHtml(escapeScriptUrlString(reference.getURI())) + "');\">" + escapeHtml(reference.getTitle()) + "</a>");
				else 
					out.print("<a href=\"" + escapeHtml(reference.getURI()) + "\">" + escapeHtml(reference.getTitle()) + "</a>");
				out.print("</dd>\n");
			}
		}
		out.println("</dl>");
	}


	/**
	 * Encodes text for use as HTML element content or attribute value.
	 */
	private static String escapeHtml(Object value) {
		// A null value is rendered as the text "null".
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * Encodes text for use inside a single-quoted JavaScript string within a javascript: URL.
	 */
	private static String escapeScriptUrlString(Object value) {
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash and both quote characters get a backslash prefix. A % becomes %25
			// because a javascript: URL is percent-decoded before the script runs.
			if (c == '\\' || c == '\'' || c == '"')
				sb.append('\\').append(c);
			else if (c == '%')
				sb.append("%25");
			else if (c < 0x20 || c == '<' || c == '>') {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int k = hex.length(); k < 4; k++)
					sb.append('0');
				sb.append(hex);
			} else
				sb.append(c);
		}
		return sb.toString();
	}
}
