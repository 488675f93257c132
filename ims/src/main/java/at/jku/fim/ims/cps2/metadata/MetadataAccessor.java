package at.jku.fim.ims.cps2.metadata;

import org.w3c.dom.Node;

import at.jku.fim.ims.cps2.LangString;
import at.jku.fim.ims.util.LanguageCode;

/**
 * Reads values out of a metadata record (e.g. an IMS MD lom element). No method returns null;
 * a null record gives empty results.
 */
public interface MetadataAccessor {

	/** @return one array of language strings per keyword */
	LangString[][] getKeywords(Node record);

	/** @return per keyword its text in the given language, else its first text; empty ones left out */
	String[] getKeywords(Node record, LanguageCode language);

	/** @return the languages of the resource; invalid codes are skipped */
	LanguageCode[] getLanguages(Node record);

	/** @return the title in each language given */
	LangString[] getTitles(Node record);

	/** @return the aggregation level, -1 when absent */
	int getAggregationLevel(Node record);
}
