package at.jku.fim.ims.cps2;

import java.util.ListIterator;

/**
 * An item of an organization: it may refer to a resource, an organization or a sub-manifest.
 */
public class Item extends ElementBase {

	String identifierref;
	boolean visible = true;
	String parameters;

	public String getIdentifierref() {
		return identifierref;
	}

	public void setIdentifierref(String identifierref) {
		this.identifierref = identifierref;
	}

	public boolean isVisible() {
		return visible;
	}

	public String getParameters() {
		return parameters;
	}

	public ListIterator itemIterator() {
		return items.listIterator();
	}
}
