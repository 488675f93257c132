package at.jku.fim.ims.cps2;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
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
	final List resources = new ArrayList();
	final List submanifests = new ArrayList();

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
		Iterator it = organizations.organizations.iterator();
		while (it.hasNext()) {
			Organization o = (Organization) it.next();
			if (o.getIdentifier() != null && o.getIdentifier().equals(identifier))
				return o;
		}
		it = submanifests.iterator();
		while (it.hasNext()) {
			Organization o = ((Manifest) it.next()).findOrganization(identifier);
			if (o != null)
				return o;
		}
		return null;
	}

	/** @return the default of this manifest's organizations, else the first, else null */
	public Organization findDefaultOrganization() {
		Iterator it = organizations.organizations.iterator();
		while (it.hasNext()) {
			Organization o = (Organization) it.next();
			if (o.getIdentifier() != null && o.getIdentifier().equals(organizations.defaultIdentifier))
				return o;
		}
		return organizations.organizations.isEmpty() ? null : (Organization) organizations.organizations.get(0);
	}

	public Resource findResourceWithIdentifier(String identifier) {
		Iterator it = resources.iterator();
		while (it.hasNext()) {
			Resource r = (Resource) it.next();
			if (r.identifier != null && r.identifier.equals(identifier))
				return r;
		}
		it = submanifests.iterator();
		while (it.hasNext()) {
			Resource r = ((Manifest) it.next()).findResourceWithIdentifier(identifier);
			if (r != null)
				return r;
		}
		return null;
	}

	public Item findItemWithIdentifier(String identifier) {
		Iterator it = organizations.organizations.iterator();
		while (it.hasNext()) {
			Item i = findItem(((Organization) it.next()).items, identifier);
			if (i != null)
				return i;
		}
		it = submanifests.iterator();
		while (it.hasNext()) {
			Item i = ((Manifest) it.next()).findItemWithIdentifier(identifier);
			if (i != null)
				return i;
		}
		return null;
	}

	private static Item findItem(List items, String identifier) {
		Iterator it = items.iterator();
		while (it.hasNext()) {
			Item i = (Item) it.next();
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
		Iterator it = submanifests.iterator();
		while (it.hasNext()) {
			Manifest m = (Manifest) it.next();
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
		Iterator it = submanifests.iterator();
		while (it.hasNext()) {
			Manifest found = ((Manifest) it.next()).findSubmanifestOfOrg(organization);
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
