package at.jku.fim.CPSConverter.index;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/** A single keyword entry, holding all references for this keyword
 */
public class KWEntry implements Serializable, Comparable {
	private static final long serialVersionUID = -1975756070215394649L;
	
	private String keyword;
	private Set references = new HashSet();
	
	/** Creates a new entry for the given keyword */	
	public KWEntry(String s) {
		if (s == null || s.length() < 1) throw new IllegalArgumentException("Keyword must be provided");
		keyword = s;
	}
	
	/** Adds a new reference to our set of references */
	public void addReference(KWReference rr) {
		if (rr == null) throw new IllegalArgumentException("Reference must be provided");
		if ( !references.contains(rr)) {
			references.add(rr);
		}
	}
	
	/** Returns an iterator through all references for this word
	 */
	public Iterator iterateReferences() {
		return references.iterator();
	}
	
	/** Returns an iterator through all references for this word
	 * but sorted by title 
	 */
	public Iterator sortedReferences() {
		List vec =new Vector(references);
		Collections.sort( vec);
		return vec.iterator();
	}
	
	/** Returns our keyword
	 */
	public String getKeyword() {
		return keyword;
	}
	
	/** Just some copied constructs to allow us to be stored in HashSet
	 */
	public int hashCode() {
		return keyword.hashCode();
	}
	
	/** Just some copied constructs to allow us to be stored in HashSet
	 */
	public boolean equals(Object o) {
		if ( !(o instanceof KWEntry)) return false;
		return ((KWEntry)o).getKeyword().equals(keyword);
	}	
	
	/** Compares two instances 
	 */
	public int compareTo(Object o) throws ClassCastException {
		return -1 * ((KWEntry)o).getKeyword().toLowerCase().compareTo(keyword.toLowerCase());
	}
}
