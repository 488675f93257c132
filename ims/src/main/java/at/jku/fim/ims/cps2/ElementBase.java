package at.jku.fim.ims.cps2;

import java.util.ArrayList;
import java.util.List;

import at.jku.fim.ims.cps2.metadata.HasMetadata;
import at.jku.fim.ims.cps2.metadata.HasTitle;
import at.jku.fim.ims.cps2.metadata.MetadataAccessor;
import at.jku.fim.ims.cps2.metadata.MetadataAccessorFactory;
import at.jku.fim.ims.cps2.metadata.NamespaceBase;
import at.jku.fim.ims.util.LanguageCode;

/**
 * What manifests, organizations and items share: an identifier, a title, metadata and, except
 * for manifests, child items.
 */
abstract class ElementBase implements HasTitle, HasMetadata {

	String identifier;
	String title;
	Metadata metadata;
	final List items = new ArrayList();

	public String getIdentifier() {
		return identifier;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	/**
	 * The metadata title in the given language if there is one, else the title element's text,
	 * else the first metadata title, else null.
	 */
	public String getTitle(LanguageCode language) {
		LangString[] titles = new LangString[0];
		if (metadata != null && metadata.getMetadataNode() != null) {
			MetadataAccessor accessor = MetadataAccessorFactory.getInstance()
					.getAccessor(NamespaceBase.findNamespace(metadata.getMetadataNamespaceURI()));
			if (accessor != null)
				titles = accessor.getTitles(metadata.getMetadataNode());
		}
		for (int i = 0; i < titles.length; i++)
			if (titles[i].getLanguage().languageMatches(language))
				return titles[i].getString();
		if (title != null)
			return title;
		return titles.length > 0 ? titles[0].getString() : null;
	}
}
