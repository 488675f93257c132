package at.jku.fim.MetadataExtraction.impl.stemmers;

import at.jku.fim.ims.util.LanguageCode;

import org.apache.lucene.analysis.de.GermanStemmer;

public class StemmerDE extends GermanStemmer implements WordStemmer {

    /**
     * Returns a new LanguageCode on every call.
     */
    public LanguageCode getLanguage() {
        return new LanguageCode("de");
    }

    /**
     * A null word throws NullPointerException, and words of up to two characters come back
     * unchanged.
     */
    public String stemWord(String word) {

        /*
        Apply the stemmer only to words of length > 2.
        */
        if (word.length() <= 2) {
            return word;
        }

        String stemmed = super.stem(word);
        // previous starts as the input, so a word that is already stable needs only one stem call.
        String previous = word;

        // stem repeatedly until the result no longer changes
        while (!stemmed.equals(previous)) {
            previous = stemmed;
            stemmed = super.stem(stemmed);
        }

        return stemmed;
    }
}
