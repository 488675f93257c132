/*
 * Declares a stemmer that reduces a word and names its language.
 */
package at.jku.fim.MetadataExtraction.impl.stemmers;

import at.jku.fim.ims.util.LanguageCode;

public interface WordStemmer {

    String stemWord(String word);

    LanguageCode getLanguage();
}
