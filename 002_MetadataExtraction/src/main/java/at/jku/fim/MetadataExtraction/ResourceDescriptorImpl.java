package at.jku.fim.MetadataExtraction;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;

/**
 * A ResourceDescriptor implementation for the filesystem.  The filename
 * therefore identifies the real path.  The path can also be an URI,
 * i.e., using the form <code>http://www.ims....</code> - content can only
 * be streamed over the network then.
 */
public class ResourceDescriptorImpl implements ResourceDescriptor
{
    private static final long serialVersionUID = -8169749588428039192L;

    private boolean extracted = false;
    private String filename;
    
    /**
     * New descriptor. The filename must be a valid URI, i.e., like 
     * <code>file:///some%20path/here.zip</code>
     */
    public ResourceDescriptorImpl(String filename)
    {
        if (filename == null || filename.length() < 1)
            throw new IllegalArgumentException("Filename required!");
        this.filename = filename;
     }
    
    public InputStream getStreamContent()
    {
        URI uri = null;
        try {
            uri = new URI(filename);
            return uri.toURL().openStream();
        } catch (Exception e) {
            // maybe a normal path...
            try {
                return new FileInputStream(filename);
            } catch (IOException e1) {
                throw new IllegalStateException(e1.toString());
            }
        }
    }
    public Reader getReaderContent()
    {
        URI uri = null;
        try {
            uri = new URI(filename);
            return new InputStreamReader(uri.toURL().openStream());
        } catch (Exception e) {
            // maybe a normal path...
            try {
                return new FileReader(filename);
            } catch (IOException e1) {
                throw new IllegalStateException(e1.toString());
            }
        }
    }
    public String getFilename()
    {
        return filename;
    }
    public boolean metadataExtracted()
    {
        return extracted;
    }
    public void setMetadataExtracted(boolean extracted)
    {
        this.extracted = extracted;
    }
}
