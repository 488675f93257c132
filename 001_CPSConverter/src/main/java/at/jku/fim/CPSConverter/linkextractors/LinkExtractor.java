package at.jku.fim.CPSConverter.linkextractors;

import java.util.HashMap;

import org.apache.commons.logging.Log;

/**
 * An implementation of LinkExtractor can be used to find links to other files
 * in a given source file.
 * 
 * Multiple of these are loaded by the (discovery) LinkExtractorFactory. They
 * are determined by scanning the classpath for classes implementing them.
 * Details about this mechanism can be found in the discovery packages
 * documentation.
 * 
 * As an interface, this class declares methods which can be called from the
 * outside. In addition we keep a copy of our baseDirectory, which is used by
 * the methods extractLinks. This must not change during the extraction!
 * 
 * If your LinkExtractor doesn't need a baseDirectory..just ignore it, but be
 * aware that you do not do anything wrong while it is still set!
 * 
 * You must provide, next to all these methods, a default constructor (a
 * constructor with no parameters that only calls super()). Your class will be
 * instantiated through this empty constructor by reflection!
 * 
 * @see at.jku.fim.CPSConverter.linkextractors.LinkExtractorFactory
 */
public interface LinkExtractor {
	/** Returns a humanly readable description of this LinkExtractor */
	public String getName();

	/** Sets the base directory for path construction */
	public void setBaseDirectory(String baseDir);

	/** Gets the base directory for path construction */
	public String getBaseDirectory();

	/**
	 * This callback is used to gather referenced files in the source file. A
	 * source-path of each file is used as the key in the HashMap returned
	 * which contains ReferenceWrapper for all files
	 * that are supposed to be included in package. IMPORTANT: As these wrappers
	 * only contain the lin (without base-dir path) this path has to be added by
	 * caller.
	 * 
	 * @param pathname
	 *            Name of the file to be traversed
	 * @param log
	 *            just a Log for any messages
	 * @return A HashMap with a file source path as key and a ReferenceWrapper
	 *         with all references IN that file that are needed (= they are
	 *         movable or we can't detect it for sure) for the file
	 */
	public HashMap extractLinks(Log log, String pathname);
}
