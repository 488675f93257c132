/*
 * Holds a manifest's organizations as a list, plus the default identifier that
 * Manifest.findDefaultOrganization looks up.
 */
package at.jku.fim.ims.cps2;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * The organizations element of a manifest.
 */
public class Organizations {

	String defaultIdentifier;
	final List organizations = new ArrayList();

	public ListIterator organizationIterator() {
		return organizations.listIterator();
	}
}
