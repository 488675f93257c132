package at.jku.fim.MetadataExtraction.impl;

import at.jku.fim.MetadataExtraction.MetadataExtractor;
import at.jku.fim.MetadataExtraction.MetadataHolder;
import at.jku.fim.MetadataExtraction.ResourceDescriptor;
import at.jku.fim.MetadataExtraction.ResourceDescriptorImpl;
import at.jku.fim.ims.util.LanguageCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * Guesses a document's language as the configured language whose stopwords occur most often in the
 * text.
 */
public class LanguageExtractor implements MetadataExtractor {

	// String is the ISO Language Code
	private static Hashtable stopwords = null;
	// new stopwords lists must be added here
	private static final String[][] LANGUAGE_CONFIG = {
		{ "DE", "/etc/Stopwords_German.txt" },
		{ "EN", "/etc/Stopwords_English.txt" }
	};

	public LanguageExtractor() {
		loadStopwords();
	}

	/**
	 * Loads the lists once per JVM. Synchronized so that concurrent constructors do not build the
	 * table twice. extractMetadata depends on a constructor having run first.
	 */
	private static synchronized void loadStopwords() {
		if(stopwords == null) {
			stopwords = new Hashtable();
			for(int i = 0; i < LANGUAGE_CONFIG.length; i++) {
				stopwords.put(LANGUAGE_CONFIG[i][0],
						getStopwords(LANGUAGE_CONFIG[i][1]));
			}
		}
	}

	public int getMatch(ResourceDescriptor rd) {
		return 1;	// somehow implementable (so low value returned)
	}

	public MetadataHolder extractMetadata(ResourceDescriptor r) {
		MetadataHolderBase mdh = new MetadataHolderBase();

		// for every defined language:
		// regardless if in text no occurs (=0), also include language:
		// a later evaluation will be able to weight results in different languages
		Hashtable count = new Hashtable();
		// The descriptor must hand out a new reader on every getReaderContent call, because the
		// text is read once per language.
		Enumeration en = stopwords.keys();
		
		// count each stop word
		while(en.hasMoreElements()) {
			String key = (String)en.nextElement();
			Analyzer anal = new StopwordAnalyzer((Hashtable)stopwords.get(key));
			Hashtable table = new Hashtable();
			count.put(key, table);
			BufferedReader reader = new BufferedReader(r.getReaderContent());
			// the field name is not used by the analyzer
			TokenStream ts = anal.tokenStream(null,reader);
			Token token;
			int totalSum = 0;
			try {
				for(token = ts.next(); token != null; token = ts.next()) {
					// ignore anything that is a number
					try {
						// Tokens that parse as numbers are not counted.
						Double.parseDouble(token.termText());
						// it is a number - continue
					} catch(NumberFormatException e) {
						Integer cur = (Integer)table.get(token.termText());
						if(cur == null)
							cur = new Integer(1);
						else
							cur = new Integer(cur.intValue()+1);
						table.put(token.termText(),cur);
						totalSum++;
					}
				}
			} catch (IOException e) {
				LogFactory.getLog(this.getClass()).warn(
						"Problem extracting keywords for " + r.getFilename() + ": " + e
				);
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			// The total is stored in the same table as the word counts, under a reserved key.
			table.put("__TOTAL_STOPWORD_SUM__", new Integer(totalSum));
		}
		
		// find out which language has been counted the most stop words
		en = stopwords.keys();
		int max = -1;
		String resultKey = null;
		while(en.hasMoreElements()) {
			String key = (String)en.nextElement();
			int cur = ((Integer)((Hashtable)count.get(key)).get("__TOTAL_STOPWORD_SUM__")).intValue();
			// Strict > means that on a tie the first key enumerated wins. Hashtable enumeration
			// order is not specified.
			if(cur > max) {
				max = cur;
				resultKey = key;
			}
		}

		// The maximum must be above a certain threshold.
		// Otherwise the language cannot be recognized because the text contains to few stopwords.
		if(max < 5) {
			LogFactory.getLog(this.getClass()).debug(
					"Maximum stopword count below 5 (is " + max + "): Using no language code."
			);
			resultKey = null;
		} else {
			// resultKey contains the ISO Language Code
			LanguageCode lc = new LanguageCode(resultKey);
			mdh.addLanguage(lc);
			LogFactory.getLog(this.getClass()).debug(
					"Determined resource " + r.getFilename() + " to be of language " + lc
			);
		}

		return mdh;
	}
	
	public static void main(String[] args) throws Exception {
		LanguageExtractor txt = new LanguageExtractor();
		
		txt.extractMetadata(new ResourceDescriptorImpl("C:\\java\\Emerald\\Test\\MetadataExtraction\\Metadata_de.txt"));
		txt.extractMetadata(new ResourceDescriptorImpl("C:\\java\\Emerald\\Test\\MetadataExtraction\\Metadata_en.txt"));
	}

	/**
	 * Reads one word per line, trimmed, skipping blank lines and lines starting with "#". On
	 * IOException it logs a warning and returns the words read so far.
	 */
	private static Hashtable getStopwords(String resource) {
		Hashtable res = new Hashtable();
		BufferedReader reader = null;
			
		try {
			URL urlSW = LanguageExtractor.class.getResource(resource);
			reader = new BufferedReader(
					new InputStreamReader(urlSW.openStream())
			);
			String word = reader.readLine();
			while(word != null) {
				word = word.trim();
				// ignore comment lines
				if(!word.startsWith("#") && word.length() > 0)
					res.put(word,word);
				word = reader.readLine();
			}
		} catch(IOException e) {
			LogFactory.getLog(TextKeywordExtractor.class).warn(
					"Problem loading stopword list " + resource + ": " + e
			);
		} finally {
			if(reader != null)
				try {
					reader.close();
				} catch(IOException e) {
				}
		}
		return res;
	}

	// TokenStream that keeps only stopwords.
	private static class StopwordAnalyzer extends Analyzer {
		private Hashtable stopTable;
		public StopwordAnalyzer(Hashtable stopwords) {
			stopTable = stopwords;
		}
		
	    public TokenStream tokenStream(String fieldName, Reader reader) {
	    	TokenStream result = new StandardTokenizer(reader);
	    	result = new StandardFilter(result);
	    	result = new LowerCaseFilter(result);
	    	result = new AntiStopFilter(result,stopTable);
	    	return result;
	    }
	}

	// Filter anything that is no STOPWORD.
	// That means: Let only stopwords pass.
	private static class AntiStopFilter extends TokenFilter {
		private Hashtable table;
		
		public AntiStopFilter(TokenStream in, Hashtable stopTable) {
			super(in);
			table = stopTable;
		}
		
		public final Token next() throws IOException
		{
			// Skips tokens that are not in the table. Returns null at the end of input.
			for (Token token = input.next();token != null;token = input.next()) {
				if (table.get(token.termText()) != null) 
					return token;
			}
		  
			return null;
		}
	}
}
