package at.jku.fim.MetadataExtraction.impl;

import at.jku.fim.MetadataExtraction.MetadataHolder;
import at.jku.fim.MetadataExtraction.SubElementIterator;
import at.jku.fim.ims.cps2.LangString;
import at.jku.fim.ims.util.LanguageCode;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for MetadataHolders
 */
public class MetadataHolderBase implements MetadataHolder
{
	private static final long serialVersionUID = 3123978029782093535L;

	/**
	 * Existing elements are matched in any of these namespaces, while a new metadata element
	 * always uses the first one.
	 */
	public static final String[] MD_NAMESPACES = new String[] {
		"http://www.imsglobal.org/xsd/imsmd_v1p2",
		"http://www.imsglobal.org/xsd/imsmd_rootv1p2p1",
		"http://www.imsproject.org/xsd/imsmd_rootv1p2",
		};

	/**
	 * Namespace of the xml:lang attribute, which is read and written on langstring elements.
	 */
	public static final String XML_NAMESPACE =
		"http://www.w3.org/XML/1998/namespace";
	
	/**
	 * Vectors keep insertion order; the add methods skip entries that contains/equals already
	 * finds.
	 */
	private Vector keywords = new Vector();
	private Vector languages = new Vector();
	private Vector titles = new Vector();

	/* (non-Javadoc)
	 * @see at.jku.fim.MetadataExtraction.MetadataHolder#addKeyword(at.jku.fim.ims.cps2.LangString)
	 */
	public void addKeyword(LangString kw)
	{
		// capitalize changes the caller's object in place before the lookup, so stored and queried
		// keywords are compared in capitalized form. For example, "metadata" is stored and
		// searched as "Metadata".
		capitalize(kw);
		if (! keywords.contains(kw))
			keywords.add(kw);
	}

	/* (non-Javadoc)
	 * @see at.jku.fim.MetadataExtraction.MetadataHolder#removeKeyword(at.jku.fim.ims.cps2.LangString)
	 */
	public void removeKeyword(LangString kw)
	{
		capitalize(kw);
		keywords.remove(kw);
	}

	/* (non-Javadoc)
	 * @see at.jku.fim.MetadataExtraction.MetadataHolder#containsKeyword(at.jku.fim.ims.cps2.LangString)
	 */
	public boolean containsKeyword(LangString kw)
	{
		capitalize(kw);
		return keywords.contains(kw);
	}

	/* (non-Javadoc)
	 * @see at.jku.fim.MetadataExtraction.MetadataHolder#keywords()
	 */
	public Iterator keywords()
	{
		return keywords.iterator();
	}

	/* (non-Javadoc)
	 * @see at.jku.fim.MetadataExtraction.MetadataHolder#addTitle(at.jku.fim.ims.cps2.LangString)
	 */
	public void addTitle(LangString title)
	{
		capitalize(title);
		if (! titles.contains(title))
			titles.add(title);
	}

	/* (non-Javadoc)
	 * @see at.jku.fim.MetadataExtraction.MetadataHolder#titles()
	 */
	public ListIterator titles()
	{
		return titles.listIterator();
	}

	/* (non-Javadoc)
	 * @see
	 * at.jku.fim.MetadataExtraction.MetadataHolder#languages()
	 */
	public ListIterator languages()
	{
		return languages.listIterator();
	}

	/**
	 * Adds a language code, if it is not present.
	 * 
	 * @param code IETF language code
	 */
	public void addLanguage(LanguageCode code)
	{
		// Languages are not capitalized, unlike keywords and titles.
		if (! languages.contains(code))
			languages.add(code);
	}

	/* (non-Javadoc)
	 * @see at.jku.fim.MetadataExtraction.MetadataHolder#insertMetadata(org.w3c.dom.Element)
	 */
	public void insertMetadata(Element res)
	{
		Document document = res.getOwnerDocument();
		// Nothing is written when the holder has only titles; isEmpty, by contrast, counts titles.
		if (keywords.size() < 1 && languages.size() < 1)
			return;

		//find metadata node, if it exists
		Iterator mdIter =
			new SubElementIterator(res, MD_NAMESPACES, "metadata");
		Element metadata = null;
		if (mdIter.hasNext())
		{
			metadata = (Element) mdIter.next();
		}
		else
		{
			//if no metadata node, create it and insert before first child!
			metadata =
				document.createElementNS(MD_NAMESPACES[0], "metadata");
			// insertBefore with a null reference child (an empty res) appends, so this also works
			// on an element with no children.
			res.insertBefore(metadata, res.getFirstChild());
		}

		//find lom node, if it exists
		mdIter = new SubElementIterator(metadata, MD_NAMESPACES, "lom");
		Element record;
		if (mdIter.hasNext())
		{
			record = (Element) mdIter.next();
		}
		else
		{
			//try namespaced record name, otherwise create lom node in the metadata namespace
			mdIter = new SubElementIterator(metadata, MD_NAMESPACES, "record");
			if (mdIter.hasNext())
			{
				record = (Element) mdIter.next();
			}
			else
			{
				record = document.createElementNS(
						metadata.getNamespaceURI(),
						"lom");
				metadata.appendChild(record);
			}
		}

		//find general section
		mdIter = new SubElementIterator(record, MD_NAMESPACES, "general");
		Element general;
		if (mdIter.hasNext())
		{
			general = (Element) mdIter.next();
		}
		else
		{
			general =
				document.createElementNS(
					record.getNamespaceURI(),
					"general");
			record.appendChild(general);
		}

		//add languages that are not present yet
		if (languages.size() > 0)
		{
			Iterator langIt = languages();
			LanguageCode language;
			Element curLang;
			boolean insertLanguage;
			while (langIt.hasNext())
			{
				language = (LanguageCode) langIt.next();
				// go through all already exisiting languages and determine, if the current one is already present
				insertLanguage = true;
				mdIter =
					new SubElementIterator(
						general,
						MD_NAMESPACES,
						"language");
				// An existing language element's value is parsed as a LanguageCode and compared with
				// languageMatches rather than equals; an empty element matches none.
				while (insertLanguage && mdIter.hasNext())
				{
					curLang = (Element) mdIter.next();

					if (curLang.getFirstChild() != null && language
						.languageMatches(
							new LanguageCode(
								curLang
									.getFirstChild()
									.getNodeValue())))
						// language already exists, no need to insert
						insertLanguage = false;
				}
				// language not yet present, so add it to the imsmanifest.xml
				if (insertLanguage)
				{
					// <language> element for the general section	
					Element langElem =
						document.createElementNS(
							general.getNamespaceURI(),
							"language");
					general.appendChild(langElem);

					langElem.appendChild(
						document.createTextNode(language.toString()));
				}
			}
		}

		//go through existing keywords and compare with list,
		//only add missing keywords (if any)
		Vector toAdd = new Vector();
		// toAdd starts as a copy of all keywords. Each existing langstring equal to a held keyword
		// is removed from it, so only missing keywords are appended.
		if (keywords.size() > 0)
		{
			Iterator adder = keywords.iterator();
			while (adder.hasNext())
				toAdd.add(adder.next());

			mdIter = new SubElementIterator(general, MD_NAMESPACES, "keyword");

			while (mdIter.hasNext())
			{
				Element curKW = (Element) mdIter.next();
				Iterator lsIter =
					new SubElementIterator(
						curKW,
						MD_NAMESPACES,
						"langstring");

				while (lsIter.hasNext())
				{
					Element curLS = (Element) lsIter.next();
					// an empty langstring is an empty keyword
					String keyword = curLS.getFirstChild() == null ? "" : curLS.getFirstChild().getNodeValue();

					String language =
						curLS.getAttributeNS(XML_NAMESPACE, "lang");
					// The language comes from xml:lang, then from an unprefixed lang attribute,
					// then defaults to "x-none". DOM getAttribute returns "" for a missing
					// attribute.
					if (language == null || language.trim().length() < 1)
						language = curLS.getAttribute("lang");
					if (language.trim().length() < 1)
						language = "x-none";

					LangString ls =
						new LangString(keyword, new LanguageCode(language));
					// containsKeyword capitalizes ls, as the held keywords are
					if (containsKeyword(ls))
						toAdd.remove(ls);
				}
			}
			Iterator iter = toAdd.iterator();
			while (iter.hasNext())
			{
				LangString ls = (LangString) iter.next();
				Element newKW =
					document.createElementNS(
						general.getNamespaceURI(),
						"keyword");
				general.appendChild(newKW);
				Element newLS =
					document.createElementNS(newKW.getNamespaceURI(), "langstring");
				newKW.appendChild(newLS);
				newLS.appendChild(
					document.createTextNode(ls.getString()));
				newLS.setAttributeNS(XML_NAMESPACE, "xml:lang", ls.getLanguage().toString());
				
				LogFactory.getLog(getClass()).info("Adding keyword " + ls.getString()
						+ " (" + ls.getLanguage()
						+ ") to manifest");
			}
		}

		//add titles that are not present in the manifest yet
		mdIter = new SubElementIterator(general, MD_NAMESPACES, "title");
		Element titleElem;
		if (mdIter.hasNext())
		{
			titleElem = (Element) mdIter.next();
		}
		else
		{
			titleElem =
				document.createElementNS(
					general.getNamespaceURI(),
					"title");
			general.appendChild(titleElem);
		}
	
		toAdd = new Vector();
		if (titles.size() > 0)
		{
			Iterator adder = titles.iterator();
			while (adder.hasNext())
				toAdd.add(adder.next());
			
			
			Iterator titleIt = titles();
			LangString title;
			Element curTitle;
			String language;
			boolean insertTitle;
			//go through all titles and insert those not present in imsmanifest.xml
			while (titleIt.hasNext())
			{
				title = (LangString) titleIt.next();
				// go through all already exisiting titles and determine, if the current one is already present
				insertTitle = true;
				mdIter =
					new SubElementIterator(
						titleElem,
						MD_NAMESPACES,
						"langstring");
				while (insertTitle && mdIter.hasNext())
				{
					curTitle = (Element) mdIter.next();

					language =
						curTitle.getAttributeNS(XML_NAMESPACE, "lang");
					if (language == null || language.trim().length() < 1)
						language = curTitle.getAttribute("lang");
					if (language.trim().length() < 1)
						language = "x-none";

					// A held title is skipped if any existing langstring has the same language or
					// the same text ignoring case. For example, an existing English "Intro" blocks
					// a held English "Einführung".
					if (title
						.getLanguage()
						.equals(
							new LanguageCode(language))
							|| title.getString().equalsIgnoreCase(curTitle
								.getFirstChild()
								.getNodeValue()))
					{
						// a title in this language or with this text already exists, no need to insert
						insertTitle = false;
					}
				}
				// title not yet present, so add it to the imsmanifest.xml
				if (insertTitle)
				{
					// <langstring> element for the "title" section	
					Element langElem =
						document.createElementNS(
							titleElem.getNamespaceURI(),
							"langstring");
					titleElem.appendChild(langElem);

					langElem.appendChild(
						document.createTextNode(title.toString()));
						langElem.setAttributeNS(XML_NAMESPACE, "xml:lang", title.getLanguage().toString());
					
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see at.jku.fim.MetadataExtraction.MetadataHolder#isEmpty()
	 */
	public boolean isEmpty()
	{
		if (languages.size() < 1 && titles.size() < 1 && keywords.size() < 1)
			return true;
		else
			return false;
	}
	
	/**
	 * Converts first letter to uppercase
	 * @param langStr string to capitalize (modified in place)
	 * @return LangString with first letter converted to uppercase (if applicable)
	 */
	protected LangString capitalize(LangString langStr)
	{
		// An empty string is left unchanged, and only the first character is changed; for example,
		// "pdf tools" becomes "Pdf tools". The same object is returned.
		if (langStr.getString().length() > 0 && (! Character.isUpperCase(langStr.getString().charAt(0))))
			langStr.setString(langStr.getString().substring(0, 1).toUpperCase() + langStr.getString().substring(1));
		
		return langStr;
	}

}
