package at.jku.fim.MetadataExtraction;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;

/**
 * A descriptor for a location and its content. We use the URI standard,
 * i.e., there are Strings as filenames with special meanings (determined by
 * the extractors).
 */
public interface ResourceDescriptor extends Serializable
{
    /**
     * Whether the metadata has been extracted or not. This field is set
     * by the MetadataFactory after the metadata was extracted
     * and generally MUST NOT be changed by extractors.
     */
    public boolean metadataExtracted();
    /** Setter for {@link #metadataExtracted()}. */
    public void setMetadataExtracted(boolean extracted);
    
    /**
     * The file and package name of the file to be read. If the extractor knows
     * how to access directly (like a database, for example), filename can be
     * null: then the descriptor itself is the actual object, the "valid
     * filename" is just for display purposes.
     */
    public String getFilename();
    
    /**
     * Gets a (new) InputStream object, which can be used for reading out
     * the actual content data. The calling party is responsible for closing
     * the object.
     */
    public InputStream getStreamContent();
    /**
     * Gets a (new) Reader object, which can be used for reading out
     * the actual content data. The calling party is responsible for closing
     * the object.
     */
    public Reader getReaderContent();
}
