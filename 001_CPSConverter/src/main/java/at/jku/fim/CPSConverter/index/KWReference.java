package at.jku.fim.CPSConverter.index;

import at.jku.fim.ims.cps2.Item;
import at.jku.fim.ims.cps2.Resource;

/** Reference for a given keyword inside some resource 
 */
public class KWReference implements Comparable {
	private Item item;
	private Resource res;
	private int number;
	private String uri;
	private String title;
	
	/** Creates a new reference entry */
	public KWReference(Item i, Resource r, int num, String uRI, String ti) {
		item = i;
		res = r;
		number = num;
		uri = uRI;
		title = ti;
	}
	
	/** Returns the item we point to */ 
	public Item getItem() {
		return item;
	}

	/** Returns the resource we point to, or null if we directly point to the item.
	 */
	public Resource getRes() {
		return res;
	}
	
	/** Returns the number of this hit */
	public int getNumber() {
		return number;
	}	

	/** Returns the URI of this hit */
	public String getURI() {
		return uri;
	}
	
	/** Returns the title of the resource */
	public String getTitle() {
		return title;
	}
	
	/** Just some copied constructs to allow us to be stored in HashSet
	 */
	public int hashCode() {
		return uri.hashCode();
	}
	
	/** Just some copied constructs to allow us to be stored in HashSet
	 */
	public boolean equals(Object o) {
		if ( !(o instanceof KWReference)) return false;
		KWReference other = (KWReference)o;
		return other.getURI().equals(uri) && other.getItem().equals(item) && (other.getRes() == null ? res == null : other.getRes().equals(res));
	}	
	
	/** Compares two instances
	 **/
	public int compareTo(Object o) throws ClassCastException {
		return -1 * ((KWReference)o).getTitle().toLowerCase().compareTo(title.toLowerCase());
	}
}
