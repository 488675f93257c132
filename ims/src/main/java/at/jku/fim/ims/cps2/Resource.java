package at.jku.fim.ims.cps2;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import at.jku.fim.ims.cps2.metadata.HasMetadata;

/**
 * A resource of a manifest: its entry point (href), files and dependencies.
 */
public class Resource implements HasMetadata {

	String identifier;
	String type;
	String href;
	String base;
	Manifest manifest;
	Metadata metadata;
	final List files = new ArrayList();
	final List dependencies = new ArrayList();

	public Metadata getMetadata() {
		return metadata;
	}

	public String getType() {
		return type;
	}

	/** @return the href as written in the manifest, may be null */
	public String getHref() {
		return href;
	}

	/**
	 * @param parameters an item's parameters, may be null; a leading ? or &amp; is dropped
	 * @return the href resolved against the xml:base values of the resource, the
	 *         resources and the manifests, with the parameters appended
	 */
	public URI getURI(String parameters) {
		URI uri = resolve(href == null ? "" : href);
		if (parameters == null)
			return uri;
		if (parameters.startsWith("?") || parameters.startsWith("&"))
			parameters = parameters.substring(1);
		if (parameters.length() == 0)
			return uri;
		return Manifest.toURI(uri + (uri.getRawQuery() != null ? "&" : "?") + parameters);
	}

	public ListIterator fileIterator() {
		return files.listIterator();
	}

	public ListIterator dependencyIterator() {
		return dependencies.listIterator();
	}

	URI resolve(String reference) {
		URI uri = Manifest.toURI(reference);
		if (base != null)
			uri = Manifest.toURI(base).resolve(uri);
		if (manifest.resourcesBase != null)
			uri = Manifest.toURI(manifest.resourcesBase).resolve(uri);
		return manifest.resolve(uri);
	}
}
