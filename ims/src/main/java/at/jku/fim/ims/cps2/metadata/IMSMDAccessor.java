/*
 * Reads an IMS Metadata record by walking DOM children: each getter finds the record's first
 * general element, then the named children below it, matched by local name. A null record, or one
 * without general, gives an empty array or -1, because children treats a null parent as having no
 * children. Every LangString built here carries a non-null language, falling back to x-none.
 */
package at.jku.fim.ims.cps2.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import at.jku.fim.ims.cps2.LangString;
import at.jku.fim.ims.util.LanguageCode;

/**
 * Reads IMS Metadata 1.1 and 1.2 records: general/keyword, general/language, general/title and
 * general/aggregationlevel, with language strings tagged by xml:lang, else lang, else x-none.
 */
class IMSMDAccessor implements MetadataAccessor {

	private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

	public LangString[][] getKeywords(Node record) {
		List keywords = children(general(record), "keyword");
		LangString[][] result = new LangString[keywords.size()][];
		for (int i = 0; i < result.length; i++)
			result[i] = langStrings((Element) keywords.get(i));
		return result;
	}

	public String[] getKeywords(Node record, LanguageCode language) {
		List result = new ArrayList();
		LangString[][] keywords = getKeywords(record);
		for (int i = 0; i < keywords.length; i++) {
			if (keywords[i].length == 0)
				continue;
			// Defaults to the first string. A null language never matches, because languageMatches
			// returns false for null, so the first string is kept.
			LangString chosen = keywords[i][0];
			for (int j = 0; j < keywords[i].length; j++) {
				if (keywords[i][j].getLanguage().languageMatches(language)) {
					chosen = keywords[i][j];
					break;
				}
			}
			// Whitespace-only texts are dropped, so the result can be shorter than the number of
			// keywords.
			String text = chosen.getString().trim();
			if (text.length() > 0)
				result.add(text);
		}
		return (String[]) result.toArray(new String[result.size()]);
	}

	public LanguageCode[] getLanguages(Node record) {
		List result = new ArrayList();
		Iterator it = children(general(record), "language").iterator();
		while (it.hasNext()) {
			try {
				// Text that fails the tag pattern, including empty text, throws; that entry is
				// left out and the rest of the list is still read.
				result.add(new LanguageCode(((Element) it.next()).getTextContent()));
			} catch (IllegalArgumentException e) {
				// not a language code: skipped
			}
		}
		return (LanguageCode[]) result.toArray(new LanguageCode[result.size()]);
	}

	public LangString[] getTitles(Node record) {
		List titles = children(general(record), "title");
		// Only the first title element counts; its langstrings give one entry per language.
		return titles.isEmpty() ? new LangString[0] : langStrings((Element) titles.get(0));
	}

	public int getAggregationLevel(Node record) {
		List levels = children(general(record), "aggregationlevel");
		if (levels.isEmpty())
			return -1;
		List values = children((Element) levels.get(0), "value");
		// A value child is read when present, otherwise the element's own text, e.g.
		// <aggregationlevel>2</aggregationlevel> gives 2.
		Element value = (Element) (values.isEmpty() ? levels.get(0) : values.get(0));
		try {
			return Integer.parseInt(value.getTextContent().trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static Element general(Node record) {
		List general = children(record, "general");
		return general.isEmpty() ? null : (Element) general.get(0);
	}

	/** The child elements of parent with that local name; none for a null parent. */
	private static List children(Node parent, String name) {
		List result = new ArrayList();
		if (parent == null)
			return result;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				// getLocalName is null for nodes built without namespaces, so the qualified name
				// is compared instead.
				String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
				if (name.equals(local))
					result.add((Element) n);
			}
		}
		return result;
	}

	private static LangString[] langStrings(Element parent) {
		List strings = children(parent, "langstring");
		LangString[] result = new LangString[strings.size()];
		for (int i = 0; i < result.length; i++) {
			Element ls = (Element) strings.get(i);
			// Tries namespaced xml:lang first, then a literal xml:lang attribute for
			// namespace-unaware DOMs, then plain lang; DOM returns an empty string for a missing
			// attribute.
			String lang = ls.getAttributeNS(XML_NS, "lang");
			if (lang.length() == 0)
				lang = ls.getAttribute("xml:lang");
			if (lang.length() == 0)
				lang = ls.getAttribute("lang");
			LanguageCode code;
			try {
				// An absent or malformed tag fails the pattern and becomes x-none, e.g. lang='en'
				// gives en, but no attribute gives x-none.
				code = new LanguageCode(lang);
			} catch (IllegalArgumentException e) {
				code = new LanguageCode("x", "none");
			}
			result[i] = new LangString(ls.getTextContent(), code);
		}
		return result;
	}
}
