/*
 * Reads the summary property set of an OLE2 compound document with Apache POI and turns its
 * keywords and title into a MetadataHolderBase. extractMetadata registers an EventReader for the
 * summary stream, and POIFSReader calls it while reading the resource's stream. The listener
 * writes straight into the holder that extractMetadata returns. Read errors are logged, and the
 * holder comes back with whatever was filled in before the error.
 */
package at.jku.fim.MetadataExtraction.impl;

import at.jku.fim.MetadataExtraction.MetadataExtractor;
import at.jku.fim.MetadataExtraction.MetadataHolder;
import at.jku.fim.MetadataExtraction.ResourceDescriptor;
import at.jku.fim.MetadataExtraction.ResourceDescriptorImpl;
import at.jku.fim.ims.cps2.LangString;
import at.jku.fim.ims.util.LanguageCode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.logging.LogFactory;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.eventfilesystem.POIFSReader;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderEvent;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderListener;

public class MSKeywordExtractor implements MetadataExtractor {

	/**
	 * Scores by suffix, ignoring case: 100 for doc, xls and ppt, 50 for mdb, and 0 otherwise,
	 * including names with no dot or a trailing one.
	 */
	public int getMatch(ResourceDescriptor r) {
		int pos = r.getFilename().lastIndexOf(".");
		if(pos < 0 || pos == r.getFilename().length()-1)
			return 0;
		String suffix = r.getFilename().toLowerCase().substring(pos+1);
		if(suffix.equals("doc") || suffix.equals("xls") || suffix.equals("ppt"))
			return 100;
		if(suffix.equals("mdb"))
			return 50;
		return 0;
	}

	public MetadataHolder extractMetadata(ResourceDescriptor r) {
		MetadataHolderBase mdh = new MetadataHolderBase();

		POIFSReader reader = new POIFSReader();
		EventReader ev = new EventReader(mdh);
		// The listener fires only for the stream with this exact name.
		reader.registerListener(ev, SummaryInformation.DEFAULT_STREAM_NAME);
		InputStream content = null;
		try {
			content = r.getStreamContent();
			// The listener is called from inside read, and an IOException here ends reading and is
			// only logged.
			reader.read(content);
		} catch (IOException e) {
			LogFactory.getLog(this.getClass()).warn(
					"Problem extracting keywords for " + r.getFilename() + ": " + e
			);
		} finally {
			if (content != null)
				try {
					content.close();
				} catch (IOException e) {
				}
		}
		
		return mdh;
	}
	
	private class EventReader implements POIFSReaderListener {
		private MetadataHolderBase mdh;
		
		public EventReader(MetadataHolderBase mdh) {
			this.mdh = mdh;
		}
		
		public void processPOIFSReaderEvent(POIFSReaderEvent event)
		{
			SummaryInformation si = null;
			try
			{
				// Any failure, including a failed cast when the stream is not summary information,
				// is logged and leaves si null, so nothing is added.
				si = (SummaryInformation)PropertySetFactory.create(event.getStream());
			}
			catch (Exception ex)
			{
				LogFactory.getLog(this.getClass()).warn(
						"Property set stream \"" + event.getPath() + event.getName() + "\": " + ex
				);
			}

			// The holder is new from extractMetadata and this class adds no language to it, so
			// keywords and title get x/none unless the holder already has a language.
			LanguageCode langCode = new LanguageCode("x","none");
			if(mdh.languages().hasNext())
				langCode = (LanguageCode)mdh.languages().next();

			if(si != null)
			{
				String keywords = si.getKeywords();
				if(keywords != null) {
					// String.split keeps empty fields between commas but drops trailing ones, so
					// "a, b,,c," gives a, b, an empty keyword and c.
					String[] kws = keywords.split(",");
					for(int i = 0; i < kws.length; i++) {
						mdh.addKeyword(new LangString(kws[i].trim(),langCode));
						if(LogFactory.getLog(this.getClass()).isDebugEnabled())
							LogFactory.getLog(this.getClass()).debug("Adding keyword " + kws[i]);
					}
				}
				
				String title = si.getTitle();
				// Only a non-empty title is added, trimmed, with the same language as the
				// keywords.
				if(title != null && title.length() > 0) {
					mdh.addTitle(new LangString(title.trim(),langCode));
					if(LogFactory.getLog(this.getClass()).isDebugEnabled())
						LogFactory.getLog(this.getClass()).debug("Adding title '" + title + "'");
				}
			}
		}
	}
	
	/**
	 * Runs the extractor on four test files from the classpath, one each of doc, ppt, xls and mdb,
	 * and prints their keywords.
	 */
	public static void main(String[] args) throws Exception {
		MSKeywordExtractor ms = new MSKeywordExtractor();
		ResourceDescriptorImpl rd = new ResourceDescriptorImpl(ms.getClass().getClassLoader().getResource("etc/test/Metadata.doc").toString());
		
		MetadataHolder mdh = ms.extractMetadata(rd);		
		Iterator iter = mdh.keywords();
		while(iter.hasNext())
			System.out.println("Keyword in Metadata.doc: " + iter.next());
	
		rd = new ResourceDescriptorImpl(ms.getClass().getClassLoader().getResource("etc/test/Metadata.ppt").toString());
			
		mdh = ms.extractMetadata(rd);		
		iter = mdh.keywords();
		while(iter.hasNext())
			System.out.println("Keyword in Metadata.ppt: " + iter.next());
		
		rd = new ResourceDescriptorImpl(ms.getClass().getClassLoader().getResource("etc/test/Metadata.xls").toString());
			
		mdh = ms.extractMetadata(rd);		
		iter = mdh.keywords();
		while(iter.hasNext())
			System.out.println("Keyword in Metadata.xls: " + iter.next());
			
		rd = new ResourceDescriptorImpl(ms.getClass().getClassLoader().getResource("etc/test/Metadata.mdb").toString());
			
		mdh = ms.extractMetadata(rd);
		iter = mdh.keywords();
		while(iter.hasNext())
			System.out.println("Keyword in Metadata.mdb: " + iter.next());
	}
}
