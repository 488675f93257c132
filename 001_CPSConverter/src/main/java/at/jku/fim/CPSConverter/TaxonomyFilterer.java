package at.jku.fim.CPSConverter;

import java.util.Iterator;

import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import at.jku.fim.CPSConverter.configuration.FilteringData;
import at.jku.fim.CPSConverter.util.Resources;
import at.jku.fim.ims.cps2.Item;

/**
 * Decides by the taxonomy filter of the configuration which items are rendered: the filter's
 * XPath expression, with its prefixes bound to their namespaces, is evaluated against the item's
 * metadata record, and the item renders when it selects something.
 */
public class TaxonomyFilterer {

	private final FilteringData filteringData;
	private final Log log;
	/** Set once the expression failed: it is reported once and filters nothing. */
	private boolean invalidExpression = false;

	public TaxonomyFilterer(FilteringData filteringData, Log log) {
		this.filteringData = filteringData;
		this.log = log;
	}

	/**
	 * @return true when filtering is off, the expression is empty, the item has no metadata
	 *         record, or the expression selects something in it
	 */
	public boolean shouldRender(Item item) {
		if (invalidExpression || !filteringData.doFilter() || filteringData.getExpression().length() == 0
				|| item.getMetadata() == null || item.getMetadata().getMetadataNode() == null)
			return true;
		Node record = item.getMetadata().getMetadataNode();
		Element namespaces = record.getOwnerDocument().createElement("NamespaceHelper");
		for (Iterator i = filteringData.iteratePrefixes(); i.hasNext();) {
			String prefix = (String) i.next();
			namespaces.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix,
					filteringData.getNamespaceURI(prefix));
		}
		try {
			return XPathAPI.eval(record, filteringData.getExpression(), namespaces).bool();
		} catch (TransformerException e) {
			invalidExpression = true;
			log.error(Resources.getMessage("guiconvert.HTMLRenderer.xpathError", e.toString()));
			return true;
		}
	}
}
