package at.jku.fim.ims.cps2.metadata;

/**
 * A metadata namespace the library can read: the IMS Metadata 1.1 and 1.2 namespaces.
 */
public class NamespaceBase {

	private static final NamespaceBase[] KNOWN = {
		new NamespaceBase("http://www.imsproject.org/xsd/ims_md_rootv1p1"),
		new NamespaceBase("http://www.imsproject.org/xsd/imsmd_rootv1p2"),
		new NamespaceBase("http://www.imsglobal.org/xsd/imsmd_rootv1p2p1"),
		new NamespaceBase("http://www.imsglobal.org/xsd/imsmd_v1p2")
	};

	private final String uri;

	private NamespaceBase(String uri) {
		this.uri = uri;
	}

	/** @return the descriptor of a known metadata namespace, null for null or any other URI */
	public static NamespaceBase findNamespace(String uri) {
		for (int i = 0; i < KNOWN.length; i++)
			if (KNOWN[i].uri.equals(uri))
				return KNOWN[i];
		return null;
	}
}
