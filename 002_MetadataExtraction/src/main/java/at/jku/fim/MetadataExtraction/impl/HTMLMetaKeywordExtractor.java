/*
 * Reads the head of an HTML resource and fills a MetadataHolderBase with languages, keywords and a
 * title taken from its META and TITLE tags. extractMetadata reads only up to the line holding
 * "<body", then scans the META tags twice, first for language declarations and then for keywords,
 * with getParameter pulling attribute values out of each tag's text. If no tag gives a language,
 * getLanguageFromText strips the markup and lets LanguageExtractor guess one from stopwords. The
 * first language the holder returns is the default for keywords and title, and an xml:lang
 * attribute replaces it for that tag and all later ones.
 */
package at.jku.fim.MetadataExtraction.impl;

import at.jku.fim.MetadataExtraction.MetadataExtractor;
import at.jku.fim.MetadataExtraction.MetadataHolder;
import at.jku.fim.MetadataExtraction.ResourceDescriptor;
import at.jku.fim.MetadataExtraction.ResourceDescriptorImpl;
import at.jku.fim.ims.cps2.LangString;
import at.jku.fim.ims.util.LanguageCode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.logging.LogFactory;

public class HTMLMetaKeywordExtractor implements MetadataExtractor {

	/**
	 * Scores by the suffix after the last dot, ignoring case: 100 for htm or html, and 0 for no
	 * dot, a trailing dot or any other suffix, so "Index.HTML" gives 100.
	 */
	public int getMatch(ResourceDescriptor r) {
		int pos = r.getFilename().lastIndexOf(".");
		if(pos < 0 || pos == r.getFilename().length()-1)
			return 0;
		String suffix = r.getFilename().toLowerCase().substring(pos+1);
		if(suffix.equals("htm") || suffix.equals("html"))
			return 100;
		return 0;
	}

	public MetadataHolder extractMetadata(ResourceDescriptor rd) {
		MetadataHolderBase mdh = new MetadataHolderBase();
		
		StringBuffer pageBuffer = new StringBuffer();
		BufferedReader in = null;
		try {
			// read from input stream; do not read entire stream if not necessary
			in = new BufferedReader(rd.getReaderContent());
			// Lines are joined with no separator between them, and reading stops after the first
			// line containing "<body" in any case, or at the end of the stream.
			String line = in.readLine();
			pageBuffer.append(line);
			while(line != null && line.toLowerCase().indexOf("<body") < 0) {
				line = in.readLine();
				pageBuffer.append(line);
			}
		} catch(IOException e) {
			LogFactory.getLog(this.getClass()).warn("Error reading from stream: " + e);
			// irrecoverable: return null
			return null;
		} finally {
			// The reader is closed in every case; an error while closing is ignored.
			if(in != null)
				try {
					in.close();
				} catch(IOException e) {
				}
		}
		String casePage = pageBuffer.toString();
		String lowerPage = casePage.toLowerCase();
		
		// for speed: cut off at <body> tag
		int pos, end;

		end = lowerPage.indexOf("<body");
		if(end >= 0)
			lowerPage = lowerPage.substring(0,end);
		
		// search for language meta
		pos = 0;
		// Each pass finds the next "<meta" in the lower-cased copy and cuts the tag text, without
		// the "<meta" prefix and the closing ">", from the original-case page at the same offsets,
		// so attribute values keep their case.
		while((pos = lowerPage.indexOf("<meta",pos+1)) >= 0) {
			end = lowerPage.indexOf(">",pos);
			String tag = casePage.substring(pos+5,end).trim();
			String name = getParameter(tag,"name");
			String equiv = getParameter(tag,"http-equiv");
			String content = getParameter(tag,"content");
			if((name != null || equiv != null) && content != null) {
				// NOTE: on invalid language code: just drop it and proceed
				if(((name != null) && name.trim().toLowerCase().startsWith("dc.language")) ||
					// <meta http-equiv="content-language" content="EN">
					((equiv != null) && equiv.trim().toLowerCase().startsWith("content-language"))) {

					// be careful with invalid (empty) language codes
					try {
						mdh.addLanguage(new LanguageCode(content.trim()));
					} catch(IllegalArgumentException e) {
						LogFactory.getLog(this.getClass()).warn("Illegal language code encountered: " + e.getMessage());
					}
				}
			}
		}
		// Text detection runs only when no META tag gave a valid language, because it reads and
		// parses the whole resource again.
		if(!mdh.languages().hasNext())
			// search for language in text node
			getLanguageFromText(mdh,rd);
		
		// default language
		LanguageCode curLang = new LanguageCode("x","none");
		
		// take first language
		if(mdh.languages().hasNext())
			curLang = (LanguageCode)mdh.languages().next();
		
		// search for keywords in META tags
		pos = 0;
		// curLang carries over between iterations, so an xml:lang value stays in force until a
		// later tag sets another valid one.
		while((pos = lowerPage.indexOf("<meta",pos+1)) >= 0) {
			end = lowerPage.indexOf(">",pos);
			String tag = casePage.substring(pos+5,end).trim();
			String name = getParameter(tag,"name");
			String langOverride;
			if((langOverride = getParameter(tag,"xml:lang")) != null) {
				// override curLang variable for this and all following tags
				langOverride = langOverride.substring(langOverride.indexOf("=")+1).trim();
				if(langOverride.startsWith("'") || langOverride.startsWith("\""))
					langOverride = langOverride.substring(1);
				if(langOverride.endsWith("'") || langOverride.endsWith("\""))
					langOverride = langOverride.substring(0,langOverride.length()-1);
				// invalid language code: drop it and use the language that has already been set
				try {
					curLang = new LanguageCode(langOverride);
				} catch(IllegalArgumentException e) {
					LogFactory.getLog(this.getClass()).warn("Illegal language code encountered: " + e.getMessage());
				}
			}
			
			// search for meta tag containing keywords
			String content = getParameter(tag,"content");
			// A name starting with dc.subject in any case, or equal to keywords, makes its content
			// a keyword list for addKeyword, tagged with the language in force for this tag.
			if(name != null && content != null) {
				if(name.toLowerCase().startsWith("dc.subject"))
					addKeyword(mdh,content.trim(),curLang);
				if(name.equalsIgnoreCase("keywords"))
					addKeyword(mdh,content.trim(),curLang);
			}
		}
		
		// The title is looked for only before "<body" and gets curLang, which is now the last
		// valid xml:lang, or else the first detected language, or else x/none.
		if((pos = lowerPage.indexOf("<title>")) >= 0) {
			end = lowerPage.indexOf("</title>",pos);
			String title = casePage.substring(pos+"<title>".length(),end);
			if(title != null && title.trim().length() > 0) {
				mdh.addTitle(new LangString(title.trim(),curLang));
				if(LogFactory.getLog(this.getClass()).isDebugEnabled())
					LogFactory.getLog(this.getClass()).debug("Adding title '" + title + "'");
			}
		}
		
		return mdh;
	}

	/**
	 * LinebreakTagFilter reads the resource again and returns its text without tags, and
	 * LanguageExtractor runs over those bytes. An IOException is only logged, and mdh then gets no
	 * language.
	 */
	protected void getLanguageFromText(MetadataHolderBase mdh, ResourceDescriptor r) {
		// strip tags so that language detector is not confused
		try {
			final byte[] source = LinebreakTagFilter.filterTags(r);
			
			// extract language from stripped content
			LanguageExtractor langExt = new LanguageExtractor();
			MetadataHolderBase langHolder = (MetadataHolderBase)langExt.extractMetadata(
				new ResourceDescriptorImpl(r.getFilename()) {
					private static final long serialVersionUID = 1L;

					// Each call returns a new stream over the same bytes, because
					// LanguageExtractor opens a fresh reader for every stopword language it
					// counts.
					public InputStream getStreamContent() {
						return new ByteArrayInputStream(source);
					}
					public Reader getReaderContent() {
						return new InputStreamReader(getStreamContent());
					}
				}
			);
			Iterator iter = langHolder.languages();
			while(iter.hasNext()) {
				LanguageCode lang = (LanguageCode)iter.next();
				mdh.addLanguage(lang);
			}
		} catch (IOException e) {
			LogFactory.getLog(this.getClass()).warn("Error determining language from tag-stripped text: " + e);
		}
	}

	/**
	 * Returns the value after the first place param occurs anywhere in the tag, matched ignoring
	 * case, or null. A quoted value ends at its closing quote; an unquoted one ends at the next
	 * space, so an unquoted value at the tag's end gives null. For content="a, b", the substring
	 * keeps both quotes, and the loops below strip them to a, b.
	 */
	protected String getParameter(String tag, String param) {
		String res = null;
		int start = tag.toLowerCase().indexOf(param);
		if(start < 0)
			return null;
		start = tag.indexOf("=",start);
		if(start < 0)
			return null;
		start++;
		int end = tag.length();
		if(tag.charAt(start) == '"' && tag.indexOf("\"",start+1) >= 0)
			end = tag.indexOf("\"",start+1);
		else
			end = tag.indexOf(" ",start+1);
		
		if(end < 0)
			return null;
		
		res = tag.substring(start,end+1).trim();
		
		while(res.startsWith("\"") && res.length() > 0)
			res = res.substring(1);
		while(res.endsWith("\"") && res.length() > 0)
			res = res.substring(0,res.length()-1);
		
		return res.trim();
	}
	
	/**
	 * StringTokenizer skips empty fields, so "java,,xml" gives two keywords, and "java, xml ,html"
	 * gives java, xml and html.
	 */
	protected void addKeyword(MetadataHolderBase mdh, String keyword, LanguageCode language) {
		StringTokenizer token = new StringTokenizer(keyword,",",false);
		while(token.hasMoreTokens()) {
			String kw = token.nextToken().trim();
			mdh.addKeyword(new LangString(kw,language));
			if(LogFactory.getLog(this.getClass()).isDebugEnabled())
				LogFactory.getLog(this.getClass()).debug("Adding keyword " + kw);
		}
	}

	/**
	 * Runs the extractor on two HTML test resources from the classpath and prints the keywords
	 * found in each.
	 */
	public static void main(String[] args) throws Exception {
		HTMLMetaKeywordExtractor ht = new HTMLMetaKeywordExtractor();

		MetadataHolder mdh = ht.extractMetadata(new ResourceDescriptorImpl(ht.getClass().getClassLoader().getResource("etc/test/Metadata.htm").toString()));
		Iterator iter = mdh.keywords();
		while(iter.hasNext())
			System.out.println("Keyword in Metadata.htm: " + iter.next());
		System.out.println();
		mdh = ht.extractMetadata(new ResourceDescriptorImpl(ht.getClass().getClassLoader().getResource("etc/test/Metadata_nolang.htm").toString()));
		iter = mdh.keywords();
		while(iter.hasNext())
			System.out.println("Keyword in Metadata_nolang.htm: " + iter.next());
	}
}
