package at.jku.fim.MetadataExtraction.impl;

import at.jku.fim.MetadataExtraction.MetadataExtractor;
import at.jku.fim.MetadataExtraction.MetadataHolder;
import at.jku.fim.MetadataExtraction.ResourceDescriptor;
import at.jku.fim.MetadataExtraction.ResourceDescriptorImpl;
import at.jku.fim.ims.cps2.IMSCPRuleSetV1p0;
import at.jku.fim.ims.cps2.IMSCPRuleSetV1p1p3;
import at.jku.fim.ims.cps2.Item;
import at.jku.fim.ims.cps2.LangString;
import at.jku.fim.ims.cps2.Manifest;
import at.jku.fim.ims.cps2.Metadata;
import at.jku.fim.ims.cps2.metadata.MetadataAccessor;
import at.jku.fim.ims.cps2.metadata.MetadataAccessorFactory;
import at.jku.fim.ims.cps2.metadata.NamespaceBase;
import at.jku.fim.ims.util.Indentation;
import at.jku.fim.ims.util.LanguageCode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Simple Extractor for Metadata contained in imsmanifest.xml. For the moment it does
 * only extend the base metadata found in the manifest (cp, resources, etc. using the Metadata element)
 * and doesn't call any extractors for resources declared using files. 
 */
public class ManifestKeywordExtractor implements MetadataExtractor
{

	/**
	 * Convenience class that holds the manifest as the digester does not allow
	 * access directly but only through <code>push</code>
	 */
	public static class ManifestHolder
	{
		
		/**
		 * Set only through addManifest while the digester parses; it stays null if no rule hands
		 * over a manifest, and loadManifest then returns null.
		 */
		private Manifest manifest;
		
		/**
		 * Sets the held manifest; may only be called once
		 * @param man manifest to add
		 */
		public void addManifest(Manifest man)
		{
			// A null manifest or a second call throws instead of replacing the first, so one
			// holder carries at most one manifest.
			if (man == null)
				throw new IllegalArgumentException("Manifest must be provided!");
			if (manifest != null)
				throw new IllegalArgumentException("Manifest already set!");
			manifest = man;
		}
	}
	
	/* (non-Javadoc)
	 * @see at.jku.fim.MetadataExtraction.MetadataExtractor#getMatch(at.jku.fim.MetadataExtraction.ResourceDescriptor)
	 */
	public int getMatch(ResourceDescriptor r)
	{
		//only extend manifest
		if (r.getFilename().replace('\\','/').endsWith("/imsmanifest.xml"))
			return 100;
		else
			return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see at.jku.fim.MetadataExtraction.MetadataExtractor#extractMetadata(at.jku.fim.MetadataExtraction.ResourceDescriptor)
	 */
	public MetadataHolder extractMetadata(ResourceDescriptor r)
	{
		// Stays null and is returned as null when the manifest cannot be parsed, when the item ID
		// is not found, or when the chosen element has no metadata, so callers must check for
		// null.
		MetadataHolderBase mdh = null;
		
		InputStream content = r.getStreamContent();
		Manifest m;
		try
		{
			m = loadManifest(content);
		} finally
		{
			try
			{
				content.close();
			} catch (IOException e)
			{
			}
		}
		if (m != null)
		{
			Metadata meta = null;
			// An item descriptor takes the metadata of the item with that identifier; any other
			// descriptor takes the manifest-level metadata.
			if (r instanceof ManifestItemResourceDescriptor)
			{
				Item item = m.findItemWithIdentifier(((ManifestItemResourceDescriptor)r).getItemID());
				if (item != null)
					meta = item.getMetadata();
			}
			else {
				meta = m.getMetadata();
			}
			if (meta != null)
			{
				// The check avoids building the indented XML string when debug logging is off.
				if (LogFactory.getLog(getClass()).isDebugEnabled())
					LogFactory.getLog(getClass()).debug("Metadata:\n" + meta.toXmlString(new Indentation()));
				// The cast holds while extractKeywords returns a MetadataHolderBase; an override
				// returning another MetadataHolder type would fail here with a ClassCastException.
				mdh = (MetadataHolderBase)extractKeywords(meta);
			}
		}
		return mdh;
		
	}

	/**
	 * Extracts keywords from a manifest, package or item metadata element
	 * @param meta IMS Metadata
	 * @return MetadataHolder with keywords
	 */
	protected MetadataHolder extractKeywords(Metadata meta)
	{
		// Always returns a holder. It is empty when meta, its node or its namespace URI is
		// missing, or when no accessor exists for that namespace.
		MetadataHolderBase mdh = new MetadataHolderBase();
		if (meta != null && meta.getMetadataNode() != null && meta.getMetadataNamespaceURI() != null)
		{
			MetadataAccessor acc = MetadataAccessorFactory.getInstance()
			.getAccessor(NamespaceBase.findNamespace(meta.getMetadataNamespaceURI()));
			if (acc != null)
			{
				// Every LangString of every inner array is added; addKeyword drops duplicates.
				LangString[][] keywords = acc.getKeywords(meta.getMetadataNode());
				for (int i = 0; i < keywords.length; i++)
				{
					for (int j = 0; j < keywords[i].length; j++)
					{
						mdh.addKeyword(keywords[i][j]);
						if (LogFactory.getLog(getClass()).isDebugEnabled())
							LogFactory.getLog(getClass()).debug("Adding keyword " + keywords[i][j].getString());
					}
				}
				LanguageCode[] languages = acc.getLanguages(meta.getMetadataNode());
				for (int i = 0; i < languages.length; i++)
				{
					mdh.addLanguage(languages[i]);
					if (LogFactory.getLog(getClass()).isDebugEnabled())
						LogFactory.getLog(getClass()).debug("Adding language code " + languages[i].toString());
							
							
				}
				LangString[] titles = acc.getTitles(meta.getMetadataNode());
				for (int i = 0; i < titles.length; i++)
				{
					mdh.addTitle(titles[i]);
					if (LogFactory.getLog(getClass()).isDebugEnabled())
						LogFactory.getLog(getClass()).debug("Adding title \'" + titles[i] + "\'");
				}
			}
		}
		return mdh;
	}

	/**
	 * Load imsmanifest from a stream, parse and return it
	 * @param in stream containing the manifest
	 * @return the <code>Manifest</code> object implied by the file content or 
	 * null, if there was an error
	 */
	protected Manifest loadManifest(InputStream in)
	{
		// A new Digester and holder are made per call, so parses never share state.
		Digester digester = new Digester();
	    digester.setLogger(LogFactory.getLog(this.getClass()));
	
	    // The holder is the bottom of the digester stack, where the rules can reach it; its field
	    // is read once parsing is done.
	    ManifestHolder manHold = new ManifestHolder();
	    //stack of beans for parser
	    digester.push(manHold);
	
	    //don't validate
	    digester.setValidating(false);


	    //IMS CP uses namespaces
	    digester.setNamespaceAware(true);

	    //do not resolve external entities or DTDs
	    try
	    {
	        // These settings keep the parser from reading external entities or DTDs that the
	        // manifest references. If the parser rejects a feature, only a warning is logged and
	        // parsing goes on with the parser's defaults.
	        digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        digester.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    }
	    catch (Exception e)
	    {
	        LogFactory.getLog(this.getClass()).warn("Could not disable external entities: " + e.toString());
	    }
	    
	    // ************  Manifest tree
	    
	    digester.addRuleSet(new IMSCPRuleSetV1p1p3());
	
	    // Both rule sets are registered on one digester, so either manifest version can be parsed.
	    digester.addRuleSet(new IMSCPRuleSetV1p0());
			
	    // IO and SAX errors are logged and turned into a null result; other exceptions propagate.
	    try
		{
			digester.parse(in);
		}
		catch (IOException e)
		{
		    LogFactory.getLog(this.getClass()).error("Error loading manifest: " + e.toString());
			return null;
		}
		catch (SAXException e)
		{
		    LogFactory.getLog(this.getClass()).error("Error parsing manifest: " + e.toString());
		    return null;
		}
	    return manHold.manifest;
	}

	/**
	 * @param args command line args
	 * @throws Exception in case of unsupported encoding, document error, or the like
	 */
	public static void main(String[] args) throws Exception
	{
		ManifestKeywordExtractor man = new ManifestKeywordExtractor();
		MetadataHolder mdh = man.extractMetadata(new ResourceDescriptorImpl(man.getClass().getClassLoader().getResource("etc/test/imsmanifest.xml").toString()));
		
		Iterator iter = mdh.keywords();
		while (iter.hasNext())
		{
			System.out.println("Keyword in imsmanifest.xml: " + iter.next());
		}
	}
}
