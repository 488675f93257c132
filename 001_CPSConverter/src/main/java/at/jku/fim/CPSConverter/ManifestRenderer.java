package at.jku.fim.CPSConverter;

import at.jku.fim.CPSConverter.configuration.CompatibilityData;
import at.jku.fim.CPSConverter.configuration.ConfigurationData;
import at.jku.fim.CPSConverter.configuration.FilteringData;
import at.jku.fim.CPSConverter.configuration.ManifestData;
import at.jku.fim.ims.cps2.Item;
import at.jku.fim.ims.cps2.Manifest;
import at.jku.fim.ims.cps2.Metadata;
import at.jku.fim.ims.cps2.Organization;
import at.jku.fim.ims.cps2.Resource;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract class which provides common functions for the derived
 * renderers.
 */
public abstract class ManifestRenderer {

	private ConfigurationData configData;

	private Log log;

	private TaxonomyFilterer filter;

	/**
	 * Creates a new <code>ManifestRenderer</code> with the specified
	 * configuration data and the provided log.
	 * 
	 * @param configData
	 *            configuration data
	 * @param log
	 *            log
	 */
	public ManifestRenderer(ConfigurationData configData, Log log) {
		if (configData == null)
			throw new IllegalArgumentException(
					"Configuration data must be provided!");
		this.configData = configData;
		this.log = log;
		if (this.log == null)
			this.log = LogFactory.getLog(this.getClass());
		// The filterer is built once here, so shouldRender uses the filter settings present at
		// construction. It gets getLog(), which is never null after the fallback above.
		FilteringData filterData = (FilteringData) configData
				.getChildConfig(FilteringData.class);
		this.filter = new TaxonomyFilterer(filterData, this.getLog());
	}

	/**
	 * Returns the log this manifest.
	 * 
	 * @return the log this manifest
	 */
	protected Log getLog() {
		return this.log;
	}

	protected ConfigurationData getConfig() {
		return this.configData;
	}

	/**
	 * Renders the the specified manifests<br />
	 * <br />
	 * Every renderer may take different classes, in which the referenced
	 * renderer data are provided.
	 * 
	 * @param manifests
	 *            Manifest data objects, must NOT be <code>null</code>
	 * @param outputRendererData
	 *            Renderer specific data to be rendered, optional
	 * @param templateFileStream
	 *            Template file stream that should be used, must not be
	 *            <code>null</code> but recorded as referenced file by this
	 *            method!
	 * @param currentManifest
	 *            if more than one manifest is specified, this points to the
	 *            manifest currently in process
	 * @param currentInputFilename
	 *            Input filename currently processed
	 * @throws IOException
	 *             If an I/O Error occurred
	 */
	public abstract void render(ManifestData[] manifests,
			Object outputRendererData, BufferedInputStream templateFileStream,
			int currentManifest, String currentInputFilename)
			throws IOException;

	/**
	 * Encodes the passed text as URL.<br />
	 * <br />
	 * This means, that the passed text is URL encoded using UTF-8 and every
	 * "+" of the encoded result is replaced by "_".
	 * 
	 * @param text
	 *            Text to encode
	 * @return URL encoded text
	 */
	public static String encodeAsURL(String text) {
		String erg = text;
		try {

			erg = URLEncoder.encode(text, "UTF-8");
			// URLEncoder turns spaces into "+" and a literal "+" into "%2B", so only former spaces
			// become "_". Example: "a b" gives "a+b", then "a_b".
			erg = erg.replace('+', '_');
		} catch (UnsupportedEncodingException e1) {
			// unsupported Encoding
		}
		// Java platforms must support UTF-8, so returning the unencoded text is not expected to
		// happen.
		return erg;
	}

	/**
	 * Checks whether the specified item should be rendered. <br />
	 * <br />
	 * The item is rendered, if the <code>isVisible</code> flag is
	 * <code>true</code> and the <code>TaxonomyFilterer</code> has rendered the
	 * item.
	 * 
	 * @param item
	 *            Item to check
	 * @return <code>true</code> if the item has to be rendered,
	 *         <code>false</code> otherwise.
	 */
	protected boolean shouldRender(Item item) {
		return (item.isVisible() && this.filter.shouldRender(item));
	}

	/**
	 * Calculates title and resource associated with the specified item as well
	 * as a list iterator for the referenced organization (if part of the input
	 * manifest resources)<br />
	 * <br />
	 * The title in any case, is the title of the item (default language),
	 * resource as well as organizatio iterator maybe <code>null</code>. The
	 * item data structure will be build not less than completely as possible.<br />
	 * If a resource reference cannot be resolved, the item's identifierref
	 * attribute is reset to <code>null</code> and an exception is thrown.
	 * 
	 * @param manifestStack
	 *            Manifest data structure. Description above.
	 * @param item
	 *            the item to be checked. Must NOT be <code>null</code>!!
	 * @return ItemData object referencing the item and associating it with the
	 *         calculated resource and listiterator for the organization.
	 * @throws ResourceMissingException
	 *             If the item data structure could not be calculated
	 *             successfully
	 */
	protected ItemData calculateItemData(ManifestData manifestStack, Item item)
			throws ResourceMissingException {
		ItemData currentItem = new ItemData(item, null, null, null);
		calculateItemData(manifestStack, currentItem);

		return currentItem;
	}

	/**
	 * Calculates title and resource associated with the specified item as well
	 * as a list iterator for the referenced organization (if part of the input
	 * manifest resources)<br />
	 * <br />
	 * The title in any case, is the title of the item (default language),
	 * resource as well as organizatio iterator maybe <code>null</code>. The
	 * item data structure will be build not less than completely as possible.<br />
	 * If a resource reference cannot be resolved, the item's identifierref
	 * attribute is reset to <code>null</code> and an exception is thrown.
	 * 
	 * @param manifestStack
	 *            Manifest data structure. Description above.
	 * @param currentItem
	 *            Valid item data object
	 * @throws ResourceMissingException
	 *             If the item data structure could not be calculated
	 *             successfully
	 */
	private void calculateItemData(ManifestData manifestStack,
			ItemData currentItem) throws ResourceMissingException {
		// A title that is already set is kept; only a null or empty title is replaced.
		if (currentItem.title == null || currentItem.title.length() < 1) {
			// set title for item in any case
			currentItem.title = currentItem.item
					.getTitle(this.configData.getDefaultLanguage());
		}

		Organization orgTemplate = null;

		// add metadata from item
		if (currentItem.item != null)
			currentItem.addMetadata(currentItem.item.getMetadata());

		// The resource is looked up only while res is unset, so recursive passes after compression
		// or redirection keep a resource that was already resolved.
		if ((currentItem.item.getIdentifierref() != null)
				&& (currentItem.res == null)) {
			currentItem.res = manifestStack.getManifest().findResourceWithIdentifier(
					currentItem.item.getIdentifierref());

			// add metadata of resource
			if (currentItem.res != null)
				currentItem.addMetadata(currentItem.res.getMetadata());
		}

		// Organizations and submanifests are tried only when the reference did not resolve to a
		// resource. Resources take precedence, then an organization of this manifest, then the
		// default organization of a submanifest with that identifier.
		if ((currentItem.item.getIdentifierref() != null)
				&& (currentItem.res == null)) {
			// resolve organization reference
			orgTemplate = manifestStack.getManifest().findOrganization(
					currentItem.item.getIdentifierref());
			// if orgReference is not internal or cannot be found, it is usually
			// a reference to a submanifest
			if (orgTemplate == null) {
				Manifest eman = manifestStack.getManifest()
						.findSubmanifestWithIdentifier(
								currentItem.item.getIdentifierref());
				if (eman != null) {
					orgTemplate = eman.findDefaultOrganization();
					// add Metadata from external manifest
					currentItem.addMetadata(eman.getMetadata());
				}
			}
			if (orgTemplate != null) {
				// get Manifest object, the found organization is enclosed in
				Manifest enclosingManifest = manifestStack
						.getManifest().findSubmanifestOfOrg(orgTemplate);
				currentItem.addMetadata(enclosingManifest.getMetadata());
				currentItem.addMetadata(orgTemplate.getMetadata());
				// set title for organization in any case
				if (currentItem.title == null
						|| currentItem.title.length() < 1) {
					currentItem.title = orgTemplate
							.getTitle(this.configData.getDefaultLanguage());
				}

				// success is true only when the organization has exactly one top-level item, which
				// is then held in onlyChild.
				boolean success;
				// set iterator
				currentItem.orgIterator = orgTemplate.itemIterator();
				// check whether organization contains exactly one item
				ListIterator i = orgTemplate.itemIterator();
				Item onlyChild = null;
				success = i.hasNext();
				if (success) {
					onlyChild = (Item) i.next();
					success = !i.hasNext();
				}
				boolean recHTML = false;
				// compress as long as there is exactly one child item
				while (((CompatibilityData) this
						.getConfig().getChildConfig(CompatibilityData.class))
						.compressSubmanifests()
						&& (currentItem.orgIterator == null || currentItem.orgIterator
								.hasNext()) && success) {
					recHTML = true;
					// eventually only one submanifest
					// let currentItem refer directly to this item
					currentItem.orgIterator = null;
					currentItem.item = onlyChild;
					currentItem.addMetadata(currentItem.item.getMetadata());
					// set title for item in any case
					if (currentItem.title == null
							|| currentItem.title.length() < 1) {
						currentItem.title = currentItem.item
								.getTitle(this.configData.getDefaultLanguage());
					}
					i = currentItem.item.itemIterator();
					success = i.hasNext();
					if (success) {
						onlyChild = (Item) i.next();
						success = !i.hasNext();
					}
				}

				// The compressed item may carry its own identifierref, so resolution restarts on
				// it. Title and metadata gathered so far are kept, because they are only filled in
				// or added, never replaced.
				if (recHTML) {
					// recalculate with the compressed item
					calculateItemData(manifestStack, currentItem);
					return;
				}
			}
		} 
		// Only when neither a resource nor an organization was found may the reference name
		// another item. The item is swapped and resolution reruns on it.
		if ((currentItem.item.getIdentifierref() != null)
				&& (currentItem.res == null) && (orgTemplate == null)) {
			// resolve identifierref only for content without resource and
			// orgtemplate
			Item item = manifestStack.getManifest()
					.findItemWithIdentifier(currentItem.item.getIdentifierref());
			if (item != null) {
				currentItem.item = item;
				currentItem.addMetadata(item.getMetadata());
				calculateItemData(manifestStack, currentItem);
				return;
			}
		}
		// if no explicit title set, set implicit title
		if (currentItem.title == null && currentItem.item != null) {
			currentItem.title = currentItem.item.getIdentifier();
		}
		// set title to empty string if none is available
		if (currentItem.title == null)
			currentItem.title = "";
		// The identifierref is cleared before throwing. This lets the caller keep using the
		// ItemData taken from the exception, and a later call on the same item does not look the
		// missing reference up again. The old reference travels in the exception.
		if ((currentItem.item.getIdentifierref() != null)
				&& (currentItem.res == null) && (orgTemplate == null)) {
			// if no resource nor organization reference has been found, throw
			// exception
			String oldRef = currentItem.item.getIdentifierref();
			currentItem.item.setIdentifierref(null);
			throw new ResourceMissingException(currentItem, oldRef);
		}
	}

	/**
	 * Returns a replacement string (used for the roadmap and navigation levels
	 * chapter tags).<br />
	 * <br />
	 * If the passed <code>replacement</code> is <code>null</code> or empty,
	 * <code>getParameter(default, "default", false)</code> is called and that
	 * result returned.
	 * 
	 * @param attributes
	 *            Attributes of the tag
	 * @param replacement
	 *            Replacement string (arbitrary)
	 * @return Replacement string as specified in the attributes under "default"
	 *         attribute (if replacement was original <code>null</code> or
	 *         empty), otherwise originally specified replacement string
	 */
	protected String getReplacement(String attributes, String replacement) {
		String erg = replacement;
		// A null or empty replacement falls back to the "default" attribute. If that is missing,
		// "" is returned, never null.
		if (erg == null || erg.length() < 1) {
			try {
				erg = this.getParameter(attributes, "default", false);
			} catch (ParameterException pe) {
				erg = "";
			}
		}
		return erg;
	}

	/**
	 * Parses the specified text and tries to extract the value of the specified
	 * parameter.<br />
	 * <br />
	 * Parameter-value pairs must have the format
	 * <code>NAME="VALUE"</code>, <code>NAME='VALUE'</code>, or
	 * <code>NAME=VALUE</code>.
	 * 
	 * @param text
	 *            Text to scan for parameter values, matching is done
	 *            case-insensitive
	 * @param pName
	 *            Parameter name to look for, matching is done case-insensitive
	 * @param optional
	 *            if true, this method returns <code>null</code> if the
	 *            parameter was not found, instead of throwing an exception
	 * @return Value from parameter, if found, may be an empty string if the
	 *         value is empty
	 * @throws ParameterException
	 *             If the parameter name was not found or the no value could be
	 *             specified for it
	 */
	protected String getParameter(String text, String pName, boolean optional)
			throws ParameterException {
		String erg;

		int p;
		// compute start index of parameter name
		p = text.toLowerCase().indexOf(pName.toLowerCase());
		if (p < 0) {
			if (optional)
				return null;
			throw new ParameterException(text, pName);
		}
		// compute start index after parameter name
		int s = p + pName.length();
		int l = text.length();
		// A name at the very end has no value; the search below then goes on in the empty rest.
		char c = s < l ? text.charAt(s) : 0;
		if (Character.isWhitespace(c) || c == '=') {
			// skip whitespace before '='
			while (Character.isWhitespace(c) && ++s < l)
				c = text.charAt(s);
			if (c != '=')
				throw new ParameterException(text, pName);
			s++;

			// compute start index of value; skip leading whitespace
			while (Character.isWhitespace(c) && ++s < l)
				c = text.charAt(s);
			// The value is the rest of the text after '='. A quoted value ends at the next
			// matching quote and is trimmed inside. An unquoted value is the first
			// whitespace-separated token. Example: name = "a b" x gives "a b", and name=a b gives
			// "a".
			erg = text.substring(s).trim();
			if ((erg.startsWith("\"") || erg.startsWith("'")) && erg.indexOf(erg.charAt(0), 1) < 0)
				throw new ParameterException(text, pName);
			if (erg.startsWith("\"")) { // Parameter is encapsulated in
										// "parameter"
				erg = erg.substring(1, erg.indexOf("\"", 1)).trim();
			} else if (erg.startsWith("'")) { // Parameter is encapsulated in
												// 'parameter'
				erg = erg.substring(1, erg.indexOf("'", 1)).trim();
			} else {
				// Check if parameter was directly specified
				StringTokenizer st = new StringTokenizer(erg);
				// An empty remainder, as in "name=", yields "" rather than an exception.
				if (st.hasMoreTokens()) {
					erg = st.nextToken().trim();
				} else
					erg = "";
			}
		} else {
			// unfortunately, also the string contained the parameter name so
			// search from this point
			erg = this.getParameter(text.substring(s), pName, optional);
		}
		return erg;
	}

	/**
	 * Returns the HREF attribute of the passed item as UTF-8 encoded string.<br />
	 * <br />
	 * If the CPS package does not have correct UTF-8 encoding, odd errors might
	 * show up.<br />
	 * Returned strings might, but do not have to be, different from
	 * originally specified ones; if the origin is UTF-8 encoded, then the
	 * returned string will be equal to the specified one.
	 * 
	 * @param content
	 *            Data structure specifying the item to read from
	 * @return HREF attribute of this item expressed as UTF-8 encoded string (if
	 *         the CPS package has originally another encoding or is not UTF-8
	 *         compatible, then odd strings might be the result)
	 */
	protected String getHrefInUTF8(ItemData content) {
		// The item's resource must be set; the item's parameters go into the URI.
		return getHrefInUTF8(content.getRes().getURI(
				content.getItem().getParameters()));
	}

	/**
	 * Returns the HREF attribute of the passed item as UTF-8 encoded string.<br />
	 * <br />
	 * If the CPS package does not have correct UTF-8 encoding, odd errors might
	 * show up.<br />
	 * Returned strings might, but do not have to be, different from
	 * originally specified ones; if the origin is UTF-8 encoded, then the
	 * returned string will be equal to the specified one.
	 * 
	 * @param hrefURI
	 *            URI to encode as UTF-8 string
	 * @return HREF attribute of this item expressed as UTF-8 encoded string (if
	 *         the CPS package has originally another encoding or is not UTF-8
	 *         compatible, then odd strings might be the result)
	 */
	protected String getHrefInUTF8(URI hrefURI) {
		// Characters outside ASCII come as UTF-8 escapes too, so every escape below is one byte.
		String hrefValue = hrefURI.toASCIIString();
		// replace each "%XX" escape by the character it encodes
		int tempIndex = hrefValue.indexOf("%", 0);
		boolean nonUTF8 = false;
		while (tempIndex >= 0) {
			nonUTF8 = true;
			hrefValue = hrefValue.substring(0, tempIndex)
					+ ((char) Integer.parseInt(hrefValue.substring(
							tempIndex + 1, tempIndex + 3), 16))
					+ hrefValue.substring(tempIndex + 3);
			tempIndex = hrefValue.indexOf("%", tempIndex + 1);
		}
		try {
			// conversion fehlerhafter UTF-8 chars
			byte[] bytes = null;
			// Each decoded escape stands for one byte, so those chars are taken back as bytes
			// (ISO-8859-1) and read as UTF-8, e.g. "%C3%A4" gives "\u00e4".
			if (nonUTF8)
				bytes = hrefValue.getBytes("ISO-8859-1");
			else
				bytes = hrefValue.getBytes("UTF-8");
			hrefValue = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			log.error("Fehler bei UTF-8 Dekodierung: " + uee);
		}
		return hrefValue;
	}

	/**
	 * Exception which is thrown to indicate that a file reference could not be
	 * resolved.
	 */
	public static class ResourceMissingException extends Exception {
		private static final long serialVersionUID = 7404524259636066755L;

		private ItemData itemData;

		private String resourceIdentifier;

		/**
		 * Creates a new <code>ResourceMissingException</code> indicating that
		 * <code>resourceIdentifier</code> could not be resolved to a valid
		 * existing resource for item <code>itemData</code>.
		 * 
		 * @param itemData
		 *            Item for which the resource could not be found
		 * @param resourceIdentifier
		 *            Identifier of the resource that could not be found
		 */
		public ResourceMissingException(ItemData itemData,
				String resourceIdentifier) {
			this.itemData = itemData;
			this.resourceIdentifier = resourceIdentifier;
		}

		/**
		 * Returns the item for which the resource could not be found.
		 * 
		 * @return the item for which the resource could not be found
		 */
		public ItemData getItemData() {
			return this.itemData;
		}

		/**
		 * Returns the identifier of the resource that could not be resolved.
		 * 
		 * @return the identifier of the resource that could not be resolved
		 */
		public String getResourceIdentifier() {
			return this.resourceIdentifier;
		}
	}

	/**
	 * Exception which is thrown to indicate that a parameter value could not be
	 * found during tag parsing.
	 */
	public static class ParameterException extends Exception {
		private static final long serialVersionUID = -6051838702426329340L;

		private String tag;

		private String paramName;

		/**
		 * Creates a new <code>ParameterException</code> indicating that
		 * <code>paramName</code> could not be found or no corresponding value
		 * could be found for this parameter during parsing <code>tag</code>.
		 * 
		 * @param tag
		 *            Tag to be parsed
		 * @param paramName
		 *            Parameter that could not be found
		 */
		public ParameterException(String tag, String paramName) {
			this.tag = tag;
			this.paramName = paramName;
		}

		/**
		 * Returns the tag that has been parsed during the exception occurred.
		 * 
		 * @return the tag that has been parsed during the exception occurred
		 */
		public String getTag() {
			return this.tag;
		}

		/**
		 * Returns the parameter <code>name</code> which could not be found.
		 * 
		 * @return the parameter <code>name</code> which could not be found
		 */
		public String getParamName() {
			return this.paramName;
		}
	}

	/**
	 * TagReader is a modified BufferedReader which returns the text up to and
	 * including the end of the next complete comment ("&lt;!--" ... "--&gt;")
	 * as one line, aggregating as many underlying lines as needed.<br />
	 * <br />
	 * This can be done by repeatedly calling the <code>readLine</code> method.
	 */
	protected static class TagReader extends BufferedReader {
		private String line;

		/**
		 * Creates a new TagReader using the provided Reader as the underlying
		 * data stream.
		 * 
		 * @param arg0
		 *            the underlying data stream
		 */
		public TagReader(Reader arg0) {
			super(arg0);
			this.line = "";
		}

		/**
		 * {@inheritDoc}
		 */
		public String readLine() throws IOException {
			if (this.line == null)
				return null;
			int l;
			boolean complete = false;
			// Lines are gathered until the buffer holds "<!--" with "-->" after it. Everything up
			// to and including "-->" is returned and the rest is kept for the next call. Example:
			// lines "x <!-- A" and "--> y" give "x <!-- A\n-->", and " y\n" is kept.
			l = this.line.indexOf("<!--");
			// check if "<!--" was found
			complete = (l >= 0);
			// check if "-->" was found after "<!--"
			if (complete)
				complete = (this.line.indexOf("-->", l) > l);
			// if not everything was in same line retrieve new one, see
			// below
			while (!complete) {	
				String actline = super.readLine();
				// no more lines found: just return what we have
				if(actline == null) {
					String str = this.line;
					this.line = null;
					return str;
				}
				// BufferedReader strips line terminators, so "\n" is put back to keep lines apart.
				this.line += actline + "\n";
				// recalculate results for first two lines
				l = this.line.indexOf("<!--");
				complete = (l >= 0);
				if (complete)
					complete = (this.line.indexOf("-->", l) > l);
			}
			String erg = this.line.substring(0, l = this.line.indexOf("-->", l) + 3);
			this.line = this.line.substring(l);
			return erg;
		}
	}

	/**
	 * ItemData class.
	 */
	protected static class ItemData {
		private Item item;

		private String title;

		private Resource res;

		private ListIterator orgIterator;

		/**
		 * The metadata list keeps insertion order and holds no duplicates.
		 */
		private Vector metadata;

		/**
		 * Creates a new ItemData object.
		 * 
		 * @param item
		 *            the item
		 * @param title
		 *            the title of the item
		 * @param res
		 *            the resource referenced by the item
		 * @param orgIterator
		 *            iterator over the items of the referenced organization
		 */
		public ItemData(Item item, String title, Resource res,
				ListIterator orgIterator) {
			this.item = item;
			this.title = title;
			this.res = res;
			this.orgIterator = orgIterator;
			this.metadata = new Vector();
		}

		/**
		 * Returns the item.
		 * 
		 * @return the item
		 */
		public Item getItem() {
			return this.item;
		}

		/**
		 * Returns the title.
		 * 
		 * @return the title
		 */
		public String getTitle() {
			return this.title;
		}

		/**
		 * Returns the res.
		 * 
		 * @return the res
		 */
		public Resource getRes() {
			return this.res;
		}

		/**
		 * Returns the orgIterator.
		 * 
		 * @return the orgIterator
		 */
		public ListIterator getOrganizationIter() {
			return this.orgIterator;
		}

		/**
		 * adds the metadata element, if it is not <code>null</code>.
		 * @param metadata the metadata to add
		 */
		public void addMetadata(Metadata metadata) {
			// Null entries, duplicates by equals, and entries without a metadata node are skipped.
			if (metadata != null && !this.metadata.contains(metadata)
					&& metadata.getMetadataNode() != null)
				this.metadata.add(metadata);
		}

		/**
		 * returns the added metadata elements
		 * @return the metadata-Array
		 */
		public Metadata[] getMetadataElements() {
			// A copy of the list is returned, so callers cannot change it.
			Metadata[] erg = new Metadata[metadata.size()];
			metadata.copyInto(erg);
			return erg;
		}
	}
}
