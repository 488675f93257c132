package at.jku.fim.CPSConverter.configuration;

import at.jku.fim.ims.cps2.Metadata;

import java.io.Serializable;

/**
 * Holds a Page with multiple metadata-elements
 *
 */
public class MetadataPage implements Serializable {

	private static final long serialVersionUID = 3494278060701496727L;

	//A unique ID. Used for guiManipulation
	private int uniqueID = -1;	
	
	//The title of this page
	private String title;
	
	//Holds Metadata-Elements.
	private Metadata[] metadata;

	
    /**
     * Constructs a new MetadataPage with the given title and the given metadata-elements
     * 
     * @param title Title of the page
     * @param metadata Metadata elements
     */
	public MetadataPage(String title, Metadata[] metadata) {
		// Both checks reject null or empty input up front. That lets hashCode and equals assume a
		// title and at least one element.
		if (title == null || title.length() < 1)
			throw new IllegalArgumentException("Title required!");
		this.title = title;
		if (metadata == null || metadata.length < 1)
			throw new IllegalArgumentException("At least one Metadata object required!");
		// The caller's array is stored by reference, not copied.
		this.metadata = metadata;
	}

	/**
	 * Unique ID evtl. used for GUI-stuff
	 *
	 */
	public void setUniqueID() {
		// -1 means "not yet set". Generated ids start at 1, so any assigned id is at least 1 and a
		// second call throws.
		if(uniqueID>=0)
			throw new IllegalStateException("Unique ID may only be set once!");
		uniqueID=createUniqueID();
	}
	
    /**
     * Create a new unique ID to identify a page 
     * 
     * @return a new unique ID
     */
    protected static final synchronized int createUniqueID() {
    	// The counter is pre-incremented, so the first id after a reset is 1.
    	idGenerator++;
        return idGenerator;
    }

    
	//ID generator
	private static int idGenerator=0;
    
    
    /**
     * Reset the IDGenerator
     */
    public static final synchronized void resetUniqueID() {
    	// After a reset, numbering restarts. New pages can then receive ids already held by older
    	// pages.
    	idGenerator=0;
    }
    
    
    /**
     * Get the unique ID to identify a page 
     * 
     * @return the unique ID of this page
     */
    public int getUniqueID() {
    	return uniqueID;
    }

    
    
	/**
	 * Get the title of this page
	 * 
	 * @return title of this page
	 */
	public String getTitle() {
		return title;
	}
	

	/**
	 * @return the IMS-Metadata elements of this page 
	 */
	public Metadata[] getMetadatas() {
		return metadata;
	}
	
	
    /**
     * Produces the hash code of the metadata page.
     *  
     * @return hash code of the metadata page
     */
    public int hashCode() {
    	// The hash is the sum of the title hash and each element's hash, so element order does not
    	// change it. Equal pages (same title and elements in the same order) still get equal
    	// hashes.
    	int hc=title.hashCode();
    	for(int a=0; a<metadata.length; a++)
    		hc+=metadata[a].hashCode();
		return (hc);
    }

    
	/**
	 * Checks if an object is equal to this MetadataPage 
	 * 
	 * @param obj
	 *            the object to compare to this MetadataPage
	 * @return true if the object equals this MetadataPage, false otherwise
	 */
	public boolean equals(Object obj) {
		boolean ret = false;
		if (obj != null) {
			if (obj instanceof MetadataPage) {
				MetadataPage mp = (MetadataPage) obj;
				// uniqueID is deliberately not part of equality. Only the title and the elements,
				// compared in order, count.
				ret = (mp.getTitle().equals(title) && mp.getMetadatas().length == metadata.length);
				int a = 0;
				while (ret && a < metadata.length) {
					ret = mp.getMetadatas()[a].equals(metadata[a]);
					a++;
				}
			}
		}
		return ret;
	}
}
