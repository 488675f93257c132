package at.jku.fim.MetadataExtraction.impl.stemmers;

/**
 * The Lovins stemmer for English words, as Weka provides it: stem(String) lower-cases the word
 * and strips its ending.
 */
public class LovinsStemmer extends weka.core.stemmers.LovinsStemmer {

	private static final long serialVersionUID = 1L;
}
