package at.jku.fim.MetadataExtraction;

import java.io.Serializable;
import java.util.Iterator;
import java.util.ListIterator;

import org.w3c.dom.Element;

/**
 * Contains all keywords, titles and languages found in a file.
 */
public interface MetadataHolder
    extends Serializable
{
    /** 
     * Inserts the metadata into the resourceNode.  The metadata will be
     * <code>&lt;keyword></code> elements, <code>&lt;title></code> elements,
     * and <code>&lt;language></code> elements. 
     */
    public void insertMetadata(Element resourceNode);
    
    /** 
     * Tests whether the holder is considered "null" (no data extracted) or
     * not.
     */
    public boolean isEmpty();
    
    /**
     * Returns an Iterator over languages found.  May be empty.
     */
    public ListIterator languages();
    /**
     * Returns an Iterator over titles found.  May be empty.
     */
    public ListIterator titles();
    /**
     * Returns an Iterator over keywords found.  May be empty.
     */
    public Iterator keywords();
}
