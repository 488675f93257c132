package at.jku.fim.CPSConverter.index;

import at.jku.fim.ims.cps2.Metadata;
import at.jku.fim.ims.cps2.metadata.MetadataAccessor;
import at.jku.fim.ims.cps2.metadata.MetadataAccessorFactory;
import at.jku.fim.ims.cps2.metadata.NamespaceBase;
import at.jku.fim.ims.util.LanguageCode;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A Data-Object for Keyword-Index purposes 
 *
 */
public class Index {

	
	/**
	 * This maps each keyword string to its KWEntry. Keys are compared exactly, so differently
	 * cased keywords get separate entries. Hashtable rejects null keys.
	 */
	private Hashtable index;
	
	
	/**
	 * The Constructor, initializes an empty index
	 */
	public Index() {
		index = new Hashtable();
	}

	
	
	/**
	 * Add a new metadata-element to the index. This means, the keywords of the element are
	 * scanned and the respective keywords points to the respective reference. 
	 *  
	 * @param metadata Metadata to add to the index
	 * @param reference Reference pointing to this metadata element (i.e. an item)
	 * @param defaultLanguage LanguageCode to use for the metadata
	 */
	public void addToIndex(Metadata metadata, KWReference reference, LanguageCode defaultLanguage) {
		// Null metadata, or a namespace without an accessor, is ignored without any message.
		if (metadata != null) {
			//Get an accessor for the metadata-namespace
			MetadataAccessor acc = MetadataAccessorFactory.getInstance().getAccessor(NamespaceBase.findNamespace(metadata.getMetadataNamespaceURI()));
			if (acc != null) {
				//extract the keywords from the metadata-element
				String[] keywords = acc.getKeywords(metadata.getMetadataNode(), defaultLanguage);
				// The same reference is added to the entry of every keyword found in the element.
				for(int a=0; a<keywords.length; a++) { //added each found keyword to the index
					KWEntry entry = (KWEntry) index.get(keywords[a]);				
					if (entry == null) {
						entry = new KWEntry(keywords[a]);
						index.put(keywords[a], entry);
					}
					entry.addReference(reference);
				}
			}	
		}
	}
	

	/**
	 * Creates an iterator that contains all KWEntries in this
	 * index in their natural sort order
	 * 
	 * @return iterator over the KWEntries in this index
	 */
	public Iterator sortedKeywords() {
		List entries = new Vector(index.values());
		// Sorting relies on KWEntry's natural ordering. The Vector is a copy, so adding keywords
		// later does not affect an iterator already returned.
		Collections.sort(entries);
		return entries.iterator();
	}
	
}
