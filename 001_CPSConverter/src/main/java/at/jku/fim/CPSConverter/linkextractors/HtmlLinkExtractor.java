package at.jku.fim.CPSConverter.linkextractors;

import at.jku.fim.CPSConverter.util.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.resources.Messages;
import org.apache.commons.resources.impl.ResourceBundleResourcesFactory;

/**
 * This class implements a LinkExtractor for HTML files. It is loaded by reflection.
 * See the LinkExtractor interface documentation for details.
 * 
 * It knows the attributes of all HTML tags that contain URIs with the help of a
 * list of regular expressions. When parsing files it checks if any of these
 * matches somewhere in the file. For a match, endIndexOfMatch will point behind
 * the found regex and the following method is used to detect what follows: the
 * part following the first " or ' behind the index matched is exctracted.
 * 
 * The regex vector (private Vector regex) initialised in the constructor
 * contains all known patterns. If you know HTML tags that would hold links but
 * are not supported with this solution, it can be easyly extended. If you want
 * to know how these regexes look like, read regex API to understand how this
 * works.
 * 
 * @see at.jku.fim.CPSConverter.linkextractors.LinkExtractor
 */
public class HtmlLinkExtractor extends LinkExtractorBase {

	private Vector regex = new Vector();

	private static Messages messages = null;
	static {
		// Set up the resource bundle which will be used
		try {
			ResourceBundleResourcesFactory rbr = new ResourceBundleResourcesFactory();
			messages = new Messages(rbr.getResources("resources.HtmlLinkExtractor_messages"));
		} catch (Exception e) {
			// This should never happen
			LogFactory.getLog(HtmlLinkExtractor.class).error(
					"Could not retrieve resource bundle: " + e + "!");
		}
	}

	/**
	 * Constructor: We add all known link possibilities in HTML to the regex
	 * list. For a more detailed description of the format look above.
	 */
	public HtmlLinkExtractor() {
		regex.addElement(Pattern.compile("<a[^>]*href="));
		regex.addElement(Pattern.compile("<applet[^>]*archive="));
		regex.addElement(Pattern.compile("<area[^>]*href="));
		regex.addElement(Pattern.compile("<base[^>]*href="));
		regex.addElement(Pattern.compile("<bgsound[^>]*src="));
		regex.addElement(Pattern.compile("<blockquote[^>]*cite="));
		regex.addElement(Pattern.compile("<body[^>]*background="));
		regex.addElement(Pattern.compile("<del[^>]*cite="));
		regex.addElement(Pattern.compile("<embed[^>]*src="));
		regex.addElement(Pattern.compile("<form[^>]*action="));
		regex.addElement(Pattern.compile("<frame[^>]*src="));
		regex.addElement(Pattern.compile("<frame[^>]*longdesc="));
		regex.addElement(Pattern.compile("<head[^>]*profile="));
		regex.addElement(Pattern.compile("<iframe[^>]*src="));
		regex.addElement(Pattern.compile("<iframe[^>]*longdesc="));
		regex.addElement(Pattern.compile("<img[^>]*src="));
		regex.addElement(Pattern.compile("<img[^>]*longdesc="));
		regex.addElement(Pattern.compile("<img[^>]*usemap="));
		regex.addElement(Pattern.compile("<input[^>]*src="));
		regex.addElement(Pattern.compile("<input[^>]*usemap="));
		regex.addElement(Pattern.compile("<ins[^>]*cite="));
		regex.addElement(Pattern.compile("<layer[^>]*href="));
		regex.addElement(Pattern.compile("<layer[^>]*src="));
		regex.addElement(Pattern.compile("<layer[^>]*background="));
		regex.addElement(Pattern.compile("<link[^>]*href="));
		regex.addElement(Pattern.compile("<object[^>]*classid="));
		regex.addElement(Pattern.compile("<object[^>]*codebase="));
		regex.addElement(Pattern.compile("<object[^>]*data="));
		regex.addElement(Pattern.compile("<object[^>]*usemap="));
		regex.addElement(Pattern.compile("<q[^>]*cite="));
		regex.addElement(Pattern.compile("<script[^>]*src="));
		regex.addElement(Pattern.compile("<script[^>]*for="));
		regex.addElement(Pattern.compile("<table[^>]*background="));
		regex.addElement(Pattern.compile("<td[^>]*background="));
		regex.addElement(Pattern.compile("<th[^>]*background="));
	}

	/**
	 * Returns the name of this extractor as given in the resource bundle.
	 */
	public String getName() {
		return messages.getMessage("HtmlLinkExtractor.name");
	}

	/**
	 * We only do this on html documents -> this decision is taken via filename
	 * extension. The content of the file is loaded into a StringBuffer and then
	 * scanned for regex matches. If there is a match: findReference() is used to
	 * extract the referenced file. The filename is normalized (as long
	 * as baseDir is properly configured) and filenames are accumulated together
	 * with their referencing files. After parsing the complete content the list
	 * of gathered files is returned.
	 *
	 * @see at.jku.fim.CPSConverter.linkextractors.LinkExtractor#extractLinks(Log, String)
	 */
	public HashMap extractLinks(Log log, String file) {
		if (!file.toLowerCase().endsWith(".htm") && !file.toLowerCase().endsWith(".html")) {
			// We only deal with html documents -> return an empty list
			return new HashMap();
		}
		clearReferencedFiles();

		/*
		 * If we have a relative path to the basedir (everything in the manifest
		 * should have) we must make it relative to the base dir to be able to
		 * read the file later.
		 */
		String fullPath = file;
		if (!fullPath.startsWith(getBaseDirectory())) {
			fullPath = getBaseDirectory() + fullPath;
		}
		// Make this file platform independent: replace "\" and "/" by
		// File.separatorChar
		fullPath = fullPath.replace('/', File.separatorChar);
		fullPath = fullPath.replace('\\', File.separatorChar);
		// Do also a check to only read files who are not... non-exictent
		// This should never happen... but for a safety limit, check it here !
		File filepath = new File(fullPath);
		if (!filepath.exists()) {
			return getReferencedFiles();
		}
		// Read all contents of the file into a temporary buffer.
		String line = "";
		StringBuffer contents = new StringBuffer();
		// This vector contains the references to other files
		Vector list = new Vector();
		try {
			BufferedReader inStream = new BufferedReader((new InputStreamReader(
					new FileInputStream(fullPath), "UTF-8")));
			while ((line = inStream.readLine()) != null) {
				contents.append(line).append("\n");
			}
			inStream.close();
		} catch (IOException e) {
			if (log != null)
				log.error(Resources.getMessage("common.error.fileRead", fullPath) + ": "
						+ e.toString());
		}
		/*
		 * Now extract the path name of file Because file is either relative to
		 * the base dir or a full path we should remove a leading rootPath from
		 * this. But we can make the paths relative to the base dir by only
		 * substracting the rootPath... this is easyly done as everything is
		 * case-sensitive.
		 */
		String rootPath;
		if (fullPath.lastIndexOf("\\") > fullPath.lastIndexOf("/")) {
			rootPath = fullPath.substring(0, fullPath.lastIndexOf("\\") + 1);
		} else {
			rootPath = fullPath.substring(0, fullPath.lastIndexOf("/") + 1);
		}
		// 'Normalize' rootpath to be relative to manifest if necessary
		if (rootPath.startsWith(getBaseDirectory())) {
			rootPath = rootPath.substring(getBaseDirectory().length());
		}
		/*
		 * Convert the content to lowercase to eliminate
		 * problems with things like HREF="test.html"
		 */
		String data = contents.toString();
		String lower = data.toLowerCase();
		for (Iterator itr = regex.iterator(); itr.hasNext();) {
			// Try if regex matches inside this string.
			Matcher testMatch = ((Pattern) itr.next()).matcher(lower);
			while (testMatch.find()) {
				String value = findReference(data, testMatch.end(), rootPath);
				if (value != null) {
					list.addElement(value);
				}
			}
		}
		/*
		 * refs as String. Now delete all online refs out of this list and
		 * normalize all paths we got.
		 */
		Vector referencedFiles = setPath(deleteOnlineRefs(list), this.getBaseDirectory());
		for (Iterator iter = referencedFiles.iterator(); iter.hasNext();) {
			String referencedFile = (String) iter.next();
			addReferencedFile(referencedFile, fullPath);
		}
		return getReferencedFiles();
	}

	/**
	 * This method returns a String containing the value of href-like pointers.
	 * It tries to detect exactly what is meant if it is surrounded by "" or '',
	 * or just a string that ends with a ' ' or '>' or a full HTML tag.
	 *
	 * If the value is a link to an anchor, it is discarded.
	 *
	 * @param data
	 *            String read from a file that is to be parsed. (Will be
	 *            returned in original case)
	 * @param start
	 *            Index of the first char after the href-tag
	 * @param basedir
	 *            Base directory (eg. hrefs of html pages inside the content
	 *            directory) will be added to the found reference
	 * @return The href-string or null if findReference() has not been successful
	 */
	private String findReference(String data, int start, String basedir) {
		String delimiter = data.substring(start, start + 1);
		String noFullPathFile;
		int offset = 1, end = -1;
		if (!delimiter.equals("\"") && !delimiter.equals("'")) {
			// link is not surrounded by quotes: it ends at a blank
			delimiter = " ";
			offset = 0;
		}

		if ((end = data.indexOf(delimiter, start + 1)) < 0) {
			// try to find the first > : this is the last chance, a
			// reference must point to another file, so end=-1 only
			// happens if HTML tag is not closed
			end = data.indexOf(">", start + 1);
			// neither follows: the value runs to the end of the file and names no file
			if (end < 0) {
				return null;
			}
		}

		noFullPathFile = data.substring(start + offset, end);
		offset = 0;
		if ((offset = noFullPathFile.indexOf('>')) > 0) {
			noFullPathFile = noFullPathFile.substring(0, offset);
		}

		noFullPathFile = noFullPathFile.trim();
		// Filter out links to online resources and ignore anchors
		if (isOnlineFile(noFullPathFile) || isAnchor(noFullPathFile)) {
			return null;
		}

		// Strip any anchors
		if (noFullPathFile.indexOf(".htm#") > 0) {
			noFullPathFile = noFullPathFile.substring(0, noFullPathFile.indexOf(".htm#")
					+ ".htm".length());
		}
		if (noFullPathFile.indexOf(".html#") > 0) {
			noFullPathFile = noFullPathFile.substring(0, noFullPathFile.indexOf(".html#")
					+ ".html".length());
		}

		// Strip anything that follows a ? (it shouldn't in a manifest)
		if (noFullPathFile.indexOf("?") > 0) {
			noFullPathFile = noFullPathFile.substring(0, noFullPathFile.indexOf("?"));
		}

		if (noFullPathFile.length() < 1) {
			return null;
		}

		return basedir + noFullPathFile;
	}

	/**
	 * Tests if the string is a link to an online resource (which for the sake
	 * of our heuristic excludes anything not specified as "file://", including
	 * xmlns tags like "www.imsglobal.org/ims_qtiasiv1p2").
	 *
	 * @param file
	 * @return true if the link points to an online resource (or unparsable),
	 *         false otherwise
	 */
	private boolean isOnlineFile(String file) {
		try {
			// Characters such as whitespace HAVE to be escaped
			// so we do that quick n dirty here for likely cases.
			// This also fixes any illegal backslashes
			file = file.replaceAll(" ", "%20");
			file = file.replaceAll("\\\\", "/");
			URI uri = new URI(file);
			if (uri.isAbsolute()) {
				// We allow a scheme "file" to prevent stripping directory trees
				return !uri.getScheme().toLowerCase().equals("file");
			} else {
				return false;
			}
		} catch (URISyntaxException e) {
			// conservative behviour: if we can't parse it as a URI we just
			// leave it as is
			return true;
		}
	}

	/**
	 * Tests if the string is a link to an anchor (ignores the need for
	 * URLEncodOdE%ING)
	 * 
	 * @param file
	 * @return true if the link points to an anchor, false otherwise
	 */
	private boolean isAnchor(String file) {
		return file.startsWith("#");
	}

	/**
	 * this method filters all HREFS for online references. As online ref is
	 * useless for Package, no ref at all is better.
	 *
	 * @param vec
	 *            Vector containing the result of all findref(). This string
	 *            will be returned, where all online refs are deleted (if any
	 *            found)
	 * @return the vector containing all non-online references
	 */
	private Vector deleteOnlineRefs(Vector vec) {
		Vector noOnline = new Vector();
		for (int i = 0; i < vec.size(); i++) {
			// Extract the filename starting from the last slash
			String noFullPathFile = (String) vec.elementAt(i);
			if (noFullPathFile.lastIndexOf("\\") > noFullPathFile.lastIndexOf("/")) {
				if (noFullPathFile.lastIndexOf("\\") >= 0) {
					noFullPathFile = noFullPathFile.substring(noFullPathFile.lastIndexOf("\\") + 1);
				}
			} else {
				if (noFullPathFile.lastIndexOf("/") >= 0) {
					noFullPathFile = noFullPathFile.substring(noFullPathFile.lastIndexOf("/") + 1);
				}
			}

			// now test if the rest string is a url
			if (!isOnlineFile(noFullPathFile)) {
				// not online redirection: add to packagefiles
				noOnline.addElement(vec.elementAt(i));
			}
		}
		return noOnline;
	}

	/**
	 * this method checks all containing files from the package and fits their
	 * paths to be used by the program, and to write as zip.
	 *
	 * @param files
	 *            Vector containing file paths as strings
	 * @param basedir
	 *            base directory of the manifest: if NO absolute path but only a
	 *            relative one is detected: basedir will be added to this file
	 * @return the vector containing all file paths as strings
	 */
	private Vector setPath(Vector files, String basedir) {
		Vector altered = new Vector();

		for (int i = 0; i < files.size(); i++) {
			// some adjustments for the file path to make them platformspecific
			String actfile = (String) files.elementAt(i);
			actfile = actfile.replace('/', File.separatorChar);
			actfile = actfile.replace('\\', File.separatorChar);
			// Only relative paths get the base directory prepended
			boolean isAbsolutePath = false;
			try {
				isAbsolutePath = new URI(actfile.replace(File.separatorChar, '/')).isAbsolute();
			} catch (URISyntaxException e) {
				// is it really? who cares in this case
			}
			if (!isAbsolutePath) {
				actfile = basedir + actfile;
			}
			try {
				actfile = new File(actfile).getCanonicalPath();
			} catch (IOException e) {
				// The canonical path could not be determined, so we
				// remove every ".." path component ourselves.
				int index = -1;
				while ((index = actfile.indexOf(File.separator + ".." + File.separator)) >= 0) {
					// ASSERT: index stores the position of a sequence we want
					// to handle
					int prevSep = actfile.substring(0, index).lastIndexOf(File.separator);
					if (prevSep >= 0) {
						// Handle the removal of path component "in the middle"
						actfile = actfile.substring(0, prevSep + 1)
								+ actfile.substring(index + 4);
					} else {
						// no component before it to remove: the path is left as it is
						break;
					}
				}
			}
			altered.addElement(actfile);
		}
		return altered;
	}
}
