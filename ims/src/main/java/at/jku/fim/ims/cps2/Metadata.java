package at.jku.fim.ims.cps2;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import at.jku.fim.ims.cps2.metadata.NamespaceBase;
import at.jku.fim.ims.util.Indentation;

/**
 * The metadata element of a manifest, organization, item, resource or file, kept as DOM.
 */
public class Metadata {

	private final Element element;

	/** @param element the content package's metadata element; it becomes its document's root */
	public Metadata(Element element) {
		this.element = element;
		if (element.getParentNode() == null && element.getOwnerDocument().getDocumentElement() == null)
			element.getOwnerDocument().appendChild(element);
	}

	/**
	 * @return the metadata record: the first child element in an IMS Metadata namespace (lom, or
	 *         record for IMS Metadata 1.1); null if there is none
	 */
	public Node getMetadataNode() {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && NamespaceBase.findNamespace(n.getNamespaceURI()) != null)
				return n;
		return null;
	}

	/** @return the namespace of the metadata record, null if there is no record */
	public String getMetadataNamespaceURI() {
		Node node = getMetadataNode();
		return node == null ? null : node.getNamespaceURI();
	}

	/** @return the metadata element as indented XML text */
	public String toXmlString(Indentation indentation) {
		StringBuffer sb = new StringBuffer();
		write(element, indentation, sb);
		return sb.toString();
	}

	private static void write(Node node, Indentation indentation, StringBuffer sb) {
		if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
			String text = node.getNodeValue().trim();
			if (text.length() > 0)
				sb.append(indentation).append(escape(text)).append('\n');
			return;
		}
		if (node.getNodeType() != Node.ELEMENT_NODE)
			return;
		sb.append(indentation).append('<').append(node.getNodeName());
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			sb.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
		}
		if (node.getFirstChild() == null) {
			sb.append("/>\n");
			return;
		}
		sb.append(">\n");
		indentation.increase();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
			write(n, indentation, sb);
		indentation.decrease();
		sb.append(indentation).append("</").append(node.getNodeName()).append(">\n");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
