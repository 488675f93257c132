/*
 * Parses a PDF resource with PDFBox and fills a MetadataHolderBase with languages, keywords and a
 * title. The stripped plain text goes to a LanguageExtractor through an in-memory descriptor, and
 * the languages it finds are copied over first. The first of those languages then tags the
 * comma-separated keywords and the title from the document information. A parse or read error is
 * logged and the holder is returned as far as it was filled.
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
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;

import org.apache.commons.logging.LogFactory;
import org.pdfbox.pdfparser.PDFParser;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDDocumentInformation;
import org.pdfbox.util.PDFTextStripper;

/**
 * A simple extractor using the standard PDFDocumentInformation. Only handles PDF files at the moment.
 */
public class PDFKeywordExtractor implements MetadataExtractor
{

	/* (non-Javadoc)
	 * @see at.jku.fim.MetadataExtraction.MetadataExtractor#getMatch(at.jku.fim.MetadataExtraction.ResourceDescriptor)
	 */
	public int getMatch(ResourceDescriptor r)
	{
		// A dot in the last position means there is no suffix. For "a.pdf", pos is 1 and the
		// suffix is "pdf"; the lowercasing makes "A.PDF" match too.
		int pos = r.getFilename().lastIndexOf(".");
		if (pos < 0 || pos == r.getFilename().length() - 1)
			return 0;
		String suffix = r.getFilename().toLowerCase().substring(pos + 1);
		if (suffix.equals("pdf"))
			return 100;
		else
			return 0;
	}

	/* (non-Javadoc)
	 * @see at.jku.fim.MetadataExtraction.MetadataExtractor#extractMetadata(at.jku.fim.MetadataExtraction.ResourceDescriptor)
	 */
	public MetadataHolder extractMetadata(ResourceDescriptor r)
	{
		// Created before the try so that the method returns a holder, possibly empty, instead of
		// null when parsing fails.
		MetadataHolderBase mdh = new MetadataHolderBase();
		PDDocument pdDoc = null;
		try
		{
			PDFParser parser = new PDFParser(r.getStreamContent());
			parser.parse();
			pdDoc = new PDDocument(parser.getDocument());
			PDFTextStripper stripper = new PDFTextStripper();
			String plain = null;
			try
			{
				// A text extraction failure is only logged, so plain stays null and language
				// detection is skipped while keywords and title are still read.
				plain = stripper.getText(pdDoc);
			} catch (IOException e)
			{
				LogFactory
					.getLog(getClass())
					.warn(
						"Could not extract plain text from PDF for "
							+ r.getFilename()
							+ ": "
							+ e);
			}
			MetadataHolderBase langHolder = null;
			if (plain != null)
			{
				// The final copy lets the anonymous class capture the text, which
				// LanguageExtractor reads through getReaderContent.
				final String plaintext = plain;
				LanguageExtractor langExt = new LanguageExtractor();
				langHolder =
					(MetadataHolderBase) langExt
						.extractMetadata(new ResourceDescriptorImpl(r.getFilename())
						{
							private static final long serialVersionUID =
						1L;
	
					public Reader getReaderContent()
					{
						return new StringReader(plaintext);
					}
				});
			}
			// Copying through addLanguage keeps the language list free of duplicates.
			if (langHolder != null && langHolder.languages().hasNext())
			{
				Iterator iter = langHolder.languages();
				while (iter.hasNext())
					mdh.addLanguage((LanguageCode) iter.next());
			}
			
			//set language code
			LanguageCode langCode = new LanguageCode("x", "none");
			if (mdh.languages().hasNext())
				langCode = (LanguageCode) mdh.languages().next();

			PDDocumentInformation docInfo = pdDoc.getDocumentInformation();
			
			//add keywords, if keywords are set
			String kw = docInfo.getKeywords();
			if (kw != null && kw.length() > 0)
			{
				// For "java, xml ,java" the split and trim give "java", "xml" and "java";
				// addKeyword capitalizes each, so the holder keeps "Java" and "Xml" once each.
				String[] kws = kw.split(",");
				for (int i = 0; i < kws.length; i++)
				{
					mdh.addKeyword(
						new LangString(kws[i].trim(), langCode)
					);
					if (LogFactory.getLog(getClass()).isDebugEnabled())
						LogFactory.getLog(getClass()).debug("Adding keyword " + kws[i]);
				}
			}
			
			//add title, if title is set
			String title = docInfo.getTitle();
			if (title != null && title.length() > 0)
			{
				// Only one title is read, trimmed, and tagged with the same language as the
				// keywords.
				mdh.addTitle(
					new LangString(title.trim(), langCode));
				if (LogFactory.getLog(getClass()).isDebugEnabled())
					LogFactory.getLog(getClass()).debug("Adding title \'" + title + "\'");
			}
		} catch (IOException e)
		{
			LogFactory.getLog(getClass()).warn(
				"Problem extracting metadata for "
					+ r.getFilename()
					+ ": "
					+ e);
		} finally
		{
			// pdDoc stays null if parsing failed before the document was built; a failure while
			// closing is ignored.
			if (pdDoc != null)
				try
				{
					pdDoc.close();
				} catch (IOException e)
				{
				}
		}
		return mdh;
	}

	/**
	 * Command line test. Extracts the keywords of the test resource etc/test/Metadata.pdf and prints them to stdout
	 * @param args command line args
	 * @throws Exception in case of unsupported encoding, document error, or the like
	 */
	public static void main(String[] args) throws Exception
	{
		PDFKeywordExtractor pdf = new PDFKeywordExtractor();
		// Needs etc/test/Metadata.pdf on the classpath; otherwise getResource returns null and the
		// call fails.
		MetadataHolder mdh = pdf.extractMetadata(new ResourceDescriptorImpl(pdf.getClass().getClassLoader().getResource("etc/test/Metadata.pdf").toString()));
		
		Iterator iter = mdh.keywords();
		while (iter.hasNext())
		{
			System.out.println("Keyword in Metadata.pdf: " + iter.next());
		}
	}
}
