package at.jku.fim.ims.cps2;

import java.io.IOException;

import org.apache.commons.digester.Digester;
import org.xml.sax.SAXException;

/**
 * Parses a content package manifest file into a {@link Manifest}.
 */
public class CPSParser {

	/** Receives the root manifest from the rule sets. */
	public static class ManifestHolder {
		private Manifest manifest;

		public void addManifest(Manifest manifest) {
			this.manifest = manifest;
		}
	}

	private final String manifestPath;
	private final Digester digester = new Digester();

	/**
	 * @param manifestPath the manifest file; the parser is namespace-aware and does not validate
	 */
	public CPSParser(String manifestPath) {
		this.manifestPath = manifestPath;
		digester.setNamespaceAware(true);
		digester.setValidating(false);
		digester.addRuleSet(new IMSCPRuleSetV1p1p3());
		digester.addRuleSet(new IMSCPRuleSetV1p0());
	}

	/** The digester parse() uses, for settings made before parsing. */
	public Digester getDigester() {
		return digester;
	}

	/**
	 * @throws SAXException when the file is no manifest of a known content packaging namespace
	 */
	public Manifest parse() throws IOException, SAXException {
		ManifestHolder holder = new ManifestHolder();
		digester.clear();
		digester.push(holder);
		digester.parse(new java.io.File(manifestPath));
		if (holder.manifest == null)
			throw new SAXException(manifestPath + " is no IMS content package manifest");
		return holder.manifest;
	}
}
