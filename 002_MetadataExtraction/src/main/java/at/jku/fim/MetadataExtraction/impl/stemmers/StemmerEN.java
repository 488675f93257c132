package at.jku.fim.MetadataExtraction.impl.stemmers;

import at.jku.fim.ims.util.LanguageCode;

public class StemmerEN extends LovinsStemmer implements WordStemmer {

    public LanguageCode getLanguage() {
        return new LanguageCode("en");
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
        // previous starts as the input, so a stable word needs only one stem call.
        String previous = word;

        // stem repeatedly until the result no longer changes
        while (!stemmed.equals(previous)) {
            previous = stemmed;
            stemmed = super.stem(stemmed);
        }

        return stemmed;
    }
}
