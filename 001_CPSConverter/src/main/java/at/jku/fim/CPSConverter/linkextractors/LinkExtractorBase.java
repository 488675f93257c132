package at.jku.fim.CPSConverter.linkextractors;

import at.jku.fim.CPSConverter.ReferenceWrapper;

import com.ibm.icu.text.Normalizer;

import java.io.File;
import java.util.HashMap;

/** A base class implementation for LinkExractor which makes some common work for every 
 * LinkExtractor easy.
 * All methods are already implemented here as well, so as long as you don't have special
 * requirements you will not have to implement anything at all.
 * When overriding a method it is highly recommended that you call super.xxx() if not
 * explicitly otherwise stated in the method documentation of the super class.
 * 
 * @see at.jku.fim.CPSConverter.linkextractors.LinkExtractor
 * @see at.jku.fim.CPSConverter.linkextractors.HtmlLinkExtractor
 */
public abstract class LinkExtractorBase implements LinkExtractor {
	private String baseDir;
	private HashMap referencedFiles = new HashMap();
	
	/**
	 * This method stores the config (= baseDir) that will be used during this run
	 * of link extraction. Extending classes must not change its value as long as
	 * extractLinks is running.
	 * If the value does not end in a separator, we add it.
	 *
	 * @see at.jku.fim.CPSConverter.linkextractors.LinkExtractor#setBaseDirectory(String)
	 */
	public void setBaseDirectory(String baseDir) {
		if(!baseDir.endsWith(File.separator)) { 
			this.baseDir = baseDir + File.separator;
		} else {
			this.baseDir = baseDir;
		}
	}
	
	/** Returns the currently set base directory (or null if not set).
	 * This is the value given to setBaseDirectory(), ending in a separator.
	 * @see at.jku.fim.CPSConverter.linkextractors.LinkExtractor#getBaseDirectory()
	 */
	public String getBaseDirectory() {
		return this.baseDir;
	}
	
	/**
     * Convenience method one can use in extractLinks implementation to store
     * a reference to a file - this adds the file as required and makes non-portable
     * characters portable.
     *
     * This method will only work if setBaseDirectory has been called before.
     *
     * @param filename Name of the file as either absolute path or relative to baseDir
     * @param referencingFile Full pathname of the file that does the reference.
     */
    protected void addReferencedFile(String filename, String referencingFile) {
    	// In order to aid other code that will do filesystem operations on this
    	// filename (a lot, believe me) we do Unicode normalisation in order to
    	// turn non-portable (eg. japanise finger "ha" characters, see ICU library
    	// docs for explanation) characters into portable ones.
    	String normalized = Normalizer.normalize(filename, Normalizer.NFKC);
    	ReferenceWrapper ref = (ReferenceWrapper)referencedFiles.get(normalized);
    	if(ref == null) {
    		ref = new ReferenceWrapper(normalized);
    		referencedFiles.put(normalized, ref);
    	}
    	ref.addReference(referencingFile);
    }
    
    /**
     * Erases the current set of referenced files (what addReferencedFile has stored).
     * It might be useful to call this function  at the beginning of your LinkExtractors
     * run, but again: this is only one more convenience method. So just call the methods
     * you think are useful - and leave the other ones in peace ;).
     */
    protected void clearReferencedFiles() {
    	 referencedFiles = new HashMap();
    }
    
    /**
     * Returns the set of referenced files (and their references) that addReferencedFile
     * stored.
     * @return The current set of referenced files (a map with name of the file as
     *         key to object with filename and all referencing files).
     */
    protected HashMap getReferencedFiles() {
    	return referencedFiles;
    }
}
