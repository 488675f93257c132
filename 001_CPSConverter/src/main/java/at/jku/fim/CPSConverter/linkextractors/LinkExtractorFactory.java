package at.jku.fim.CPSConverter.linkextractors;

import at.jku.fim.CPSConverter.ReferenceWrapper;
import at.jku.fim.CPSConverter.util.ProgressDialog;
import at.jku.fim.CPSConverter.util.Resources;

import java.awt.Dialog;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.discovery.ResourceNameIterator;
import org.apache.commons.discovery.resource.DiscoverResources;
import org.apache.commons.discovery.resource.names.DiscoverNamesInFile;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the factory for all available {@link LinkExtractor}s and provides
 * a wrapping, more human-like interface to the discovery API.
 * It handles the creation of available LinkExtractors and perform actions on all of
 * them. 
 * 
 * Generally the discovery API (which is used here) does provide means for you to set
 * priorities or exclude certain implementations. As the library is not used exten-
 * sively here, you will have to use these functions without specifying any parameters
 * or convenience methods. 
 * The basic use of the discovery is to read the names of classes from a resource file
 * and load them; these names are returned by a "ResourceNameIterator".
 * A class can be "registered" by adding its classname to that textfile. A lot
 * of implementations can be registered in such a File, just add a line per classname
 * to add one.
 * 
 * Iterator returned by discovery API is moved to here (thats why we use a vector to
 * store the instances) to do some checks on each returned element at first. 
 * Instances are created only once and reused for every run.
 * 
 * @see java.lang.Class
 */
public class LinkExtractorFactory {
	/**
     * The resource file listing the LinkExtractor implementations
     */
	private static final String LINK_EXTRACTOR_RESOURCE_FILE = "resources/LinkExtractors";
	
    /**
     * Vector containing instances of all found LinkExtractor implementations
     */
    private Vector extractors = new Vector();
    
    /** 
     * There will be only one instance held, this is it :)
     */
    private static LinkExtractorFactory instance = null;

    /** 
     * Standard protected constructor: This one adds the implementations. Instances are stored so we only have to create 
     * them once - we do not want to re-iniialize internal lists and member variables all the times we are starting a run!
     * 
     */
	protected LinkExtractorFactory() {
		// declare a class-loader
		DiscoverResources discoverResources = new DiscoverResources();
		discoverResources.addClassLoader(getClass().getClassLoader());
		// create an instance of DiscoverNamesInFile
		DiscoverNamesInFile names = new DiscoverNamesInFile(discoverResources);
		// create the RNI
		ResourceNameIterator rsi = names.findResourceNames(LINK_EXTRACTOR_RESOURCE_FILE);
		// iterate
		while(rsi.hasNext()) {
			String className = rsi.nextResourceName();
			try {
				// Get the associated class
				Class c = getClass().getClassLoader().loadClass(className);
				// If we've found a new LinkExtractor
				if(LinkExtractor.class.isAssignableFrom(c)) {
					extractors.add(c.newInstance());
				}
			} catch(Exception e) {
				LogFactory.getLog("LinkExtractorFactory").error(e.toString());
			}
		}
	}
	
	
    /**
     * Convenience method to get recursively all referenced files of all known
     * link extractors differentiated by the used baseDir and a given list of 
     * already known referenced files (may be empty) for the baseDir. 
     * 
     * Uses the extractLinks(log, extractor, refList, showProgress) method to extract references
     * of all known LinkExtractors of given base directory.
     * 
     * @param log A logger for the operation.
     * @param bDir Base directory for all relative pathnames.
     * @param refList A HashMap with source path as key and ReferenceWrapper
     *                with references to other files - the references OUT of
     *                that file - as value (this may be "new" i.e. unknown files
     *                or just additional references to already known files - care
     *                for that!). Method makes a copy of this map out HashMaps are
     *                passed to it by reference...
     * @return A HashMap with the given files and all files that have
     *         recursively been found as references of them.
     * @param  showProgress If true a ProgressDialog is shown while gathering references
     */
    public HashMap extractLinks(Log log, String bDir, HashMap refList, boolean showProgress) {
        HashMap returnHash = (HashMap)refList.clone();
        log.info(Resources.getMessage("guiconvert.references.gathering.within"));
        // Activate each extractor and gather references...
        for(Iterator iter = extractors.iterator(); iter.hasNext();) {
        	LinkExtractor extractor = (LinkExtractor)iter.next();
        	extractor.setBaseDirectory(bDir);
        	extractLinks(log, extractor, returnHash, showProgress);
        }
        return returnHash;
    }
    
    /**
     * Convenience method to recursively gather all references starting from
     * a map of files with their assigned references; note that this method
     * modifies the given map in place. HashMaps are passed 
     * by reference...
     *
     * @param ext       A LinkExtractor this run uses to extract the links
     * @param refList   HashMap containing already known filenames as key
     *                  and a ReferenceWrapper as data, which indicates which
     *                  references IN that file are important for our
     *                  Converter to deal with.
     * @param log       A logger which is used to report errors
     *                  of parsing
     * @param showProgress If true a ProgressDialog is shown while gathering references
     */
    private void extractLinks(Log log, LinkExtractor ext, HashMap refList, boolean showProgress) {
    	ProgressDialog pd = null;
    	if(showProgress){
			   pd = new ProgressDialog(
			   log instanceof Dialog ? (Dialog)log : null, 
			   Resources.getMessage("guiconvert.references.gathering.extractingWith", ext.getName()),
			   Resources.getMessage("guiconvert.references.gathering.extractingFromFile"));
			   pd.setUpperBound(refList.size());
			   pd.setVisible(true);
		   }
    	// Files we still have to scan for hyperlinks are stored in the queue
        HashMap queue = (HashMap)refList.clone();
        // Clear and use it to collect all references found
        refList.clear();
               
        while(queue.size() > 0) {
        	// Get next reference to be scanned for links          	
            ReferenceWrapper currentItem = (ReferenceWrapper)queue.remove(queue.keySet().iterator().next());
            // Add it to the list of scanned references
            refList.put(currentItem.getFilename(), currentItem);
            if(pd != null) {
            	pd.setInfoText(currentItem.getFilename());
            }
            // Perform the actual time consuming action
            HashMap extracted = ext.extractLinks(log, currentItem.getFilename());
            // We went that much further in the scanning queue...
            if(pd != null) {
            	pd.setCurrentValue(refList.size());
            }
            for(ReferenceWrapper extractedItem : (Collection <ReferenceWrapper>)extracted.values()) {
            	// Check if we already have scanned this file 
            	ReferenceWrapper handledItem = (ReferenceWrapper)refList.get(extractedItem.getFilename());
            	// If not
        		if(handledItem == null) {
        			// Add it to the scan queue (this takes care of duplicates in the Queue)
        			addReferenceWrapper(queue, extractedItem);
        		} else {
        			// Update list of references for already (to be) scanned reference
        			handledItem.addReferences(extractedItem.getReferencesVector());
        		}
            }
            // If we found even more files to be scanned, adjust the progress bar
            if(pd != null) {
            	pd.setUpperBound(queue.size() + refList.size());
            }
        }
        if(pd != null) {
        	pd.setVisible(false);
   		 	pd.dispose();
        }
    }
    
    /**
     * Convenience method for adding a ReferenceWrapper to a HashMap of these objects
     * without duplicates with the src file as ID.
     * 
     * @param refList A HashMap of ReferenceWrapper objects.
     * @param rw The ReferenceWrapper object to add if not already present
     */
    private void addReferenceWrapper(HashMap refList, ReferenceWrapper rw) {
    	ReferenceWrapper existing = (ReferenceWrapper)refList.get(rw.getFilename());
    	if(existing == null) {
    		refList.put(rw.getFilename(), rw);
    	} else {
    		existing.addReferences(rw.getReferencesVector());
    	}
    }
    
    /**
     * Returns the instance of the LinkExtractorFactory.
     * If not existing, it is created
     */
    public static synchronized LinkExtractorFactory getInstance() {
        if(instance == null) {
            instance = new LinkExtractorFactory();
        }
        return instance;
    }
	
}
