/*
 * Registers digester rules, once per namespace given, that build the manifest object tree while
 * the XML is parsed. Most elements get an ElementRule: begin creates or fetches the element's
 * object from its attributes, links it to the object on top of the stack and pushes it, and end
 * pops it. title, resources and metadata push nothing of their own. Metadata elements are first
 * captured as DOM by a NodeCreateRule and then wrapped and attached to their owner.
 */
package at.jku.fim.ims.cps2;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.NodeCreateRule;
import org.apache.commons.digester.Rule;
import org.apache.commons.digester.RuleSetBase;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Digester rules that build the manifest tree for the content packaging namespaces given. The
 * root manifest is handed to the object below it on the stack by a call of its public
 * addManifest(Manifest); every metadata element is kept as DOM.
 */
abstract class IMSCPRuleSet extends RuleSetBase {

	/**
	 * The XML namespace, used to read xml:base by namespace.
	 */
	private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

	private final String[] namespaces;

	IMSCPRuleSet(String[] namespaces) {
		this.namespaces = namespaces;
	}

	public void addRuleInstances(Digester digester) {
		String[] patterns = { "manifest", "*/manifest", "*/organizations", "*/organization", "*/item",
				"*/title", "*/resources", "*/resource", "*/file", "*/dependency" };
		for (int n = 0; n < namespaces.length; n++) {
			for (int i = 0; i < patterns.length; i++)
				add(digester, patterns[i], new ElementRule(patterns[i].substring(patterns[i].indexOf('/') + 1)), n);
			try {
				// The node rule is registered before the ElementRule on the same pattern. Digester
				// runs end methods in reverse order, so ElementRule.end sees the finished DOM
				// element still on the stack.
				add(digester, "*/metadata", new NodeCreateRule(), n);
			} catch (ParserConfigurationException e) {
				// The checked exception is wrapped because addRuleInstances cannot declare it.
				throw new IllegalStateException(e.toString());
			}
			add(digester, "*/metadata", new ElementRule("metadata"), n);
		}
	}

	private void add(Digester digester, String pattern, Rule rule, int namespace) {
		// The namespace URI limits the rule to elements of that namespace, which is why each
		// pattern is added once per namespace.
		rule.setNamespaceURI(namespaces[namespace]);
		digester.addRule(pattern, rule);
	}

	/** Makes the object of one element, links it to its parent and keeps it on the stack until the element ends. */
	private static class ElementRule extends Rule {

		private final String element;

		ElementRule(String element) {
			this.element = element;
		}

		private static String base(Attributes attributes) {
			String base = attributes.getValue(XML_NS, "base");
			// Falls back to the raw "xml:base" name when the parser reports the attribute without
			// its namespace.
			return base != null ? base : attributes.getValue("xml:base");
		}

		public void begin(String namespace, String name, Attributes attributes) {
			// For the outermost manifest the parent is whatever the caller pushed before parsing.
			Object parent = digester.peek();
			Object created = null;
			if (element.equals("manifest")) {
				Manifest m = new Manifest();
				m.identifier = attributes.getValue("identifier");
				m.base = base(attributes);
				// A nested manifest joins its parent's submanifests; the root keeps parent null,
				// which end uses to decide whether to hand it off.
				if (parent instanceof Manifest) {
					m.parent = (Manifest) parent;
					m.parent.submanifests.add(m);
				}
				created = m;
			} else if (element.equals("organizations")) {
				// The manifest already owns its organizations object; it is filled and pushed
				// rather than created.
				Organizations o = ((Manifest) parent).organizations;
				o.defaultIdentifier = attributes.getValue("default");
				created = o;
			} else if (element.equals("organization")) {
				Organization o = new Organization();
				o.identifier = attributes.getValue("identifier");
				((Organizations) parent).organizations.add(o);
				created = o;
			} else if (element.equals("item")) {
				Item i = new Item();
				i.identifier = attributes.getValue("identifier");
				i.identifierref = attributes.getValue("identifierref");
				// An item is visible unless isvisible is "false" in any case; a missing attribute
				// counts as visible.
				i.visible = !"false".equalsIgnoreCase(attributes.getValue("isvisible"));
				i.parameters = attributes.getValue("parameters");
				((ElementBase) parent).items.add(i);
				created = i;
			} else if (element.equals("resources")) {
				((Manifest) parent).resourcesBase = base(attributes);
			} else if (element.equals("resource")) {
				Resource r = new Resource();
				r.identifier = attributes.getValue("identifier");
				r.type = attributes.getValue("type");
				r.href = attributes.getValue("href");
				r.base = base(attributes);
				r.manifest = (Manifest) parent;
				r.manifest.resources.add(r);
				created = r;
			} else if (element.equals("file")) {
				File f = new File();
				f.href = attributes.getValue("href");
				f.resource = (Resource) parent;
				f.resource.files.add(f);
				created = f;
			} else if (element.equals("dependency")) {
				Dependency d = new Dependency();
				d.identifierref = attributes.getValue("identifierref");
				((Resource) parent).dependencies.add(d);
				created = d;
			}
			if (created != null)
				digester.push(created);
		}

		public void body(String namespace, String name, String text) {
			// Only a title whose top-of-stack object is an ElementBase is kept; any other title is
			// ignored.
			if (element.equals("title") && digester.peek() instanceof ElementBase)
				((ElementBase) digester.peek()).title = text.trim();
		}

		public void end(String namespace, String name) throws Exception {
			if (element.equals("metadata")) {
				// the node create rule before this one has pushed the finished element
				Metadata metadata = new Metadata((Element) digester.peek());
				// The owner sits just below the DOM element; owners of any other type get no
				// metadata.
				Object owner = digester.peek(1);
				if (owner instanceof ElementBase)
					((ElementBase) owner).metadata = metadata;
				else if (owner instanceof Resource)
					((Resource) owner).metadata = metadata;
				else if (owner instanceof File)
					((File) owner).metadata = metadata;
			}
			// These elements pushed nothing in begin (the metadata node is popped by its own
			// rule), so popping here would unbalance the stack.
			if (element.equals("title") || element.equals("resources") || element.equals("metadata"))
				return;
			Object done = digester.pop();
			// Only the outermost manifest is handed off; nested ones were already attached to
			// their parent in begin.
			if (element.equals("manifest") && ((Manifest) done).parent == null) {
				Object holder = digester.peek();
				// The holder must have a public addManifest(Manifest) method; if it has none,
				// getMethod throws and the exception leaves end.
				holder.getClass().getMethod("addManifest", Manifest.class).invoke(holder, done);
			}
		}
	}
}
