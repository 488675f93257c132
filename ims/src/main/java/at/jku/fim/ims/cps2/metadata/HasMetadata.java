package at.jku.fim.ims.cps2.metadata;

import at.jku.fim.ims.cps2.Metadata;

/** An element of a content package that may carry a metadata element. */
public interface HasMetadata {

	/** @return the element's metadata, null if it has none */
	Metadata getMetadata();
}
