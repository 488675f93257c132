package at.jku.fim.CPSConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;

import at.jku.fim.CPSConverter.configuration.ConfigurationData;
import at.jku.fim.CPSConverter.configuration.CustomizationData;
import at.jku.fim.CPSConverter.configuration.ManifestData;
import at.jku.fim.CPSConverter.linkextractors.LinkExtractorFactory;
import at.jku.fim.CPSConverter.util.Resources;

/**
 * Holds the files a conversion refers to, each once with the files that refer to it; copies the
 * static files of the template folder, follows the links of the written pages, reports missing
 * files and files outside the output folder, and creates the ZIP package.
 */
public class References {

	private final ConfigurationData configData;
	/** Canonical file name to its ReferenceWrapper. */
	private HashMap referencedFiles = new HashMap();
	/** The existing referenced files inside the output folder, found by checkFiles. */
	private final List existingFiles = new ArrayList();

	public References(ManifestData[] manifests, ConfigurationData configData) {
		this.configData = configData;
	}

	private static String canonical(String file) {
		try {
			return new File(file).getCanonicalPath();
		} catch (IOException e) {
			return new File(file).getAbsolutePath();
		}
	}

	private String outputDir() {
		return canonical(configData.getOutputDir()) + File.separator;
	}

	/** Adds a file (a path or a file URI path) and who refers to it; each file is kept once. */
	public void addReferencedFile(String file, String referencedBy) {
		String name = canonical(new ReferenceWrapper(file).getFilename());
		ReferenceWrapper wrapper = (ReferenceWrapper) referencedFiles.get(name);
		if (wrapper == null) {
			wrapper = new ReferenceWrapper(name);
			referencedFiles.put(wrapper.getFilename(), wrapper);
		}
		wrapper.addReference(referencedBy);
	}

	/**
	 * Copies the files below subPath of the template folder ("" for the folder itself) that are
	 * no HTML templates to the same place in the output folder, and then the welcome and header
	 * images of the customization to ConverterFiles/ there.
	 */
	public void copyStaticFiles(Log log, String subPath) {
		File[] files = new File(configData.getTemplateDir() + subPath).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			String lower = name.toLowerCase();
			if (files[i].isDirectory()) {
				copyStaticFiles(log, subPath + name + File.separator);
			} else if (!((lower.endsWith(".htm") || lower.endsWith(".html"))
					&& lower.substring(0, lower.lastIndexOf('.')).endsWith("-template"))) {
				copy(log, files[i], new File(configData.getOutputDir() + subPath + name));
			}
		}
		if (subPath.length() == 0) {
			CustomizationData cd = (CustomizationData) configData.getChildConfig(CustomizationData.class);
			String[] images = { cd.getImageFile(), cd.getHeaderimageFile() };
			for (int i = 0; i < images.length; i++) {
				if (images[i] != null && images[i].length() > 0)
					copy(log, new File(images[i]), new File(configData.getOutputDir() + Converter.CONVERTER_TEMPLATES
							+ File.separator + new File(images[i]).getName()));
			}
		}
	}

	private void copy(Log log, File from, File to) {
		to.getParentFile().mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			transfer(in, out);
			addReferencedFile(to.getPath(), "static file");
		} catch (IOException e) {
			log.error(Resources.getMessage("guiconvert.references.copyError", from.getPath(), e.toString()));
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				log.error(Resources.getMessage("guiconvert.references.copyError", from.getPath(), e.toString()));
			}
			try {
				if (out != null) out.close();
			} catch (IOException e) {
				log.error(Resources.getMessage("guiconvert.references.copyError", from.getPath(), e.toString()));
			}
		}
	}

	/** Writes everything in to out; neither stream is closed. */
	private static void transfer(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}

	/** Follows the links of all referenced files, with the progress dialog when showGUI. */
	public void gatherReferencedFiles(Log log, boolean showGUI) {
		referencedFiles = LinkExtractorFactory.getInstance().extractLinks(log, outputDir(), referencedFiles, showGUI);
	}

	/**
	 * Warns of each referenced file that does not exist (when "check files exist" is on) and of
	 * each that lies outside the output folder (when "check outside base dir" is on), naming the
	 * files that refer to it. Keeps the existing files inside the output folder for the ZIP.
	 */
	public void checkFiles(Log log, boolean showGUI) {
		existingFiles.clear();
		String outputDir = outputDir();
		for (Iterator i = new TreeMap(referencedFiles).values().iterator(); i.hasNext();) {
			ReferenceWrapper wrapper = (ReferenceWrapper) i.next();
			File file = new File(wrapper.getFilename());
			if (!file.exists()) {
				if (configData.checkFilesExist())
					log.warn(Resources.getMessage("guiconvert.references.missing", wrapper.getFilename(), wrapper.getReferences()));
			} else if (!wrapper.getFilename().startsWith(outputDir)) {
				if (configData.checkOutsideBasedir())
					log.warn(Resources.getMessage("guiconvert.references.outsideBasedir", wrapper.getFilename(), wrapper.getReferences()));
			} else if (file.isFile()) {
				existingFiles.add(file);
			}
		}
	}

	/**
	 * Writes &lt;title&gt;.zip (the output folder's name for an empty title) into the output
	 * folder: the existing referenced files, or with "zip all" every file of the output folder,
	 * with paths relative to it.
	 */
	public void createZIPPackage(String title, Log log, boolean showGUI) {
		File outputDir = new File(outputDir());
		File zip = new File(outputDir, (title == null || title.trim().length() == 0 ? outputDir.getName() : title.trim()) + ".zip");
		List files = new ArrayList();
		if (configData.zipAll())
			listFiles(outputDir, files);
		else
			files.addAll(existingFiles);
		files.remove(zip);
		int base = outputDir.getPath().length() + 1;
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zip));
			for (Iterator i = files.iterator(); i.hasNext();) {
				File file = (File) i.next();
				out.putNextEntry(new ZipEntry(file.getPath().substring(base).replace(File.separatorChar, '/')));
				InputStream in = new FileInputStream(file);
				try {
					transfer(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
			log.info(Resources.getMessage("guiconvert.references.zipCreated", zip.getPath(), String.valueOf(files.size())));
		} catch (IOException e) {
			log.error(Resources.getMessage("guiconvert.references.zipError", zip.getPath(), e.toString()));
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
				log.error(Resources.getMessage("guiconvert.references.zipError", zip.getPath(), e.toString()));
			}
		}
	}

	private static void listFiles(File dir, List files) {
		File[] children = dir.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i].isDirectory())
				listFiles(children[i], files);
			else
				files.add(children[i]);
		}
	}
}
