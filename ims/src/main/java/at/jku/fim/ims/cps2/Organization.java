package at.jku.fim.ims.cps2;

import java.util.ListIterator;

/**
 * One organization (a tree of items) of a manifest.
 */
public class Organization extends ElementBase {

	public ListIterator itemIterator() {
		return items.listIterator();
	}
}
