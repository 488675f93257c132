/*
 * Runs whole conversions of the example package through GUIConvert.main into a fresh temporary
 * copy of that package, then checks the written pages, ZIP files and log lines. Each test gets its
 * own copied site folder, and log records go into a per-test list through a handler on the root
 * JDK logger. The convert helper adds the fixed options for the manifest, templates, output folder
 * and title, then appends the test's own options. configuration writes a configuration file into
 * the site, which tests pass with "-f". zipEntries and find read back the results.
 */
package at.jku.fim.CPSConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import at.jku.fim.CPSConverter.configuration.ConfigurationData;

/** The conversion jobs, run as "GUIConvert -g" on the example package and templates. */
public class ConverterTest {

	/**
	 * Relative to the working folder, so the tests expect to run from the module folder, with the
	 * example folder as its sibling.
	 */
	static final File TEMPLATES = new File("../example/templates");

	File site;
	/**
	 * Synchronized because any thread that logs can call publish while the test thread later reads
	 * the list in find.
	 */
	final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	final Handler handler = new Handler() {
		public void publish(LogRecord r) {
			log.add(r.getLevel() + " " + r.getMessage());
		}
		public void flush() { }
		public void close() { }
	};

	/**
	 * Any file the converter reads or writes under user.home then lands in an empty temporary
	 * folder instead of the real home.
	 */
	@BeforeClass
	public static void noDefaultConfiguration() throws IOException {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
	}

	@Before
	public void copyPackage() throws IOException {
		site = Files.createTempDirectory("site").toFile();
		Path from = new File("../example/package").toPath();
		// Files.walk yields each folder before its contents, so createDirectories has always run
		// before a file inside that folder is copied.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = site.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to);
			}
		}
		// Added per test and removed in @After, so the handlers of earlier test instances do not
		// keep collecting records.
		Logger.getLogger("").addHandler(handler);
	}

	@After
	public void removeHandler() {
		Logger.getLogger("").removeHandler(handler);
	}

	void convert(String... options) throws IOException {
		// Options after the fixed ones come later on the command line, and "-s Trees" gives the
		// title that names Trees.zip and the pages' title.
		List<String> args = new ArrayList<String>(List.of("-g", "-n", "-m", new File(site, "imsmanifest.xml").getPath(),
				"-t", TEMPLATES.getCanonicalPath(), "-o", site.getPath(), "-s", "Trees"));
		args.addAll(List.of(options));
		GUIConvert.main(args.toArray(new String[0]));
	}

	String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(site, name).toPath()), StandardCharsets.UTF_8);
	}

	File configuration(String attributes, String elements) throws IOException {
		File f = new File(site, "config.xml");
		// The attributes go on the root element and the elements inside it, in the namespace the
		// converter's configuration format uses.
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cf:CPS-Converter-Configuration " + attributes
				+ " xmlns:cf=\"http://www.fim.uni-linz.ac.at/Emerald/Konverter/ConfigurationFile\">\n"
				+ elements + "\n</cf:CPS-Converter-Configuration>\n").getBytes(StandardCharsets.UTF_8));
		return f;
	}

	List<String> zipEntries(String name) throws IOException {
		List<String> names = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(new File(site, name))) {
			zip.stream().forEach(e -> names.add(e.getName()));
		}
		// Sorted only so that a failing assertion prints a readable list; the checks use contains
		// and containsAll.
		Collections.sort(names);
		return names;
	}

	@Test
	public void convertsExampleIntoSite() throws IOException {
		convert();
		String content = read("content_0.htm");
		// the html menu: visible items with their resources, the sub-manifest's item in place of the item
		assertTrue(content, content.contains("<a href=\"intro.html\" target=\"_self\">"));
		assertTrue(content.contains("<a href=\"leaves.html?part=1\" target=\"_self\">"));
		assertTrue(content.contains("<a href=\"soil/roots.html\" target=\"_self\">"));
		assertFalse(content.contains("Notes for teachers"));
		// the dhtml menu
		assertTrue(content.contains("menu_0.addItem(\"Leaves\", \"leaves.html?part=1\", \"_self\""));
		// the metadata through the template's XSLT, and the title from the manifest's metadata
		assertTrue(content.contains("<dd>Trees</dd>"));
		assertTrue(content.contains("<title>Trees</title>"));
		// the keyword index, sorted, with links to the items
		int forest = content.indexOf(">Forest</dt>"), leaf = content.indexOf(">Leaf</dt>"),
				root = content.indexOf(">Root</dt>"), tree = content.indexOf(">Tree</dt>");
		assertTrue(content, 0 < forest && forest < leaf && leaf < root && root < tree);
		assertTrue(content.contains("<dd class=\"KeywordIndex_Reference\"><a href=\"leaves.html?part=1\">Leaves</a></dd>"));
		// one metadata page per registered page, linked from the menu
		assertTrue(content.contains("<a href=\"lom_2.htm\""));
		assertTrue(read("lom_2.htm").contains("<dd>Tree, Forest</dd>"));
		assertTrue(read("lom_1.htm").contains("How trees grow"));
		// Four metadata pages and no fifth one: one per registered page, numbered from 1.
		assertTrue(new File(site, "lom_4.htm").exists());
		assertFalse(new File(site, "lom_5.htm").exists());
		// the classic page with the welcome-page and header tags
		String index = read("index.htm");
		// The header image is copied to ConverterFiles/ by copyStaticFiles, which is what this
		// relative path points to.
		assertTrue(index.contains("<img src=\"ConverterFiles/header.gif\" alt=\"\">"));
		assertTrue(index.contains("<h1>Welcome</h1>"));
		// the roadmaps with their image maps
		for (String type : new String[] { "simple", "sugiyama" }) {
			assertTrue(new File(site, "ConverterFiles/roadmap_" + type + ".png").length() > 0);
			assertTrue(read("ConverterFiles/roadmap_" + type + ".xml").contains("<RoadmapNodefile"));
		}
		assertTrue(index, index.contains("<img src=\"ConverterFiles/roadmap_simple.png\" usemap=\"#roadmap_simple_map\"><map name=\"roadmap_simple_map\"><area shape=\"rect\" href=\"intro.html\""));
		assertTrue(index.contains("<area shape=\"rect\" href=\"soil/roots.html\""));
		// static files copied, templates not
		assertTrue(new File(site, "ConverterFiles/menu.js").exists());
		assertTrue(new File(site, "ConverterFiles/menu-images/menu_tee.gif").exists());
		// Files whose name ends in "-template" before ".htm" or ".html" are skipped by
		// copyStaticFiles, so neither template appears in the site.
		assertFalse(new File(site, "index-template.htm").exists());
		assertFalse(new File(site, "content-manifest-template.htm").exists());
	}

	@Test
	public void taxonomyFilterLeavesOutItemsItDoesNotSelect() throws IOException {
		// checkFiles="false" keeps missing-file warnings out of this run. The filter keeps items
		// whose metadata has the keyword Leaf, so only the leaves item stays in the menu.
		File config = configuration("checkFiles=\"false\" autoLoad=\"false\"",
				"<configurationparts><taxonomyFiltering filteringEnabled=\"true\"><expression>imsmd:general/imsmd:keyword/imsmd:langstring = 'Leaf'</expression>"
				+ "<namespaceMapping prefix=\"imsmd\">http://www.imsglobal.org/xsd/imsmd_v1p2</namespaceMapping></taxonomyFiltering></configurationparts>");
		convert("-f", config.getPath());
		String content = read("content_0.htm");
		assertTrue(content.contains("<a href=\"leaves.html?part=1\" target=\"_self\">"));
		assertFalse(content.contains("intro.html"));
		assertFalse(content.contains("soil/roots.html"));
	}

	@Test
	public void reportsMissingFilesAndFilesOutsideOutputFolder() throws IOException {
		// leaves.html is deleted, but intro.html still links to it, so checkFiles finds a
		// referenced file that does not exist.
		new File(site, "leaves.html").delete();
		// Written next to the site folder, so its canonical path does not start with the output
		// folder and falls into the outside-base-dir branch of checkFiles.
		File outside = new File(site.getParentFile(), site.getName() + "-outside.css");
		Files.write(outside.toPath(), "p { }".getBytes());
		outside.deleteOnExit();
		// The page also ends with an anchor left open after the closing html tag, so link
		// extraction has to cope with truncated markup and still report the earlier links.
		Files.write(new File(site, "intro.html").toPath(), ("<html><head><link rel=\"stylesheet\" href=\"../" + outside.getName()
				+ "\"></head><body><a href=\"leaves.html\">leaves</a></body></html><a href=\"more.html").getBytes());
		convert("-c", "-u");
		String missing = find("Missing file " + new File(site, "leaves.html").getCanonicalPath());
		// The missing-file warning names every file that refers to it: intro.html, and the
		// navigation of the template.
		assertTrue(missing, missing.startsWith("WARNING") && missing.contains(new File(site, "intro.html").getCanonicalPath())
				&& missing.contains("template navigation"));
		assertTrue(find("File " + outside.getCanonicalPath() + " lies outside the output folder").startsWith("WARNING"));
	}

	String find(String text) {
		// Iterating a synchronized list needs a lock on the list itself; otherwise a concurrent
		// publish could cause a ConcurrentModificationException.
		synchronized (log) {
			for (String line : log)
				if (line.contains(text))
					return line;
		}
		// Returned instead of null, so a failed startsWith assertion prints the whole log.
		return "not logged: " + text + " in " + log;
	}

	@Test
	public void zipHoldsReferencedFilesOrWithZipAllEverything() throws IOException {
		// Without "zip all", only the files that checkFiles found existing inside the output
		// folder go into the ZIP. The hidden notes page and the manifest are not referenced, so
		// they are left out.
		convert("-z");
		List<String> referenced = zipEntries("Trees.zip");
		assertTrue(referenced.toString(), referenced.containsAll(List.of("content_0.htm", "index.htm", "intro.html", "leaves.html",
				"soil/roots.html", "style.css", "lom_1.htm", "ConverterFiles/roadmap_simple.png", "ConverterFiles/menu-images/menu_tee.gif")));
		assertFalse(referenced.contains("notes.html"));
		assertFalse(referenced.contains("imsmanifest.xml"));

		// Same title, so again Trees.zip. With zipAll, listFiles also picks up the Trees.zip left
		// by the first run, and createZIPPackage removes it from the list, so the archive never
		// contains itself.
		convert("-f", configuration("zipFiles=\"true\" zipAll=\"true\" autoLoad=\"false\"", "<defaultLanguage>de</defaultLanguage>").getPath());
		// the metadata rendered in the configured default language
		assertTrue(read("content_0.htm").contains("<dd>Baeume</dd>"));
		assertTrue(read("lom_2.htm").contains("<dd>Baum, Wald</dd>"));
		List<String> all = zipEntries("Trees.zip");
		assertTrue(all.containsAll(List.of("notes.html", "imsmanifest.xml", "config.xml", "content_0.htm")));
		assertFalse(all.contains("Trees.zip"));
	}

	@Test
	public void bareManifestNameIsFoundInWorkingFolder() throws Exception {
		// A separate JVM is started so that its working folder can be the site, which lets the
		// bare name "imsmanifest.xml" be resolved from there.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + site,
				"-cp", System.getProperty("java.class.path"), GUIConvert.class.getName(), "-g", "-n", "-m", "imsmanifest.xml",
				"-t", TEMPLATES.getCanonicalPath(), "-o", site.getPath()).directory(site).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so the child cannot block on a full pipe.
		// The merged stderr becomes the assertion message.
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(output, 0, p.waitFor());
		assertTrue(output, read("content_0.htm").contains("<a href=\"intro.html\" target=\"_self\">"));
	}

	@Test
	public void navigationWithoutTypeOrOrganizationGivesHtmlMenu() throws IOException {
		File templates = Files.createTempDirectory("templates").toFile();
		// Two NAVIGATION tags, one without a type: both must give an HTML menu even though the
		// manifest has no organization.
		Files.write(new File(templates, "menu-manifest-template.htm").toPath(), ("<html><body>\n<!-- NAVIGATION target=_self -->\n"
				+ "<!-- NAVIGATION target=_self type=html metadatapage=lom.htm -->\n</body></html>\n").getBytes());
		Files.write(new File(site, "imsmanifest.xml").toPath(), ("<manifest identifier=\"EMPTY\" "
				+ "xmlns=\"http://www.imsglobal.org/xsd/imscp_v1p1\"><organizations/><resources/></manifest>").getBytes());
		GUIConvert.main(new String[] { "-g", "-n", "-m", new File(site, "imsmanifest.xml").getPath(), "-t", templates.getPath(),
				"-o", site.getPath(), "-s", "Empty" });
		String menu = read("menu_0.htm");
		// split with limit -1 keeps trailing empty pieces, so the count is pieces minus one. For
		// example, "aXbX" split on X gives 3 pieces, meaning 2 occurrences.
		assertEquals(menu, 2, menu.split("target=\"_self\">Empty</a>", -1).length - 1);
		assertTrue(menu, menu.endsWith("</body></html>\n"));
	}

	@Test
	public void escapedHrefIsReadAsUtf8() throws Exception {
		HTMLManifestRenderer renderer = new HTMLManifestRenderer(new ConfigurationData(), new SimpleLog("test"));
		// The escaped "%C3%A4" and the literal ä both come out as ä, and "%20" becomes a space.
		assertEquals("b\u00e4ume und w\u00e4lder.html", renderer.getHrefInUTF8(new URI("b%C3%A4ume%20und%20w\u00e4lder.html")));
	}

	@Test
	public void manifestThatDoesNotParseStopsConversion() throws IOException {
		Files.write(new File(site, "imsmanifest.xml").toPath(), "<manifest><unclosed></manifest>".getBytes());
		// The manifest is not well-formed XML; the run must log a SEVERE record and write neither
		// page.
		convert();
		assertTrue(find("could not be parsed").startsWith("SEVERE"));
		assertFalse(new File(site, "content_0.htm").exists());
		assertFalse(new File(site, "index.htm").exists());
	}
}
