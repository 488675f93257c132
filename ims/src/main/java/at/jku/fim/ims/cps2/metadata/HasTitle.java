package at.jku.fim.ims.cps2.metadata;

import at.jku.fim.ims.util.LanguageCode;

/** An element of a content package that has a title. */
public interface HasTitle {

	/**
	 * @param language the preferred language, may be null
	 * @return the title, preferably in that language; null if there is none
	 */
	String getTitle(LanguageCode language);
}
