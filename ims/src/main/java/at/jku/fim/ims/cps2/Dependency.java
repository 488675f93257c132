package at.jku.fim.ims.cps2;

/**
 * A resource's dependency on another resource.
 */
public class Dependency {

	String identifierref;

	public String getIdentifierref() {
		return identifierref;
	}
}
