package at.jku.fim.CPSConverter;

import com.ibm.icu.text.Normalizer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holder object, which holds a filename and all referenced files.
 */
public class ReferenceWrapper {

	private String filename;
	private Vector references = new Vector();
    
    /**
	 * Creates a new instance of ReferenceWrapper using the provided filename as key.
	 * 
	 * @param filename file name
	 */
	public ReferenceWrapper(String filename) {
		super();
		if(filename == null || filename.length() < 1)
			throw new IllegalArgumentException("Filename must be provided");
        // Only the key has '/' turned into the platform separator before decoding; references keep
        // their separators. Both are then decoded and normalized.
        this.filename = uriToFilename(filename.replace('/', File.separatorChar));
	}
	
	/**
	 * Adds a reference to a filename.
	 * @param filename filename to be added
	 */
	public void addReference(String filename) {
		if(filename == null || filename.length() < 1)
			throw new IllegalArgumentException("Reference must be provided");
        filename = uriToFilename(filename);
		// Duplicates are compared after decoding and normalization, so "a%20b" and "a b" are
		// stored once.
		if(!references.contains(filename))
			this.references.add(filename);
	}
	
	/**
	 * Adds a set of references to a filename.
	 * @param filenames filenames to be added
	 */
	public void addReferences(Vector filenames) {
		if(filenames == null || filenames.size() < 1)
			throw new IllegalArgumentException("References must be provided");
        Enumeration e = filenames.elements();
        while(e.hasMoreElements()) {
            String filename = uriToFilename((String)e.nextElement());
            if(!references.contains(filename))
                this.references.add(filename);
        }
	}
	
	/**
	 * @return all references as a vector
	 */
	public Vector getReferencesVector()  {
		// This returns the live vector; additions through it skip the duplicate check.
		return this.references;
	}
	
	/**
	 * @return all references as a comma separated string
	 */
	public String getReferences() {
		String refs = "";
		Enumeration e = references.elements();
		while(e.hasMoreElements()) {
			refs += ((String)e.nextElement());
			if(e.hasMoreElements())
				refs += ", ";
		} 
		return refs;
	}
	
	/**
	 * @return Returns the filename.
	 */
	public String getFilename() {
		return this.filename;
	}
	
	/**
	 * Equality and hash code depend only on the normalized filename, not on the references.
	 */
	public int hashCode() {
		return this.filename.hashCode();
	}
	
	public boolean equals(Object b) {
		if(!(b instanceof ReferenceWrapper))
			return false;
		else
			return ((ReferenceWrapper)b).getFilename().equals(this.filename);
	}
    
    /**
     * Converts an URI to a filename.
     * @param filename the filename
     * @return the converted filename
     */
    private static String uriToFilename(String filename) {
        String erg = filename;
        try {
            // decode URI to filename and then normalize (NFKC); a "+" is a plus in a path, not a space
            erg = Normalizer.normalize(URLDecoder.decode(erg.replaceAll("\\+", "%2B"), "UTF-8"), Normalizer.NFKC);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 not supported?!?
        } 
        return erg;
    }
}
