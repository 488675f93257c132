package at.jku.fim.MetadataExtraction;

import java.util.Collections;
import java.util.Vector;

import org.apache.commons.discovery.ResourceNameIterator;
import org.apache.commons.discovery.resource.DiscoverResources;
import org.apache.commons.discovery.resource.names.DiscoverNamesInFile;
import org.apache.commons.logging.LogFactory;

/**
 * Creates metadata extractors, and returns the extracted metadata depending
 * on some parameters.<br>
 * <br>
 * The metadata extractors are obtained using Jakarta commons discovery from
 * the resource <code>etc/MetadataExtractors</code>, which lists the names of
 * classes implementing the {@link MetadataExtractor} interface.  All these
 * classes then are instantiated.  
 * The provided extractors are used in sequence depending on their responses
 * on the match-function.
 */
public class MetadataFactory
{
    /** The only instance of this factory */
    private static MetadataFactory instance = null;

    /** All extractors currently loaded */
    private Vector extractors = new Vector();

    /** 
     * Creates a new factory, reading the "etc/MetadataExtractors" resource 
     * for classnames to initialize as possible extractors.
     */
    protected MetadataFactory()
    {
        // first, we get the discovery done
        DiscoverResources discover = new DiscoverResources();
        discover.addClassLoader(getClass().getClassLoader());
        DiscoverNamesInFile discoverClasses = new DiscoverNamesInFile(discover);
        ResourceNameIterator iter = discoverClasses.findResourceNames("etc/MetadataExtractors");
        while (iter.hasNext())
        {
            String res = iter.nextResourceName();
            try
            {
                Class clazz = getClass().getClassLoader().loadClass(res);
                
                // check: implements the correct interface?
                if (MetadataExtractor.class.isAssignableFrom(clazz))
                {
                    // yes, better set instance
                    extractors.add(clazz.newInstance());
                }
            }
            catch (Exception e)
            {
                // don't know how to create the class, so don't do 
                // anything except for logging an error
                LogFactory.getLog(getClass()).error(e.toString());
            }
        }
    }

    /** 
     * Extracts the metadata using the most suitable extractor.  Uses at most
     * one extractor (which can of course return several metadata items). 
     */
    public MetadataHolder[] extractMetadata(ResourceDescriptor rd)
    {
        // we can only meaningfully extract metadata once
        if (rd.metadataExtracted())
            return null;
        
        // get each extractors "match percentage"
        Vector list = new Vector();
        for (int i=0; i<extractors.size(); i++)
        {
            MetadataExtractor cur = (MetadataExtractor) extractors.get(i);
            int match = cur.getMatch(rd);
            if (match > 0)
                list.add(new ExtractorListElement(cur, match));
        }
        
        // sort them in using the match percentage
        Collections.sort(list);

        // and now extract the metadata, checking the current percentage,
        // so if we get ANY metadata, we stop
        int extracted = 0;
        Vector resVec = new Vector();
        for (int i=0; i<list.size() && extracted < 1; i++)
        {
            MetadataHolder mdh =
                ((ExtractorListElement) list.get(i)).extractor.extractMetadata(rd);
            if (mdh != null && !mdh.isEmpty())
            {
                resVec.add(mdh);
                extracted++;
            }
        }
        
        rd.setMetadataExtracted(resVec.size() > 0);
        MetadataHolder[] res = new MetadataHolder[resVec.size()];
        resVec.copyInto(res);
        
        return res;
    }
    
    /**
     * Returns the factory to use for extracting the metadata, creating
     * it if it does not yet exist.
     */
    public static synchronized MetadataFactory getInstance()
    {
        if (instance == null)
            instance = new MetadataFactory();
        return instance;
    }

    /** 
     * Only here, so that we initialize each extractor, to make sure that no
     * errors occur 
     */
    public static void main(String[] args)
    {
        MetadataFactory.getInstance();
    }

    /**
     * A simple comparable for sorting by the match value of the extractor
     */
    private static class ExtractorListElement implements Comparable
    {
        private MetadataExtractor extractor;
        private int match;
        
        public ExtractorListElement(MetadataExtractor extractor, int match)
        {
            this.extractor = extractor;
            this.match = match;
        }
     
        /** Sort reverse order (highest match first) */
        public int compareTo(Object obj)
        {
            return ((ExtractorListElement)obj).match - match;
        }
    }
}
