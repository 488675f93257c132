package at.jku.fim.ims.cps2.metadata;

/**
 * Hands out the accessor that reads metadata records of a given namespace.
 */
public class MetadataAccessorFactory {

	private static final MetadataAccessorFactory INSTANCE = new MetadataAccessorFactory();

	private final MetadataAccessor imsmd = new IMSMDAccessor();

	private MetadataAccessorFactory() {
	}

	public static MetadataAccessorFactory getInstance() {
		return INSTANCE;
	}

	/** @return the accessor for that namespace, null for null */
	public MetadataAccessor getAccessor(NamespaceBase namespace) {
		return namespace == null ? null : imsmd;
	}
}
