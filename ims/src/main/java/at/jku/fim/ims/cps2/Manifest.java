package at.jku.fim.ims.cps2;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * A content package manifest with its organizations, resources and sub-manifests.
 */
public class Manifest extends ElementBase {

	String base;
	String resourcesBase;
	Manifest parent;
	Organizations organizations = new Organizations();
	final List<Resource> resources = new ArrayList<Resource>();
	final List<Manifest> submanifests = new ArrayList<Manifest>();

	/** @return the manifest's xml:base, null if none is set */
	public String getBase() {
		return base;
	}

	public void setBase(String base) {
		this.base = base;
	}

	public Organizations getOrganizations() {
		return organizations;
	}

	/** @return the direct sub-manifests */
	public ListIterator manifestIterator() {
		return submanifests.listIterator();
	}

	public Organization findOrganization(String identifier) {
		for (Organization o : organizations.organizations)
			if (o.getIdentifier() != null && o.getIdentifier().equals(identifier))
				return o;
		for (Manifest m : submanifests) {
			Organization o = m.findOrganization(identifier);
			if (o != null)
				return o;
		}
		return null;
	}

	/** @return the default of this manifest's organizations, else the first, else null */
	public Organization findDefaultOrganization() {
		for (Organization o : organizations.organizations)
			if (o.getIdentifier() != null && o.getIdentifier().equals(organizations.defaultIdentifier))
				return o;
		return organizations.organizations.isEmpty() ? null : organizations.organizations.get(0);
	}

	public Resource findResourceWithIdentifier(String identifier) {
		for (Resource r : resources)
			if (r.identifier != null && r.identifier.equals(identifier))
				return r;
		for (Manifest m : submanifests) {
			Resource r = m.findResourceWithIdentifier(identifier);
			if (r != null)
				return r;
		}
		return null;
	}

	public Item findItemWithIdentifier(String identifier) {
		for (Organization o : organizations.organizations) {
			Item i = findItem(o.items, identifier);
			if (i != null)
				return i;
		}
		for (Manifest m : submanifests) {
			Item i = m.findItemWithIdentifier(identifier);
			if (i != null)
				return i;
		}
		return null;
	}

	private static Item findItem(List<Item> items, String identifier) {
		for (Item i : items) {
			if (i.getIdentifier() != null && i.getIdentifier().equals(identifier))
				return i;
			Item found = findItem(i.items, identifier);
			if (found != null)
				return found;
		}
		return null;
	}

	/** @return the sub-manifest, at any depth, with that identifier */
	public Manifest findSubmanifestWithIdentifier(String identifier) {
		for (Manifest m : submanifests) {
			if (m.getIdentifier() != null && m.getIdentifier().equals(identifier))
				return m;
			Manifest found = m.findSubmanifestWithIdentifier(identifier);
			if (found != null)
				return found;
		}
		return null;
	}

	/** @return this manifest or the sub-manifest, at any depth, that holds the organization */
	public Manifest findSubmanifestOfOrg(Organization organization) {
		if (organizations.organizations.contains(organization))
			return this;
		for (Manifest m : submanifests) {
			Manifest found = m.findSubmanifestOfOrg(organization);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Resolves uri against this manifest's xml:base and then those of its parents. */
	URI resolve(URI uri) {
		if (base != null)
			uri = toURI(base).resolve(uri);
		return parent == null ? uri : parent.resolve(uri);
	}

	/** The text as a URI, spaces quoted as %20; other characters a URI may not hold are quoted too. */
	static URI toURI(String text) {
		try {
			return new URI(text.replace(" ", "%20"));
		} catch (URISyntaxException e) {
			try {
				return new URI(null, null, text, null);
			} catch (URISyntaxException e2) {
				throw new IllegalArgumentException(e2.getMessage());
			}
		}
	}
}
