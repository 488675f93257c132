package at.jku.fim.CPSConverter.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows folders and the files with one of the given extensions, in
 * any case.
 */
public class ExampleFileFilter extends FileFilter {

	private final String[] extensions;
	private final String description;

	public ExampleFileFilter(String extension, String description) {
		this(new String[] { extension }, description);
	}

	public ExampleFileFilter(String[] extensions, String description) {
		this.extensions = extensions;
		this.description = description;
	}

	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String name = f.getName().toLowerCase();
		for (int i = 0; i < extensions.length; i++)
			if (name.endsWith("." + extensions[i].toLowerCase()))
				return true;
		return false;
	}

	public String getDescription() {
		return description;
	}
}
