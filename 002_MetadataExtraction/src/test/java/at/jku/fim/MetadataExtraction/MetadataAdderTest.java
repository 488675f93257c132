/*
 * Builds a temporary content package once for the whole class and checks metadata extraction
 * against it. The package holds an HTML page, German and English text, a PDF, an OLE2 document
 * with only summary keywords, and a nested manifest, all listed by a root manifest. One test runs
 * the adder's main entry on the package and reads the written manifest back; the others call
 * single extractors and the HTML filter readers directly. The helpers turn iterators and DOM
 * elements into sorted "value@language" strings, so the assertions do not depend on order.
 */
package at.jku.fim.MetadataExtraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hpsf.MutableProperty;
import org.apache.poi.hpsf.MutablePropertySet;
import org.apache.poi.hpsf.MutableSection;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hpsf.Variant;
import org.apache.poi.hpsf.wellknown.PropertyIDMap;
import org.apache.poi.hpsf.wellknown.SectionIDMap;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.edit.PDPageContentStream;
import org.pdfbox.pdmodel.font.PDType1Font;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import at.jku.fim.MetadataExtraction.impl.HTMLMetaKeywordExtractor;
import at.jku.fim.MetadataExtraction.impl.TextKeywordExtractor;
import at.jku.fim.MetadataExtraction.impl.LanguageExtractor;
import at.jku.fim.MetadataExtraction.util.CanonicalFilterReader;
import at.jku.fim.MetadataExtraction.util.CanonicalHTMLFilterReader;
import at.jku.fim.MetadataExtraction.util.ConvertHTMLCharFilterReader;
import at.jku.fim.ims.cps2.LangString;

public class MetadataAdderTest {

	/**
	 * The shared package directory, set by makePackage before any test runs; some tests add more
	 * files to it through write.
	 */
	static File pkg;

	/** German text: "wald", "gross", "bleibt" 20 times, the plural and "software" 18, the singular 17, "selten" 3. */
	static String german(String plural, String singular) {
		StringBuilder sb = new StringBuilder();
		// Worked counts for each line i from 0 to 19: i < 18 adds the plural and "Software" (18
		// times), i < 17 adds the singular (17), and i < 3 adds "selten" (3), while the fixed
		// words appear all 20 times.
		for (int i = 0; i < 20; i++)
			sb.append("Der Wald ist gross und die ").append(i < 18 ? plural + " Software " : "")
					.append(i < 17 ? singular + " " : "").append(i < 3 ? "selten " : "").append("bleibt hier.\n");
		return sb.toString();
	}

	/** English text: "forest", "green", "stays" 20 times, "birds" 18, "mountains" 17. */
	static String english() {
		StringBuilder sb = new StringBuilder();
		// Same counting scheme as german: "birds" on 18 of the 20 lines and "mountains" on 17.
		for (int i = 0; i < 20; i++)
			sb.append("The forest is green and the ").append(i < 18 ? "birds " : "").append(i < 17 ? "mountains " : "")
					.append("of the valley stays there.\n");
		return sb.toString();
	}

	@BeforeClass
	public static void makePackage() throws Exception {
		// Each run gets a fresh directory, so files from earlier runs cannot leak into the
		// assertions.
		pkg = Files.createTempDirectory("package").toFile();
		write("page.html", "<html><head><title>Trees</title><meta name=\"keywords\" content=\"Oak, Birch\">"
				+ "<meta http-equiv=\"content-language\" content=\"en\"></head><body>Trees.</body></html>");
		write("german.txt", german("Dateien", "Datei"));
		write("english.txt", english());
		// A nested manifest whose own LOM metadata in German must pass through unchanged; the
		// expected values keep its lower-case "de".
		write("sub/imsmanifest.xml", "<manifest identifier='S' xmlns='http://www.imsglobal.org/xsd/imscp_v1p1'>"
				+ "<metadata><lom xmlns='http://www.imsglobal.org/xsd/imsmd_v1p2'><general>"
				+ "<title><langstring xml:lang='de'>Unterpaket</langstring></title><language>de</language>"
				+ "<keyword><langstring xml:lang='de'>Moos</langstring></keyword></general></lom></metadata></manifest>");

		// The PDF carries one line of English text plus a title and keywords in its document
		// information, so the extracted language, title and keywords can all be checked.
		PDDocument pdf = new PDDocument();
		PDPage page = new PDPage();
		pdf.addPage(page);
		PDPageContentStream text = new PDPageContentStream(pdf, page);
		text.beginText();
		text.setFont(PDType1Font.HELVETICA, 12);
		text.moveTextPositionByAmount(50, 700);
		text.drawString("This is a report about the forest and the trees that we have seen there with you.");
		text.endText();
		text.close();
		pdf.getDocumentInformation().setKeywords("Maple, Beech");
		pdf.getDocumentInformation().setTitle("Forest report");
		pdf.save(new File(pkg, "report.pdf").getPath());
		pdf.close();

		// Builds an OLE2 file that holds only a SummaryInformation stream with a keywords property
		// and no text; the assertion expects those keywords tagged x-none.
		MutablePropertySet summary = new MutablePropertySet();
		MutableSection section = (MutableSection) summary.getSections().get(0);
		// The first section of the new set gets the summary-information format ID, so the stream
		// is read as summary information.
		section.setFormatID(SectionIDMap.SUMMARY_INFORMATION_ID);
		MutableProperty keywords = new MutableProperty();
		keywords.setID(PropertyIDMap.PID_KEYWORDS);
		keywords.setType(Variant.VT_LPSTR);
		keywords.setValue("Pine, Spruce");
		section.setProperty(keywords);
		POIFSFileSystem doc = new POIFSFileSystem();
		doc.createDocument(summary.toInputStream(), SummaryInformation.DEFAULT_STREAM_NAME);
		try (OutputStream out = new FileOutputStream(new File(pkg, "notes.doc"))) {
			doc.writeFilesystem(out);
		}

		// Resource identifiers replace every non-word character with "_", e.g.
		// "sub/imsmanifest.xml" becomes "sub_imsmanifest_xml". The array order is the order the
		// main test later indexes resources 0 to 5.
		StringBuilder manifest = new StringBuilder("<manifest identifier='M' xmlns='http://www.imsglobal.org/xsd/imscp_v1p1'><resources>");
		for (String f : new String[] { "page.html", "german.txt", "english.txt", "report.pdf", "notes.doc", "sub/imsmanifest.xml" })
			manifest.append("<resource identifier='").append(f.replaceAll("\\W", "_")).append("' type='webcontent' href='")
					.append(f).append("'><file href='").append(f).append("'/></resource>");
		write("imsmanifest.xml", manifest.append("</resources></manifest>").toString());
	}

	static void write(String name, String content) throws Exception {
		File f = new File(pkg, name);
		// Needed for "sub/imsmanifest.xml"; for top-level names the parent is pkg itself.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	static MetadataHolder extract(MetadataExtractor extractor, String name) {
		return extractor.extractMetadata(new ResourceDescriptorImpl(new File(pkg, name).toURI().toString()));
	}

	/**
	 * LangString values render as text + "@" + language; anything else goes through
	 * String.valueOf, so a null entry shows up as "null".
	 */
	static List<String> list(Iterator i) {
		List<String> result = new ArrayList<String>();
		while (i.hasNext()) {
			Object o = i.next();
			result.add(o instanceof LangString ? o + "@" + ((LangString) o).getLanguage() : String.valueOf(o));
		}
		Collections.sort(result);
		return result;
	}

	/** The langstrings under each resource's metadata elements of that name, e.g. "keyword". */
	static List<String> values(Element resource, String name) {
		List<String> result = new ArrayList<String>();
		// The "*" namespace matches the element in any namespace, and the search covers all
		// descendants, not just direct children.
		NodeList nodes = resource.getElementsByTagNameNS("*", name);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			NodeList ls = e.getElementsByTagNameNS("*", "langstring");
			// Elements without langstring children, such as language, contribute their trimmed
			// text, e.g. "EN".
			if (ls.getLength() == 0) {
				result.add(e.getTextContent().trim());
			}
			for (int j = 0; j < ls.getLength(); j++)
				result.add(ls.item(j).getTextContent() + "@"
						+ ((Element) ls.item(j)).getAttributeNS("http://www.w3.org/XML/1998/namespace", "lang"));
		}
		Collections.sort(result);
		return result;
	}

	@Test
	public void addsExtractedMetadataToManifest() throws Exception {
		File out = new File(pkg, "out.xml");
		// The arguments are the input manifest, the output file and the package's base URI,
		// against which the hrefs are resolved.
		MetadataAdder.main(new String[] { new File(pkg, "imsmanifest.xml").getPath(), out.getPath(), pkg.toURI().toString() });
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document result = f.newDocumentBuilder().parse(out);
		NodeList resources = result.getElementsByTagNameNS("*", "resource");
		// The six resources come back in manifest order, matching the order of the array in
		// makePackage.
		assertEquals(6, resources.getLength());
		Element html = (Element) resources.item(0), de = (Element) resources.item(1), en = (Element) resources.item(2),
				pdf = (Element) resources.item(3), doc = (Element) resources.item(4), sub = (Element) resources.item(5);
		assertEquals(List.of("Birch@en", "Oak@en"), values(html, "keyword"));
		assertEquals(List.of("Trees@en"), values(html, "title"));
		// Extracted text languages come out upper-case, while HTML meta and manifest values keep
		// their own case. "Dateien" merges into "Datei", and "selten", with only 3 hits, falls
		// below the threshold.
		assertEquals(List.of("Datei@DE", "Software@DE"), values(de, "keyword"));
		assertEquals(List.of("Birds@EN", "Mountains@EN"), values(en, "keyword"));
		assertEquals(List.of("EN"), values(pdf, "language"));
		assertEquals(List.of("Beech@EN", "Maple@EN"), values(pdf, "keyword"));
		assertEquals(List.of("Forest report@EN"), values(pdf, "title"));
		assertEquals(List.of("Pine@x-none", "Spruce@x-none"), values(doc, "keyword"));
		assertEquals(List.of("Moos@de"), values(sub, "keyword"));
		assertEquals(List.of("Unterpaket@de"), values(sub, "title"));
	}

	@Test
	public void wrongArgumentsPrintUsageAndExitWithOne() throws Exception {
		// A separate JVM is started because main ends the process with status 1. The merged error
		// stream catches the usage text whether it is printed to stdout or stderr.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), MetadataAdder.class.getName(), "only-one").redirectErrorStream(true).start();
		// The output is read before waitFor, so a full pipe buffer cannot block the child process.
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(output, output.contains("Usage: java at.jku.fim.MetadataExtraction.MetadataAdder <input-manifest>"));
	}

	@Test
	public void tooFewStopWordsGiveNoLanguage() {
		// The page body "Trees." has too few stop words to decide a language, so the expected list
		// is empty. The cast reaches languages(), which the holder interface does not expose here.
		assertEquals(List.of(), list(((at.jku.fim.MetadataExtraction.impl.MetadataHolderBase) extract(new LanguageExtractor(), "page.html")).languages()));
	}

	@Test
	public void textKeywordsAreStemmedMergedAndThresholded() throws Exception {
		// the counts come out as "seiten", "software", "seite": the shorter "seite" replaces "seiten" ahead of "software"
		write("seiten.txt", german("Seiten", "Seite"));
		MetadataHolder de = extract(new TextKeywordExtractor(), "seiten.txt");
		assertEquals(List.of("Seite@DE", "Software@DE"), list(de.keywords()));
		// The title is expected to be the first sentence without its full stop.
		assertEquals(List.of("Der Wald ist gross und die Seiten Software Seite selten bleibt hier@DE"), list(de.titles()));
	}

	/** Reads in bulk, chunk characters at a time, up to the -1 that ends the input. */
	static String readAll(Reader r, int chunk) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[chunk];
		// A read of 0 also ends the loop; the check that follows then insists that end of input is
		// reported as -1. A chunk of 3 splits entities such as "&nbsp;" across calls.
		for (int n = r.read(buf, 0, chunk); n > 0; n = r.read(buf, 0, chunk))
			sb.append(buf, 0, n);
		assertEquals(-1, r.read(buf, 0, chunk));
		return sb.toString();
	}

	@Test
	public void htmlFilterReadersConvertEntitiesAndKeepEveryCharacter() throws Exception {
		// named and numeric references, also two in a row at the very end
		ConvertHTMLCharFilterReader r = new ConvertHTMLCharFilterReader(new StringReader("5 &euro; &lt;here &#65;&#66;"));
		StringBuilder sb = new StringBuilder();
		for (int c = r.read(); c >= 0; c = r.read())
			sb.append((char) c);
		assertEquals("5 \u20ac <here AB", sb.toString());

		// bulk reads lose no character between two calls
		String page = "<p>Trees&nbsp;grow</p>";
		// The canonical HTML reader is expected to return the page unchanged, while the converting
		// reader turns &nbsp; into a space. The plain canonical reader drops leading whitespace
		// and collapses runs, so "  Trees   grow" becomes "Trees grow".
		assertEquals(page, readAll(new CanonicalHTMLFilterReader(new StringReader(page)), 3));
		assertEquals("<p>Trees grow</p>", readAll(new ConvertHTMLCharFilterReader(new StringReader(page)), 3));
		assertEquals("Trees grow", readAll(new CanonicalFilterReader(new StringReader("  Trees   grow")), 3));
	}

	@Test
	public void htmlExtractorClosesEveryReaderItOpens() throws Exception {
		// This page has no content-language meta, so the expected "EN" tag on "Oak" has to come
		// from the English body text.
		write("nolanguage.html", "<html><head><meta name=\"keywords\" content=\"Oak\"></head><body>" + english() + "</body></html>");
		List<Reader> open = new ArrayList<Reader>();
		MetadataHolder html = new HTMLMetaKeywordExtractor().extractMetadata(
				new ResourceDescriptorImpl(new File(pkg, "nolanguage.html").toURI().toString()) {
					public Reader getReaderContent() {
						Reader r = new FilterReader(super.getReaderContent()) {
							public void close() throws IOException {
								open.remove(this);
								super.close();
							}
						};
						open.add(r);
						return r;
					}
				});
		assertEquals(List.of("Oak@EN"), list(html.keywords()));
		assertEquals(List.of(), open);
	}
}
