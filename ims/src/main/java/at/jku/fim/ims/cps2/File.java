package at.jku.fim.ims.cps2;

import java.net.URI;

import at.jku.fim.ims.cps2.metadata.HasMetadata;

/**
 * A file of a resource.
 */
public class File implements HasMetadata {

	String href;
	Resource resource;
	Metadata metadata;

	public Metadata getMetadata() {
		return metadata;
	}

	/** @return the href resolved against the xml:base values of the resource and the manifests */
	public URI getURI() {
		return resource.resolve(href == null ? "" : href);
	}
}
