/*
 * Checks parsing of a fixture content package and the lookups on the resulting manifest tree. The
 * tests that read the fixture each parse it anew, so the setBase change in one test cannot leak
 * into another. Covered are tree navigation, URI resolution against xml:base values, title
 * language fallback, metadata reading through the accessor factory, rule sets on a bare Digester,
 * and rejection of a foreign namespace.
 */
package at.jku.fim.ims.cps2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.impl.SimpleLog;
import org.junit.Test;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import at.jku.fim.ims.cps2.metadata.MetadataAccessor;
import at.jku.fim.ims.cps2.metadata.MetadataAccessorFactory;
import at.jku.fim.ims.cps2.metadata.NamespaceBase;
import at.jku.fim.ims.util.Indentation;
import at.jku.fim.ims.util.LanguageCode;

public class CPSParserTest {

	/**
	 * Absolute path to the fixture, resolved against the working directory, so tests must run from
	 * the module root.
	 */
	private static final String PKG = new File("src/test/resources/pkg/imsmanifest.xml").getAbsolutePath();

	/** Parses as ManifestData.doParse does. */
	private static Manifest parse(String path) throws Exception {
		CPSParser parser = new CPSParser(path);
		Digester digester = parser.getDigester();
		digester.setLogger(new SimpleLog("test"));
		digester.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",
				"http://www.imsglobal.org/xsd/imscp_v1p1 null");
		return parser.parse();
	}

	private static List<String> ids(ListIterator i) {
		List<String> ids = new ArrayList<String>();
		while (i.hasNext()) {
			Object o = i.next();
			// Only Item, Organization and Manifest are expected; any other element type fails the
			// cast to Manifest.
			ids.add(o instanceof Item ? ((Item) o).getIdentifier()
					: o instanceof Organization ? ((Organization) o).getIdentifier() : ((Manifest) o).getIdentifier());
		}
		return ids;
	}

	@Test
	public void parsesPackageTree() throws Exception {
		Manifest m = parse(PKG);
		assertEquals("MAN", m.getIdentifier());
		assertEquals("course/", m.getBase());
		assertEquals(List.of("ORG1", "ORG2"), ids(m.getOrganizations().organizationIterator()));
		assertEquals(List.of("SUB"), ids(m.manifestIterator()));
		// ORG2 is expected although ORG1 is listed first, so this checks the default identifier,
		// not the fallback to the first.
		assertEquals("ORG2", m.findDefaultOrganization().getIdentifier());

		Organization org = m.findOrganization("ORG2");
		assertEquals(List.of("I1"), ids(org.itemIterator()));
		Item chapter = m.findItemWithIdentifier("I1");
		assertEquals("?page=1", chapter.getParameters());
		Item hidden = m.findItemWithIdentifier("I2");
		assertFalse(hidden.isVisible());
		assertTrue(chapter.isVisible());

		Resource r1 = m.findResourceWithIdentifier("R1");
		assertEquals("webcontent", r1.getType());
		assertEquals("my page.html", r1.getHref());
		Dependency dep = (Dependency) r1.dependencyIterator().next();
		assertEquals("R2", dep.getIdentifierref());

		Manifest sub = m.findSubmanifestWithIdentifier("SUB");
		Organization sorg = m.findOrganization("SORG");
		assertSame(sub, m.findSubmanifestOfOrg(sorg));
		assertSame(m, m.findSubmanifestOfOrg(org));
		assertEquals("S1", m.findItemWithIdentifier("S1").getIdentifier());
		assertNull(m.findResourceWithIdentifier("nothing"));
		assertNull(m.findOrganization("nothing"));
		// A manifest searches only its descendants, so it does not find its own identifier.
		assertNull(sub.findSubmanifestWithIdentifier("SUB"));
		assertTrue(sorg.getMetadata() == null && sub.findDefaultOrganization() == sorg);

		Metadata md = m.getMetadata();
		assertEquals("lom", md.getMetadataNode().getLocalName());
		assertEquals("http://www.imsglobal.org/xsd/imsmd_v1p2", md.getMetadataNamespaceURI());
		// Two spaces per level: the metadata element sits at level zero, lom at one and general at
		// two.
		assertTrue(md.toXmlString(new Indentation()).contains("\n  <lom>\n    <general>\n"));
	}

	@Test
	public void resolvesURIsAgainstBasesAndParameters() throws Exception {
		Manifest m = parse(PKG);
		Resource r1 = m.findResourceWithIdentifier("R1");
		at.jku.fim.ims.cps2.File file = (at.jku.fim.ims.cps2.File) r1.fileIterator().next();
		assertEquals("course/res/r1/my%20page.html", file.getURI().toString());
		// The space in 'my page.html' is quoted as %20, the resource-level bases add res/r1/ and
		// the manifest base adds course/; '?page=1' loses its leading ? before a ? is appended.
		assertEquals("course/res/r1/my%20page.html?page=1", r1.getURI("?page=1").toString());
		// R2's resolved href already has the query x=1, so the parameters are joined with & after
		// their own leading & is dropped.
		assertEquals("course/res/b.html?x=1&y=2", m.findResourceWithIdentifier("R2").getURI("&y=2").toString());
		assertEquals("course/res/b.html?x=1", m.findResourceWithIdentifier("R2").getURI(null).toString());
		// An empty parameter string returns the URI unchanged; SR lives in the sub-manifest, whose
		// bases apply before the parent's course/.
		assertEquals("course/sub/s.html", m.findResourceWithIdentifier("SR").getURI("").toString());
		// Bases are read on every resolve call, so changing the root base afterwards changes the
		// same File's URI.
		m.setBase("file:/tmp/pkg/");
		assertEquals("file:/tmp/pkg/res/r1/my%20page.html", file.getURI().toString());
	}

	@Test
	public void titlesFallBackByLanguage() throws Exception {
		Manifest m = parse(PKG);
		// Expected to match a German title through the shared primary subtag de.
		assertEquals("Kurs", m.getTitle(new LanguageCode("de-AT")));
		// fr matches no title, so the expected value is the fallback, as for a null language.
		assertEquals("Course", m.getTitle(new LanguageCode("fr")));
		assertEquals("Course", m.getTitle(null));
		assertEquals("Second", m.findOrganization("ORG2").getTitle(new LanguageCode("de")));
		assertNull(m.findOrganization("SORG").getTitle(null));
	}

	@Test
	public void readsKeywordsLanguagesAndAggregationLevel() throws Exception {
		Node lom = parse(PKG).getMetadata().getMetadataNode();
		MetadataAccessor acc = MetadataAccessorFactory.getInstance()
				.getAccessor(NamespaceBase.findNamespace("http://www.imsglobal.org/xsd/imsmd_v1p2"));
		// Per keyword the de string wins if present, else the first: the first keyword gives Baum
		// instead of tree, and the third keyword yields no text and is left out.
		assertArrayEquals(new String[] { "Baum", "leaf" }, acc.getKeywords(lom, new LanguageCode("de")));
		assertArrayEquals(new String[] { "tree", "leaf" }, acc.getKeywords(lom, null));
		LangString[][] all = acc.getKeywords(lom);
		assertEquals(3, all.length);
		// Language equality ignores case, so DE matches the fixture's tag in any case.
		assertEquals(new LangString("Baum", new LanguageCode("DE")), all[0][1]);
		assertArrayEquals(new LanguageCode[] { new LanguageCode("de") }, acc.getLanguages(lom));
		assertEquals(2, acc.getTitles(lom).length);
		assertEquals(2, acc.getAggregationLevel(lom));
		assertEquals(-1, acc.getAggregationLevel(null));
		assertEquals(0, acc.getKeywords(null).length);
		assertNull(NamespaceBase.findNamespace("http://www.imsglobal.org/xsd/imscp_v1p1"));
		assertNull(MetadataAccessorFactory.getInstance().getAccessor(null));
	}

	/** A holder as ManifestKeywordExtractor uses it: the root manifest must come exactly once. */
	public static class Holder {
		/**
		 * Receives manifests through addManifest; the test expects exactly one call, for the root.
		 */
		List<Manifest> manifests = new ArrayList<Manifest>();

		public void addManifest(Manifest m) {
			manifests.add(m);
		}
	}

	@Test
	public void ruleSetsOnBareDigesterHandOverRootOnce() throws Exception {
		String[][] versions = { { "http://www.imsproject.org/xsd/imscp_rootv1p1p2", "lom" },
				{ "http://www.imsproject.org/xsd/ims_cp_rootv1p1", "record" } };
		// Runs once per older namespace, each with its record element name (lom or record) in the
		// IMS Metadata 1.1 namespace.
		for (String[] v : versions) {
			Digester digester = new Digester();
			Holder holder = new Holder();
			digester.push(holder);
			digester.setNamespaceAware(true);
			digester.addRuleSet(new IMSCPRuleSetV1p1p3());
			digester.addRuleSet(new IMSCPRuleSetV1p0());
			digester.parse(new java.io.StringReader("<manifest identifier='A' xmlns='" + v[0] + "'>"
					+ "<metadata><" + v[1] + " xmlns='http://www.imsproject.org/xsd/ims_md_rootv1p1'><general>"
					+ "<title><langstring lang='en'>T</langstring></title></general></" + v[1] + "></metadata>"
					+ "<manifest identifier='B'/></manifest>"));
			// One entry only: the nested manifest B must appear under the root, not be handed to
			// the holder.
			assertEquals(1, holder.manifests.size());
			Manifest m = holder.manifests.get(0);
			assertEquals(List.of("B"), ids(m.manifestIterator()));
			// The title comes from the metadata record, so this checks that the record was found
			// under both element names.
			assertEquals("T", m.getTitle(new LanguageCode("en")));
		}
	}

	@Test
	public void rejectsFileThatIsNoManifest() throws Exception {
		File f = File.createTempFile("notamanifest", ".xml");
		f.deleteOnExit();
		try (FileWriter w = new FileWriter(f)) {
			w.write("<manifest xmlns='http://localhost/other'/>");
		}
		try {
			// The foreign namespace must make parsing fail with a SAXException naming the cause;
			// reaching fail() means it parsed.
			parse(f.getPath());
			fail();
		} catch (SAXException e) {
			assertTrue(e.getMessage().contains("no IMS content package"));
		}
	}
}
