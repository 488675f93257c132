package at.jku.fim.MetadataExtraction.impl;

import at.jku.fim.MetadataExtraction.MetadataExtractor;
import at.jku.fim.MetadataExtraction.MetadataHolder;
import at.jku.fim.MetadataExtraction.ResourceDescriptor;
import at.jku.fim.MetadataExtraction.ResourceDescriptorImpl;
import at.jku.fim.MetadataExtraction.impl.stemmers.WordStemmer;
import at.jku.fim.MetadataExtraction.util.CanonicalHTMLFilterReader;
import at.jku.fim.MetadataExtraction.util.ConvertHTMLCharFilterReader;
import at.jku.fim.MetadataExtraction.util.StripTagFilterReader;
import at.jku.fim.ims.cps2.LangString;
import at.jku.fim.ims.util.LanguageCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * This implementation extracts keywords by calculating a word frequency for
 * the resource and choosing those keywords which have a frequency higher than
 * a certain value.
 */
public class TextKeywordExtractor implements MetadataExtractor {
	/** The stopword hashsets for the different languages */
	private static Hashtable /* String, Set */ stopwords = null;
	
	/** The stemmer instances for all the supported languages */
	private static Hashtable /* String, WordStemmer */ stemmers = null;
	
	/** The minimum frequency for a word to be considered a keyword */
	private static final int MIN_FREQUENCY = 4;
	
	/** The percentile at which we start taking keywords, before we take from the whole list */
	private static final int KEYWORD_PERCENTILE_START = 80;
	
	/** The percentile at which we stop taking keywords, before we continue to the whole list */
	private static final int KEYWORD_PERCENTILE_END = 95;

	
	/** 
	 * Defines the configuration of languages. Format: [Major language code, 
	 * filename of stopword list, classname of word stemmer]. If the word stemmer 
	 * is given as <code>null</code>, no word stemmer is used.
	 */
	private static final String[][] LANGUAGE_CONFIG = new String[][] {
	   { "DE", "/etc/Stopwords_German.txt", "at.jku.fim.MetadataExtraction.impl.stemmers.StemmerDE" },
	   { "EN", "/etc/Stopwords_English.txt", "at.jku.fim.MetadataExtraction.impl.stemmers.StemmerEN" }
	};
	
	/**
	 * Constructor 
	 */
	public TextKeywordExtractor() {
		// Loading is shared by all instances and happens only for the first one constructed.
		loadStopwordsAndStemmers();
	}
	
	/** Loads the stopword sets and instantiates the word stemmers */
	private static synchronized void loadStopwordsAndStemmers() {
		// Runs once per class loader. The null check plus the synchronized method keep both tables
		// from being built twice, and stemmers is filled in the same block as stopwords.
		if (stopwords == null) {
			stopwords = new Hashtable();
			stemmers = new Hashtable();
			
			for (int i = 0; i < LANGUAGE_CONFIG.length; i++) {
				stopwords.put(LANGUAGE_CONFIG[i][0], getStopwords(LANGUAGE_CONFIG[i][1]));
				
				// Instantiate WordStemmers
				if (LANGUAGE_CONFIG[i][2] != null && LANGUAGE_CONFIG[i][1].length() > 0){
					try {
						// The stemmer is loaded by name, so a missing class is only logged and
						// that language runs without stemming.
						Class stemmer = Class.forName(LANGUAGE_CONFIG[i][2]);
						// Only classes implementing WordStemmer are registered; others are
						// silently ignored.
						if (WordStemmer.class.isAssignableFrom(stemmer)) {
							WordStemmer wordStemmer = (WordStemmer) stemmer.newInstance();
							// Stemmers are keyed by the language each stemmer reports, not by the
							// code in LANGUAGE_CONFIG. The lookup in addKeyword must therefore
							// match that string.
							stemmers.put(wordStemmer.getLanguage().toString(), wordStemmer);
						}
					} catch (ClassNotFoundException e) {
						LogFactory.getLog(TextKeywordExtractor.class).error(
								"Could not load word stemmer class " + LANGUAGE_CONFIG[i][2]);
					} catch (InstantiationException e) {
						LogFactory.getLog(TextKeywordExtractor.class).error(
								"Could not create object of word stemmer class " + LANGUAGE_CONFIG[i][2]);
					} catch (IllegalAccessException e) {
						LogFactory.getLog(TextKeywordExtractor.class).error(
								"Could not access word stemmer class " + LANGUAGE_CONFIG[i][2]);
					}
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see at.jku.fim.MetadataExtraction.MetadataExtractor#getMatch(at.jku.fim.MetadataExtraction.ResourceDescriptor)
	 */
	public int getMatch(ResourceDescriptor rd) {
		// This method always matches, since it is able to extract metadata from any kind of resource
		return 1;
	}
	
	/* (non-Javadoc)
	 * @see at.jku.fim.MetadataExtraction.MetadataExtractor#extractMetadata(at.jku.fim.MetadataExtraction.ResourceDescriptor)
	 */
	public MetadataHolder extractMetadata(ResourceDescriptor descriptor) {
		MetadataHolderBase mdh = new MetadataHolderBase();
		Hashtable /* String, Integer */ count = new Hashtable();
		
		// Check for language
		LanguageExtractor langExt = new LanguageExtractor();
		MetadataHolderBase langHolder = (MetadataHolderBase) langExt.extractMetadata(descriptor);
		// Only the first detected language is used. Without one, a placeholder code is used for
		// stopword lookup and for tagging keywords.
		LanguageCode language = (langHolder.languages().hasNext() ? (LanguageCode) langHolder.languages().next() : null);
		if (language == null)
			language = new LanguageCode("x", "none");
		
		// Get stopword list and build an analyzer
		Set stops = (Set) stopwords.get(language.toString());
		if (stops == null)
			stops = (Set) stopwords.get(language.getMajor());
		if (stops == null)
			// use first defined language as fallback
			stops = (Set) stopwords.get(LANGUAGE_CONFIG[0][0]);
		Analyzer sa = new KeywordAnalyzer(stops);
		
		// Strip HTML tags if content is HTML
		Reader reader = null;
		// Extension matching ignores case. Readers are wrapped innermost first, so the text is
		// canonicalised, then entities are converted, then tags are stripped.
		if (descriptor.getFilename().toLowerCase().endsWith(".htm") || 
				descriptor.getFilename().toLowerCase().endsWith(".html")
				|| descriptor.getFilename().toLowerCase().endsWith(".xml"))
			reader = new BufferedReader(new StripTagFilterReader(
					new ConvertHTMLCharFilterReader(
					new CanonicalHTMLFilterReader(
					new BufferedReader(descriptor.getReaderContent())))));
		else
			// no html content, just use directly
			reader = new BufferedReader(descriptor.getReaderContent());
		
		// loop over all tokens, calculating the number of occurrences for each keyword
		TokenStream ts = sa.tokenStream(null, reader);
		try {
			for (Token token = ts.next(); token != null; token = ts.next()) {
				// skip numbers
				try {
					// Tokens that parse as a double, such as "2004" or "3.5", are not counted.
					Double.parseDouble(token.termText());
					continue;
				} catch (NumberFormatException e) { 
					// not a number, count it
				}
				
				// Counts are keyed by the lowercased token text.
				Integer cur = (Integer) count.get(token.termText());
				if (cur == null) {
					cur = new Integer(1);
				} else {
					cur = new Integer(cur.intValue() + 1);
				}
				count.put(token.termText(), cur);
			}
		} catch (IOException e) {
			// A read failure stops counting, but the counts gathered so far are still used.
			LogFactory.getLog(getClass()).warn("Problem extracting keywords for " +
					descriptor.getFilename() + ": " + e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
		
		if (LogFactory.getLog(getClass()).isDebugEnabled())
			LogFactory.getLog(getClass()).debug("Total wordcount: " + count.size());
		
		// Narrow down to a percentile range if there are more than 5 distinct words,
		// widening the range until some words fall into it
		if (count.size() > 5) {
			int low = KEYWORD_PERCENTILE_START;
			Hashtable tmp = getPercentile(count, low, KEYWORD_PERCENTILE_END);
			// Widens the lower bound by 10 at a time (80, 70, ... 0, -10) until some word falls in
			// range. A negative bound admits every count up to the upper bound. If the upper bound
			// rounds below every count (e.g. all counts 1 gives 95/100 = 0), nothing ever matches.
			while (tmp.size() == 0 && low >= 0)
				tmp = getPercentile(count, (low -= 10), KEYWORD_PERCENTILE_END);
				
			// When no range yields words, the unfiltered counts are kept.
			if (tmp.size() > 0)
				count = tmp;
		}
		
		if (LogFactory.getLog(getClass()).isDebugEnabled())
			LogFactory.getLog(getClass()).debug("Filtered wordcount: " + count.size());
		
		// now loop over the words and add those occurring often enough to the metadata holder 
		for (Enumeration en = count.keys(); en.hasMoreElements(); ) {
			String key = (String) en.nextElement();
			int freq = ((Integer) count.get(key)).intValue();
			// The frequency floor is applied after the percentile filter, so a word must pass
			// both.
			if (freq >= MIN_FREQUENCY) {
				addKeyword(mdh, new LangString(key, language));
				if (LogFactory.getLog(getClass()).isDebugEnabled())
					LogFactory.getLog(getClass()).debug(
							"Frequency: (" + key + ": " + count.get(key) + ")");
			}
		}
		
		// If we have no title yet, we take the first line of the document as title
		if (!mdh.titles().hasNext()) {
			try {
				// Opens the content a second time, so the descriptor must supply a fresh reader on
				// each call.
				BufferedReader firstLineReader = new BufferedReader(descriptor.getReaderContent());
				String firstLine;
				try {
					firstLine = firstLineReader.readLine();
				} finally {
					firstLineReader.close();
				}
				if (firstLine != null) {
					firstLine = firstLine.trim();
					// if we have a period in it, put the title before it
					if (firstLine.indexOf(".") >= 0) {
						// Everything from the first period on is dropped. A line starting with a
						// period yields an empty title.
						firstLine = firstLine.substring(0, firstLine.indexOf("."));
					}
					mdh.addTitle(new LangString(firstLine, language));
					if (LogFactory.getLog(getClass()).isDebugEnabled())
						LogFactory.getLog(getClass()).debug(
								"Adding title '" + firstLine + "'");
				}
			} catch (IOException e) {
				LogFactory.getLog(getClass()).warn(
						"Could not read first line for extracting title: " + e);
			}
		}
		
		return mdh;
	}
	
	/**
	 * Gets the specified percentile of keywords
	 * @param input The input
	 * @param startPercentile The start
	 * @param endPercentile The end
	 * @return A new hashtable containing only keywords in that percentile range
	 */
	protected Hashtable /* String, Integer */ getPercentile(Hashtable input, int startPercentile, int endPercentile) {
		Hashtable /* String, Integer */ res = new Hashtable();
		
		// get highest occurrence
		Iterator it = input.values().iterator();
		// With empty input max stays 0, both thresholds are 0, and the result is empty.
		int max = 0;
		while (it.hasNext()) {
			int cur = ((Integer) it.next()).intValue();
			if (cur > max)
				max = cur;
		}
		
		// Thresholds are percentages of the highest count, and both bounds are inclusive. The long
		// cast keeps max * percentile from overflowing int. Example: max 40 gives 40*80/100 = 32
		// and 40*95/100 = 38, so only words counted 32 to 38 times are kept, and the top word (40)
		// is dropped.
		int thresholdLow = (int) (max * (long) startPercentile / 100L);
		int thresholdHigh = (int) (max * (long) endPercentile / 100L);
		
		for (Enumeration en = input.keys(); en.hasMoreElements(); ) {
			String key = (String) en.nextElement();
			int occ = ((Integer) input.get(key)).intValue();
			if (occ >= thresholdLow && occ <= thresholdHigh)
				res.put(key, new Integer(occ));
		}
		
		return res;
	}
	
	/**
	 * adds a new keyword to the metadata holder, taking care of word stemming
	 * @param mdh The metadata holder to add the new word to
	 * @param keyword The new keyword to add
	 */
	protected void addKeyword(MetadataHolderBase mdh, LangString keyword) {
		String kw = keyword.getString();
		
		WordStemmer stemmer = null;
		if (keyword.getLanguage() != null) {
			// Try get stemmer first for full language code and then for major language
			stemmer = (WordStemmer) stemmers.get(keyword.getLanguage().toString());
			if (stemmer == null)
				stemmer = (WordStemmer) stemmers.get(keyword.getLanguage().getMajor());
		}
		
		// Stem the word if we have a stemmer for this word
		if (stemmer != null)
			kw = stemmer.stemWord(kw);
		
		// Do not add keywords which are less than 4 characters long
		if (kw.length() >= 4) {
			boolean contained = false;
			// loop over all keywords and try to find equivalent
			Iterator iter = mdh.keywords();
			while (!contained && iter.hasNext()) {
				LangString ls = (LangString) iter.next();
				if (ls.getLanguage().languageMatches(keyword.getLanguage())) {
					// Stored keywords are unstemmed, so they are stemmed again here to compare
					// like with like. Only keywords whose language matches are compared.
					contained = (stemmer != null ? stemmer.stemWord(ls.getString()) : ls.getString()).equals(kw);
					// When an equivalent keyword exists, the shorter surface form replaces the
					// longer one.
					if (contained && keyword.getString().length() < ls.getString().length()) {
						// remove old keyword which is longer than this one and add the new one there,
						// to make sure longer keywords (plural) do not take precedence of the 
						// shorter (singular) ones
						mdh.removeKeyword(ls);
						mdh.addKeyword(keyword);
					}
				}
			}
			
			if (!contained)
				mdh.addKeyword(keyword);
		}
	}

	/**
	 * Expects the etc/test resources on the classpath; a missing one fails on the null URL.
	 */
	public static void main(String[] args) throws Exception {
		TextKeywordExtractor txt = new TextKeywordExtractor();

		// Metadata_de.txt
		MetadataHolder mdh = txt.extractMetadata(new ResourceDescriptorImpl(
			txt.getClass().getClassLoader().getResource("etc/test/Metadata_de.txt").toString()));
		for (Iterator iter = mdh.keywords(); iter.hasNext(); ) {
			System.out.println("Keyword in Metadata_de.txt: " + iter.next());
		}
		
		// Metadata_en.txt
		mdh = txt.extractMetadata(new ResourceDescriptorImpl(
			txt.getClass().getClassLoader().getResource("etc/test/Metadata_en.txt").toString()));
		for (Iterator iter = mdh.keywords(); iter.hasNext(); ) {
			System.out.println("Keyword in Metadata_en.txt: " + iter.next());
		}

		// Metadata_de_EN.txt
		mdh = txt.extractMetadata(new ResourceDescriptorImpl(
			txt.getClass().getClassLoader().getResource("etc/test/Metadata_de_EN.txt").toString()));
		for (Iterator iter = mdh.keywords(); iter.hasNext(); ) {
			System.out.println("Keyword in Metadata_de_EN.txt: " + iter.next());
		}
	}
	
	/**
	 * Returns the stopwords as a set from the specified resource
	 * @param resource The resource to read stopwords from
	 * @return The stopword list
	 */
	private static Set getStopwords(String resource) {
		Set res = new HashSet();
		BufferedReader reader = null;
		
		try {
			URL urlSW = TextKeywordExtractor.class.getResource(resource);
			reader = new BufferedReader(new InputStreamReader(urlSW.openStream()));
			// Format is one stopword per line. Lines are trimmed, and blank lines and lines
			// starting with "#" are skipped.
			String word = reader.readLine();
			while (word != null) {
				word = word.trim();
				if (!word.startsWith("#") && word.length() > 0)
					res.add(word);
				word = reader.readLine();
			}
		} catch (IOException e) {
			// On a read error the words read so far are returned, possibly an empty set, which
			// disables stopword filtering.
			LogFactory.getLog(TextKeywordExtractor.class).warn("Problem loading stopword list " + resource + ": " + e);
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
				}
		}
		
		return res; 
	}
	
	/** Helper class to extract keywords */
	private static class KeywordAnalyzer extends Analyzer {
		/** Stopset to use */
		private Set stopSet;
		
		/** Constructor */
		public KeywordAnalyzer(Set stopwords) {
			this.stopSet = stopwords;
		}

		/**
		 * Constructs a token stream for the specified reader
		 * @param fieldName The fieldname
		 * @param reader The reader
		 * @return The new token stream
		 */
		public TokenStream tokenStream(String fieldName, Reader reader) {
			// The field name is ignored. A new filter chain is built for each reader.
			TokenStream result = new StandardTokenizer(reader);
			result = new StandardFilter(result);
			result = new LowerCaseFilter(result);
			// Lowercasing runs before the stop filter, so entries in the stopword files must be
			// lowercase to match.
			result = new StopFilter(result, stopSet);
			return result;
		}
	}

}
