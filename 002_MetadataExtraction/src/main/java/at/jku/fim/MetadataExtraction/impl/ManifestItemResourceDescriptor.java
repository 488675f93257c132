/*
 * Resource descriptor that carries a required, non-empty item ID besides its filename, which
 * getItemID returns.
 */
package at.jku.fim.MetadataExtraction.impl;

import at.jku.fim.MetadataExtraction.ResourceDescriptorImpl;

public class ManifestItemResourceDescriptor extends ResourceDescriptorImpl {
	private static final long serialVersionUID = 1L;

	private String itemID;
	
	public ManifestItemResourceDescriptor(String filename, String itemID) {
		super(filename);
		// A null or empty ID throws before the field is set.
		if(itemID == null || itemID.length() < 1)
			throw new IllegalArgumentException("Item ID required!");
		this.itemID = itemID;
	}

	public String getItemID() {
		return itemID;
	}
}
