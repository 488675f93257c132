/*
 * Drives the Swing window and its dialogs on the event dispatch thread, and checks configuration
 * files and the command line. Private fields of GUIConvert are reached by reflection. Dialogs that
 * open modally are clicked with invokeLater and then polled for with dialogWith, and closed waits
 * until they are gone. Several tests start GUIConvert in a child JVM through run to check exit
 * codes and output. All of them share one temporary folder, which also serves as user.home.
 */
package at.jku.fim.CPSConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.BeforeClass;
import org.junit.Test;

import at.jku.fim.CPSConverter.configuration.CompatibilityData;
import at.jku.fim.CPSConverter.configuration.ConfigurationData;
import at.jku.fim.CPSConverter.configuration.CustomizationData;
import at.jku.fim.CPSConverter.configuration.FilteringData;
import at.jku.fim.CPSConverter.configuration.ManifestData;
import at.jku.fim.CPSConverter.index.IndexData;
import at.jku.fim.CPSConverter.Roadmap.RoadmapData;
import at.jku.fim.CPSConverter.util.Resources;
import at.jku.fim.ims.cps2.Item;

/** The window, its dialogs, configuration files and the command line. */
public class GUIConvertTest {

	static final File MANIFEST = new File("../example/package/imsmanifest.xml").getAbsoluteFile();
	static File tmp;

	@BeforeClass
	public static void setUp() throws IOException {
		tmp = Files.createTempDirectory("gui").toFile();
		// The shared temporary folder becomes the home folder for every test, so window and
		// configuration defaults are read from and written there.
		System.setProperty("user.home", tmp.getPath());
		// Loaded here because several tests use Resources without going through GUIConvert.main.
		Resources.loadResources("resources.messages");
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so inherited fields cannot be
		// read this way.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/**
	 * Runs the task on the Swing event thread and waits for it. A checked exception is wrapped,
	 * and invokeAndWait rethrows it wrapped again in an InvocationTargetException, which fails the
	 * test.
	 */
	static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	/**
	 * Depth-first and parent before children, so find returns the first matching component in that
	 * order.
	 */
	static <T> List<T> findAll(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				findAll((Container) child, type, found);
		}
		return found;
	}

	static <T> T find(Container c, Class<T> type) {
		List<T> all = findAll(c, type, new ArrayList<T>());
		return all.isEmpty() ? null : all.get(0);
	}

	static AbstractButton button(Container c, String text) {
		for (AbstractButton b : findAll(c, AbstractButton.class, new ArrayList<AbstractButton>()))
			if (text.equals(b.getText()))
				return b;
		return null;
	}

	/** Clicks the button later (it opens a modal dialog) and waits for a dialog holding a component of that type. */
	static Window openDialog(AbstractButton opener, Class<?> holding) throws Exception {
		// doClick opens a modal dialog and does not return until it closes; calling it through
		// invokeAndWait would block this thread forever.
		SwingUtilities.invokeLater(opener::doClick);
		return dialogWith(holding);
	}

	static Window dialogWith(Class<?> holding) throws Exception {
		// Polls up to 200 times at 50 ms, about ten seconds, for a showing JDialog that contains a
		// component of the given type.
		for (int i = 0; i < 200; i++) {
			Window w = onEdt(() -> {
				for (Window win : Window.getWindows())
					if (win.isShowing() && win instanceof javax.swing.JDialog && find(win, holding) != null)
						return win;
				return null;
			});
			if (w != null)
				return w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with " + holding.getSimpleName());
	}

	/** Waits until the dialog is closed and the action that opened it has finished. */
	static void closed(Window dialog) throws Exception {
		// Gives up after about ten seconds. The empty onEdt task then queues behind the click's
		// event, so it runs only after that handler has returned.
		for (int i = 0; i < 200 && onEdt(dialog::isShowing); i++)
			Thread.sleep(50);
		onEdt(() -> null);
	}

	static void choose(AbstractButton opener, File file) throws Exception {
		Window dialog = openDialog(opener, JFileChooser.class);
		onEdt(() -> {
			JFileChooser chooser = find(dialog, JFileChooser.class);
			// approveSelection closes the chooser as if OK was pressed, and the window then
			// handles the selected file.
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
		closed(dialog);
	}

	/**
	 * Builds the window on the event thread. With a configuration, it replaces the private
	 * configData, makes it the manifest list's model and refreshes the fields from it.
	 */
	static GUIConvert window(ConfigurationData data) throws Exception {
		return onEdt(() -> {
			GUIConvert gui = new GUIConvert();
			if (data != null) {
				Field f = GUIConvert.class.getDeclaredField("configData");
				f.setAccessible(true);
				f.set(gui, data);
				JListHolder.setModel(gui, data);
				gui.synchUIToConfig();
			}
			return gui;
		});
	}

	static class JListHolder {
		static void setModel(GUIConvert gui, ConfigurationData data) throws Exception {
			((javax.swing.JList) field(gui, "manifestList")).setModel(data);
		}
	}

	@Test
	public void mainWindowAddsMovesAndRemovesManifests() throws Exception {
		GUIConvert gui = window(null);
		ConfigurationData data = field(gui, "configData");
		File second = new File(tmp, "second.xml");
		Files.copy(MANIFEST.toPath(), second.toPath());
		// Adds the real manifest and then a copy, so the two list entries can be told apart by
		// their path.
		choose(field(gui, "addButton"), MANIFEST);
		choose(field(gui, "addButton"), second);
		assertEquals(2, data.getSize());
		assertEquals(MANIFEST.getPath(), data.getManifest(0).getPath());
		assertEquals(second.getPath(), data.getManifest(1).getPath());
		assertTrue(onEdt(() -> ((JButton) field(gui, "convertButton")).isEnabled()));

		onEdt(() -> {
			((javax.swing.JList) field(gui, "manifestList")).setSelectedIndex(0);
			((JButton) field(gui, "moveDownButton")).doClick();
			return null;
		});
		assertEquals(second.getPath(), data.getManifest(0).getPath());
		assertEquals(MANIFEST.getPath(), data.getManifest(1).getPath());
		onEdt(() -> {
			((JButton) field(gui, "removeButton")).doClick();
			return null;
		});
		assertEquals(1, data.getSize());
		assertEquals(second.getPath(), data.getManifest(0).getPath());
		onEdt(() -> { gui.dispose(); return null; });
	}

	@Test
	public void propertiesDialogListsOrganizationsOfSubmanifests() throws Exception {
		ConfigurationData data = new ConfigurationData();
		data.addManifest(new ManifestData(MANIFEST.getPath(), (String) null));
		GUIConvert gui = window(data);
		onEdt(() -> { ((javax.swing.JList) field(gui, "manifestList")).setSelectedIndex(0); return null; });
		Window dialog = openDialog(field(gui, "properties"), JComboBox.class);
		onEdt(() -> {
			JComboBox orgs = find(dialog, JComboBox.class);
			// Three entries: the two organizations, "A course on trees" and "Soil", appear at
			// indexes 1 and 2. Choosing index 2 stores the organization identifier SOIL_ORG.
			assertEquals(3, orgs.getItemCount());
			assertEquals("A course on trees", orgs.getItemAt(1));
			assertEquals("Soil", orgs.getItemAt(2));
			orgs.setSelectedIndex(2);
			// The second text field holds the contents page. The surrounding spaces are trimmed
			// when it is stored.
			findAll(dialog, JTextField.class, new ArrayList<JTextField>()).get(1).setText(" start.htm ");
			button(dialog, "OK").doClick();
			return null;
		});
		closed(dialog);
		assertEquals("SOIL_ORG", data.getManifest(0).getOrganizationToRender());
		assertEquals("start.htm", data.getManifest(0).getContentsPage());
		onEdt(() -> { gui.dispose(); return null; });
	}

	@Test
	public void advancedConfigurationShowsSixTabsAndStoresOnOk() throws Exception {
		ConfigurationData data = new ConfigurationData();
		GUIConvert gui = window(data);
		Window dialog = openDialog(field(gui, "detailConfig"), JTabbedPane.class);
		List<String> titles = onEdt(() -> {
			JTabbedPane tabs = find(dialog, JTabbedPane.class);
			List<String> t = new ArrayList<String>();
			for (int i = 0; i < tabs.getTabCount(); i++)
				t.add(tabs.getTitleAt(i));
			return t;
		});
		assertEquals(List.of("Converter", "Customization", "Compatibility", "Taxonomy filtering", "Roadmap", "Indexing"), titles);

		// the language chooser fills the language field
		Window chooser = openDialog(button(dialog, "Select..."), javax.swing.JOptionPane.class);
		onEdt(() -> {
			JComboBox languages = find(chooser, JComboBox.class);
			for (int i = 0; i < languages.getItemCount(); i++)
				if (((String) languages.getItemAt(i)).endsWith("[de]"))
					languages.setSelectedIndex(i);
			button(chooser, "OK").doClick();
			return null;
		});
		closed(chooser);
		onEdt(() -> {
			for (JCheckBox box : findAll(dialog, JCheckBox.class, new ArrayList<JCheckBox>()))
				if (box.getText().equals("Create keyword index"))
					box.setSelected(false);
			button(dialog, "OK").doClick();
			return null;
		});
		closed(dialog);
		assertEquals("de", data.getDefaultLanguage().toString());
		assertFalse(((IndexData) data.getChildConfig(IndexData.class)).doCreateIndex());
		onEdt(() -> { gui.dispose(); return null; });
	}

	static ConfigurationData changedConfiguration() {
		ConfigurationData data = new ConfigurationData();
		// "&" and "<" in the title exercise the quoting of values written to the configuration
		// file.
		data.setTitle("Trees & <more>");
		data.setTemplateDir(new File("../example/templates").getAbsolutePath());
		data.setOutputDir(tmp.getAbsolutePath());
		data.setZipFiles(true);
		data.setZipAll(true);
		data.setCheckOutsideBasedir(true);
		data.setAutoLoad(false);
		data.setDefaultLanguage("de");
		ManifestData md = new ManifestData(MANIFEST.getPath(), "start.htm");
		md.setOrganizationToRender("SOIL_ORG");
		data.addManifest(md);
		((CustomizationData) data.getChildConfig(CustomizationData.class)).setTitle("Welcome");
		((CustomizationData) data.getChildConfig(CustomizationData.class)).setHeaderimage("/images/header.png");
		((CompatibilityData) data.getChildConfig(CompatibilityData.class)).setCompressSubmanifests(false);
		FilteringData filter = (FilteringData) data.getChildConfig(FilteringData.class);
		filter.setExpression("imsmd:general");
		filter.setNamespaceURI("http://www.imsglobal.org/xsd/imsmd_v1p2", "imsmd");
		((RoadmapData) data.getChildConfig(RoadmapData.class)).setRenderVertically(false);
		((IndexData) data.getChildConfig(IndexData.class)).setCreateIndex(false);
		return data;
	}

	static String xml(ConfigurationData data) {
		StringBuffer sb = new StringBuffer();
		data.toXML(sb);
		return sb.toString();
	}

	@Test
	public void configurationSavedFromFileMenuLoadsBackWithEveryPart() throws Exception {
		ConfigurationData data = changedConfiguration();
		GUIConvert gui = window(data);
		// a title typed and saved through the menu, which takes no focus from the field
		JTextField title = field(gui, "titleField");
		// The title is typed without moving the focus away, so saving must read the field itself,
		// as the next asserts check.
		onEdt(() -> { title.setText("Typed & <more>"); return null; });
		File saved = new File(tmp, "saved.xml");
		choose(field(gui, "saveItem"), saved);
		String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		assertEquals("Typed & <more>", data.getTitle());
		assertEquals(xml(data), text);

		// the same name without ".xml" names that file, so overwriting it is asked first
		onEdt(() -> { title.setText("Other"); return null; });
		// A name without ".xml" saves to saved.xml, which already exists, so a confirmation
		// appears. Cancel must leave the file as first written.
		choose(field(gui, "saveItem"), new File(tmp, "saved"));
		Window confirm = dialogWith(javax.swing.JOptionPane.class);
		onEdt(() -> { button(confirm, "Cancel").doClick(); return null; });
		closed(confirm);
		onEdt(() -> { gui.dispose(); return null; });
		assertEquals(text, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

		ConfigurationData loaded = new ConfigurationData();
		loaded.parse(new FileInputStream(saved));
		// Parsing the saved file and writing it again gives the same text, so nothing is lost on
		// the way through the file.
		assertEquals(text, xml(loaded));
		assertEquals("SOIL_ORG", loaded.getManifest(0).getOrganizationToRender());
		assertFalse(((CompatibilityData) loaded.getChildConfig(CompatibilityData.class)).compressSubmanifests());

		// ConfigurationData.main prints the file back
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush with UTF-8, so the printed text can be decoded whole. The real System.out is
		// restored in the finally block even if main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			ConfigurationData.main(new String[] { saved.getPath() });
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString("UTF-8").contains(text));
	}

	@Test
	public void copiedFilteringPartSharesNoNamespaceTable() {
		ConfigurationData data = changedConfiguration();
		// Relies on ConfigurationPartModel.copy cloning every Hashtable field of the parts. A
		// namespace added in the copy must not appear in the original.
		ConfigurationData copy = (ConfigurationData) data.copy();
		FilteringData filter = (FilteringData) copy.getChildConfig(FilteringData.class);
		filter.setNamespaceURI("http://localhost/other", "other");
		assertEquals(null, ((FilteringData) data.getChildConfig(FilteringData.class)).getNamespaceURI("other"));
	}

	static String run(String input, String... args) throws Exception {
		// The child JVM gets the same class path and home folder. Its stdin is written and then
		// closed, so a reader of standard input meets end of stream.
		List<String> command = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + tmp.getPath(), "-cp", System.getProperty("java.class.path"), GUIConvert.class.getName()));
		command.addAll(List.of(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		if (input != null)
			p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Exit code first, then a newline, so the tests can check the code with startsWith("0\n")
		// or startsWith("1\n").
		return p.waitFor() + "\n" + output;
	}

	@Test
	public void commandLineHelpAndErrors() throws Exception {
		String help = run(null, "-?");
		assertTrue(help, help.startsWith("0\n") && help.contains("usage: at.jku.fim.CPSConverter.GUIConvert"));
		String unknown = run(null, "-x");
		assertTrue(unknown, unknown.startsWith("1\n") && unknown.contains("Unrecognized option: -x"));
		String missing = run(null, "-f");
		assertTrue(missing, missing.startsWith("1\n") && missing.contains("Missing argument for option: f"));
		// Only the message is checked here, not the exit code.
		String both = run(null, "-f", "a.xml", "-F");
		assertTrue(both, both.contains("Only one of 'f' and 'F' can be specified!"));
	}

	@Test
	public void configurationFromStandardInputWithCommandLineTakingPrecedence() throws Exception {
		File out = Files.createTempDirectory(tmp.toPath(), "out").toFile();
		ConfigurationData data = changedConfiguration();
		// ZIP creation is switched off for this run. "-F" reads the configuration from stdin, and
		// the "-o" and "-s" given on the command line replace the folder and title it contains.
		data.setZipFiles(false);
		String result = run(xml(data), "-g", "-n", "-F", "-o", out.getPath(), "-s", "Other");
		assertTrue(result, result.startsWith("0\n") && result.contains("Loading the configuration from standard input"));
		String content = new String(Files.readAllBytes(new File(out, "content_0.htm").toPath()), StandardCharsets.UTF_8);
		// the loaded organization, and the title given on the command line
		assertTrue(content, content.contains("soil/roots.html") && !content.contains("intro.html"));
		assertTrue(new String(Files.readAllBytes(new File(out, "index.htm").toPath())).contains("<title>Other</title>"));
	}

	@Test
	public void helpWindowShowsHelpPageAndAboutDialogOpens() throws Exception {
		HelpWindow help = onEdt(() -> new HelpWindow(GUIConvert.class.getResource(Resources.getMessage("guiconvert.main.helpURL"))));
		String page = "";
		// The page may load in the background, so its text is polled for up to about five seconds.
		for (int i = 0; i < 100 && !page.contains("The command line"); i++) {
			Thread.sleep(50);
			page = onEdt(() -> {
				javax.swing.text.Document doc = find(help, JEditorPane.class).getDocument();
				return doc.getText(0, doc.getLength());
			});
		}
		assertTrue(page, page.contains("The command line"));
		String about = onEdt(() -> {
			help.dispose();
			// Built non-modal with a throwaway frame, so the constructor returns. Title and label
			// are read after dispose.
			AboutDialog dialog = new AboutDialog(new javax.swing.JFrame(), false);
			dialog.dispose();
			return dialog.getTitle() + ": " + find(dialog, JLabel.class).getText();
		});
		assertEquals("About CPS-Converter: CPS-Converter", about);
	}

	@Test
	public void taxonomyFiltererRules() throws Exception {
		at.jku.fim.ims.cps2.Manifest m = new at.jku.fim.ims.cps2.CPSParser(MANIFEST.getPath()).parse();
		Item intro = m.findItemWithIdentifier("INTRO"), leaves = m.findItemWithIdentifier("LEAVES"),
				noMetadata = m.findItemWithIdentifier("SOIL_PART");
		FilteringData data = new FilteringData();
		SimpleLog log = new SimpleLog("test");
		data.setExpression("imsmd:general/imsmd:keyword/imsmd:langstring = 'Leaf'");
		data.setNamespaceURI("http://www.imsglobal.org/xsd/imsmd_v1p2", "imsmd");
		// an item without a metadata record is rendered; with the filter off every item is
		assertTrue(new TaxonomyFilterer(data, log).shouldRender(noMetadata));
		data.setFilter(false);
		assertTrue(new TaxonomyFilterer(data, log).shouldRender(intro));

		data.setFilter(true);
		// The prefix "unknown" is bound to no namespace, so evaluating the expression throws a
		// TransformerException.
		data.setExpression("unknown:general");
		List<String> errors = new ArrayList<String>();
		// Collects only error-level messages, to count how often the expression failure is
		// reported.
		SimpleLog counting = new SimpleLog("test") {
			protected void log(int type, Object message, Throwable t) {
				if (type == LOG_LEVEL_ERROR)
					errors.add(String.valueOf(message));
			}
		};
		TaxonomyFilterer bad = new TaxonomyFilterer(data, counting);
		assertTrue(bad.shouldRender(intro));
		assertTrue(bad.shouldRender(leaves));
		// The first call logs the error and marks the expression invalid. The second call returns
		// true without evaluating it again, so exactly one error is logged.
		assertEquals(1, errors.size());
	}
}
