package at.jku.fim.MetadataExtraction;

/**
 * Provides information about how good this extractor can obtain metadata
 * from a resource descriptor, as well as a method to actually extract the
 * data.<br>
 * <br>
 * The implementation of MetadataExtractorImpl may be cached by the
 * MetadataFactory.
 */
public interface MetadataExtractor
{
    /** 
     * Returns a value from 0 to Integer.MAX_VALUE, indicating whether this
     * metadata extractor is applicable for the specified resource descriptor. 
     * A zero indicates that this extractor cannot be used to extract metadata,
     * whereas a 1 indicates "cannot know" and Integer.MAX_VALUE is a "perfect
     * match" case.<br>
     * <br>
     * May be used by the MetadataFactory to better select the appropriate
     * extractor. 
     */
    public int getMatch(ResourceDescriptor rd);
    
    /** 
     * Extracts the metadata from the supplied document.<br>
     * <strong>The resource descriptor's metadataExtracted member will
     * automatically be set to true if a valid metadata object is returned
     * and false otherwise.</strong>
     * <br>
     * The call MAY also return null, if the extraction went wrong (e.g., the
     * document was corrupt or in the wrong format).   
     */
    public MetadataHolder extractMetadata(ResourceDescriptor rd);
}
