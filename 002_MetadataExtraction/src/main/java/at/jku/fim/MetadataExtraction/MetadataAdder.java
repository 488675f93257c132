package at.jku.fim.MetadataExtraction;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

/**
 * This class receives a IMS CP XML manifest and adds metadata as "keyword"s,
 * "title"s and "language" elements to all resources and files.<br>
 * <br>
 * It expects to receive an InputStream of the manifest through
 * {@link #loadManifest(InputStream)} and returns a new manifest with injected
 * LOM metadata through {@link #storeManifest(OutputStream)}
 * 
 * Usage:
 * 
 * <pre>
 * MetadataAdder adder = new MetadataAdder(baseURI);
 * adder.loadManifest(manifest);
 * adder.scanForAndAddMetadata();
 * adder.storeManifest(manifest);
 * </pre>
 */
public class MetadataAdder
{
    /** The manifest being loaded */
    private Document document;

    /** The base uri for resolving elements in the manifest */
    private String baseURI;

    /** The logging facility */
    private Log log;

    /** All valid namespaces for IMS Content Package manifests */
    private static final String[] CP_NAMESPACES =
        {
            "http://www.imsglobal.org/xsd/imscp_v1p1",
            "http://www.imsproject.org/xsd/imscp_rootv1p1p2",
            "http://www.imsproject.org/xsd/ims_cp_rootv1p1" };

    /** 
     * Creates a new metadata adder for a manifest using the specified baseURI
     * to resolve links to real resources.
     */
    public MetadataAdder(String baseURI)
    {
        this.baseURI = baseURI;
        log = LogFactory.getLog(getClass());
    }

    /** 
     * Returns the actual document representing the manifest,
     * i.e., the in-memory manifest with the injected metadata 
     */
    public Document getDocument()
    {
        return document;
    }
    
    /** 
     * Loads a manifest given the InputStream.  You can later store 
     * the manifest to an arbitrary OutputStream using 
     * {@link #storeManifest(OutputStream)}.
     */
    public void loadManifest(InputStream in)
        throws ParserConfigurationException,
        SAXException,
        IOException
    {
        LSParser builder = null;
        LSInput input = null;
        try
        {
            DOMImplementationRegistry registry =
                DOMImplementationRegistry.newInstance();
            DOMImplementationLS impl =
                (DOMImplementationLS) registry.getDOMImplementation("LS");
            builder = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
            DOMConfiguration config = builder.getDomConfig();
            config.setParameter("element-content-whitespace", Boolean.TRUE);
            disableParameter(config, "http://xml.org/sax/features/external-general-entities");
            disableParameter(config, "http://xml.org/sax/features/external-parameter-entities");
            disableParameter(config, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            input = impl.createLSInput();
        }
        catch (ClassNotFoundException e)
        {
            throw new ParserConfigurationException(e.toString());
        }
        catch (InstantiationException e)
        {
            throw new ParserConfigurationException(e.toString());
        }
        catch (IllegalAccessException e)
        {
            throw new ParserConfigurationException(e.toString());
        }
        input.setByteStream(in);
        document = builder.parse(input);
    }

    /** Turns off the given parser parameter if the parser supports it. */
    private static void disableParameter(DOMConfiguration config, String name)
    {
        if (config.canSetParameter(name, Boolean.FALSE))
            config.setParameter(name, Boolean.FALSE);
    }
    
    /** 
     * Stores the manifest (including the injected metadata) to an arbitrary
     * OutputStream.
     */
    public void storeManifest(OutputStream out)
        throws IOException
    {
        try {
            DOMImplementationRegistry registry =
                DOMImplementationRegistry.newInstance();
            DOMImplementationLS impl =
                (DOMImplementationLS) registry.getDOMImplementation("LS");
            LSSerializer writer = impl.createLSSerializer();
            LSOutput output = impl.createLSOutput();
            output.setEncoding("UTF-8");
            output.setByteStream(out);
            writer.write(document, output);
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    /** 
     * Scans the manifest and inserts the extracted metadata into each
     * resource, including the metadata of its <code>&lt;file></code>
     * elements.
     */
    public void scanForAndAddMetadata()
    {
        Element root = document.getDocumentElement();
        String manifestNamespace = root.getNamespaceURI();
        if (SubElementIterator.namespaceMatches(
            manifestNamespace,
            CP_NAMESPACES))
            iterateManifest(root);
    }

    /** 
     * Iterates over the manifest, calling {@link #iterateResources(Element)}
     * for itself and recursively for all its submanifests.
     */
    protected void iterateManifest(Element manifest)
    {
        iterateResources(manifest);
        Iterator iter = new SubElementIterator(manifest, CP_NAMESPACES, "manifest");
        while (iter.hasNext())
        {
            Element child = (Element) iter.next();
            iterateManifest(child);
        }
    }

    /** 
     * Iterates all resources of a (sub)manifest, calling 
     * {@link #extractMetadata(URI)} for each resource and its
     * <file>-elements.  Then calls
     * {@link MetadataHolder#insertMetadata(Element)} to insert the metadata.
     */
    protected void iterateResources(Element manifest)
    {
        // iterate resources
        Iterator resIter = new SubElementIterator(manifest, CP_NAMESPACES, "resources");
        while (resIter.hasNext())
        {
            Element resources = (Element) resIter.next();
            // iterate resource
            Iterator rIter = new SubElementIterator(resources, CP_NAMESPACES, "resource");
            while (rIter.hasNext())
            {
                Element resource = (Element) rIter.next();
                URI uri = getURI(resource);
                if (uri != null)
                {
                    log.info("Extracting keywords from resource with ID " + resource.getAttribute("identifier"));
                    MetadataHolder[] mdh = extractMetadata(uri);
                    if (mdh != null)
                        for (int i=0; i<mdh.length; i++)
                            mdh[i].insertMetadata(resource);
                    
                    // iterate the file elements
                    Iterator fIter = new SubElementIterator(resource, CP_NAMESPACES, "file");
                    while (fIter.hasNext())
                    {
                        Element file = (Element) fIter.next();
                        URI fileUri = getURI(file);
                        mdh = extractMetadata(fileUri);
                        if (mdh != null)
                            for (int i=0; i<mdh.length; i++)
                                mdh[i].insertMetadata(resource);
                    }
                }
                
            }
        }
    }

    /**
     * Gets the resolved URI for the element's href attribute.  If the element
     * has no such attribute (or it is empty), null is returned.
     */
    protected URI getURI(Element elem)
    {
        URI res = null;
        
        // first get the relative uri
        String href = null;
        if (elem.getNamespaceURI() != null)
            href = elem.getAttributeNS(elem.getNamespaceURI(), "href");
        if (href == null || href.length() < 1)
            href = elem.getAttribute("href"); // try without NS
        
        // fine, now do we have a href?
        if (href != null && href.length() > 0)
        {
            // yes, get it
            try {
                res = new URI(href.replaceAll(" ", "%20"));
            }
            catch (URISyntaxException e)
            {
                // cannot happen as long as spaces are the only "problems"
                throw new RuntimeException(e);
            }
            
            // resolve base directories
            Node parent = elem.getParentNode();
            while (parent != null)
            {
                if (parent instanceof Element)
                {
                    String base = ((Element)parent).getAttributeNS("http://www.w3.org/XML/1998/namespace", "base");
                    if (base != null && base.length() > 0) {
                        res = doResolve(base, res);
                    }
                }
                parent = parent.getParentNode();
            }
            
            // last step: resolve uri for this manifest
            if (baseURI != null) {
                res = doResolve(baseURI, res);
            }
            
            return res.normalize();
        }
        else
            return res != null ? res.normalize() : null;
    }

    /**
     * Performs the actual resolving using the base reference and the
     * specified URI.  If the URI is absolute, it is NOT resolved further.
     * This method catches any URISyntaxExceptions and re-throws them as
     * RuntimeExceptions (which cannot occur if the resource identifiers
     * are fine except for whitespaces).
     */
    private static URI doResolve(String baseRef, URI res)
    {
        String baseR = baseRef;
        if (baseR != null && !baseR.endsWith("/")) {
            baseR = baseR + "/"; // make a directory
        }
        URI base = null;
        if (res != null && ! res.isAbsolute() && baseR != null && baseR.length() > 0) {
            try {
                base = new URI(baseR.replaceAll(" ", "%20"));
            }
            catch (URISyntaxException e)
            {
                // cannot happen as long as spaces are the only "problems"
                throw new RuntimeException(e);
            }
            return base.resolve(res);
        } else
            return res;
    }
    
    /** 
     * Extracts the metadata from a file.<br>
     * <br>
     * The file can be in any location - the important thing is the URI, not
     * the element's <i>href</i> attribute. 
     */
    protected MetadataHolder[] extractMetadata(URI uri)
    {
        // and extract the metadata
        MetadataHolder[] mdh = null;
        if (uri != null)
        {
            ResourceDescriptor rd = new ResourceDescriptorImpl(uri.toString());
            MetadataFactory fact =
                MetadataFactory.getInstance();
            
            // do not extract data from nonExisting files
            InputStream in = null;
            try {
                in = uri.toURL().openStream();
            } catch (MalformedURLException e) {
                log.warn(uri.toString() + ": " + e);
            } catch (IOException e) {
                log.warn( uri.toString() + ": " + e);
            }
            if (in != null) {
                mdh = fact.extractMetadata(rd);
            }
        }
        return mdh;
    }

    /** 
     * Main function, expects 3 parameters: the input-manifest, the output
     * manifest and the baseURI to use.<br>
     * Usage:<br>
     * <i>java at.jku.fim.MetadataExtraction.MetadataAdder <input-manifest> <output-manifest> <base-URI></i>
     */
    public static void main(String[] args)
        throws Exception
    {
        System.out.println(
            "Metadata Adder 1.0 (c) 2004 by Jane Example for Example Institute.\n");
        
        // set threshold to INFO
        Logger myLog = ((Log4JLogger) LogFactory.getLog(MetadataAdder.class)).getLogger();
        myLog.getLoggerRepository().setThreshold(Level.INFO);

        if (args.length != 3)
        {
            System.out.println("Usage: java at.jku.fim.MetadataExtraction.MetadataAdder <input-manifest> \n       <output-manifest> <base-URI>\n");
            System.out.println("  <input-manifest>: The source manifest for which metadata should be extracted");
            System.out.println(" <output-manifest>: The result manifest with the added metadata (can be the\n                    same as the input manifest)");
            System.out.println("        <base-URI>: The base URI for resolving links to the actual content in\n                    the manifest");
            System.out.println();
            System.exit(1);
        }
        MetadataAdder adder = new MetadataAdder(args[2]);
        adder.loadManifest(new FileInputStream(args[0]));
        adder.scanForAndAddMetadata();
        adder.storeManifest(new FileOutputStream(args[1]));
    }
}
