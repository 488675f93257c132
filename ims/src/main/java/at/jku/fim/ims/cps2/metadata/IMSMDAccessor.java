package at.jku.fim.ims.cps2.metadata;

import java.util.ArrayList;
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
		List<Element> keywords = children(general(record), "keyword");
		LangString[][] result = new LangString[keywords.size()][];
		for (int i = 0; i < result.length; i++)
			result[i] = langStrings(keywords.get(i));
		return result;
	}

	public String[] getKeywords(Node record, LanguageCode language) {
		List<String> result = new ArrayList<String>();
		LangString[][] keywords = getKeywords(record);
		for (int i = 0; i < keywords.length; i++) {
			if (keywords[i].length == 0)
				continue;
			LangString chosen = keywords[i][0];
			for (int j = 0; j < keywords[i].length; j++) {
				if (keywords[i][j].getLanguage().languageMatches(language)) {
					chosen = keywords[i][j];
					break;
				}
			}
			String text = chosen.getString().trim();
			if (text.length() > 0)
				result.add(text);
		}
		return result.toArray(new String[result.size()]);
	}

	public LanguageCode[] getLanguages(Node record) {
		List<LanguageCode> result = new ArrayList<LanguageCode>();
		for (Element language : children(general(record), "language")) {
			try {
				result.add(new LanguageCode(language.getTextContent()));
			} catch (IllegalArgumentException e) {
				// not a language code: skipped
			}
		}
		return result.toArray(new LanguageCode[result.size()]);
	}

	public LangString[] getTitles(Node record) {
		List<Element> titles = children(general(record), "title");
		return titles.isEmpty() ? new LangString[0] : langStrings(titles.get(0));
	}

	public int getAggregationLevel(Node record) {
		List<Element> levels = children(general(record), "aggregationlevel");
		if (levels.isEmpty())
			return -1;
		List<Element> values = children(levels.get(0), "value");
		Element value = values.isEmpty() ? levels.get(0) : values.get(0);
		try {
			return Integer.parseInt(value.getTextContent().trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static Element general(Node record) {
		List<Element> general = children(record, "general");
		return general.isEmpty() ? null : general.get(0);
	}

	/** The child elements of parent with that local name; none for a null parent. */
	private static List<Element> children(Node parent, String name) {
		List<Element> result = new ArrayList<Element>();
		if (parent == null)
			return result;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
				if (name.equals(local))
					result.add((Element) n);
			}
		}
		return result;
	}

	private static LangString[] langStrings(Element parent) {
		List<Element> strings = children(parent, "langstring");
		LangString[] result = new LangString[strings.size()];
		for (int i = 0; i < result.length; i++) {
			Element ls = strings.get(i);
			String lang = ls.getAttributeNS(XML_NS, "lang");
			if (lang.length() == 0)
				lang = ls.getAttribute("xml:lang");
			if (lang.length() == 0)
				lang = ls.getAttribute("lang");
			LanguageCode code;
			try {
				code = new LanguageCode(lang);
			} catch (IllegalArgumentException e) {
				code = new LanguageCode("x", "none");
			}
			result[i] = new LangString(ls.getTextContent(), code);
		}
		return result;
	}
}
