package at.jku.fim.MetadataExtraction;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An iterator for subelements of a given element.  Does <i>not</i> iterate
 * over all subelements, only those with a specific namespace and name.
 * Note that the remove() method is not supported!
 */
public class SubElementIterator implements Iterator
{
    private String[] namespaces;
    private String elemName;
    private NodeList nodeList;
    private int curPos = -1;

    public SubElementIterator(Element root, String[] namespaces, String elemName)
    {
        this.namespaces = namespaces;
        this.elemName = elemName;
        nodeList = root.getChildNodes();
        goNext();
    }
    
    /** Sets curPos to the next position */
    private void goNext()
    {
        ++curPos;
        Node cur = nodeList.item(curPos);
        while (curPos <= nodeList.getLength() &&
               ! (cur instanceof Element &&
                  cur.getNodeName().equals(elemName) &&
                  namespaceMatches(cur.getNamespaceURI(), namespaces)))
        {
            ++curPos;
            cur = nodeList.item(curPos);
        }
    }

    public boolean hasNext()
    {
        if (curPos < nodeList.getLength())
            return true;
        else
            return false;
    }

    public Object next() throws NoSuchElementException
    {
        if (!hasNext())
            throw new NoSuchElementException();
        
        // check what we found
        Object res = nodeList.item(curPos);
        if (! (res instanceof Element))
            System.out.println();
        
        goNext();
        return res;
    }

    public void remove() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Compares the namespace with the available ones and must return true 
     * if it is contained in the namespaces array.
     */
    public static boolean namespaceMatches(String namespace, String[] namespaces)
    {
        boolean res = false;
        int i = 0;
        while (res == false && i < namespaces.length)
        {
            res = namespaces[i].equalsIgnoreCase(namespace);
            ++i;
        }
        return res;
    }

}
