package at.jku.fim.CPSConverter;

import at.jku.fim.CPSConverter.configuration.CompatibilityData;
import at.jku.fim.CPSConverter.configuration.ConfigurationData;
import at.jku.fim.CPSConverter.configuration.ManifestData;
import at.jku.fim.CPSConverter.util.Resources;
import at.jku.fim.ims.cps2.Dependency;
import at.jku.fim.ims.cps2.Item;
import at.jku.fim.ims.cps2.Organization;
import at.jku.fim.ims.cps2.Resource;
import at.jku.fim.ims.util.LanguageCode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

/**
 * ReferenceCollector renders mainly nothing; it should be used to collect
 * referenced files for other renderers.
 */
public class ReferenceCollector extends ManifestRenderer {
	private References references = null;

	/**
	 * Creates a new ReferenceCollector using the provided data.
	 * 
	 * @param configData
	 *            Configuration data
	 * @param log
	 *            log to use, a default log is created if <code>null</code>
	 * @param references
	 *            References storage to which all referenced files of the to
	 *            rendered POUF must be added.
	 */
	public ReferenceCollector(ConfigurationData configData, Log log,
			References references) {
		super(configData, log);
		if (references == null)
			throw new IllegalArgumentException(
					"References object must be provided");
        this.references = references;
	}

	/**
	 * {@inheritDoc}
	 */
	public void render(ManifestData[] manifests, Object outputRendererData,
			BufferedInputStream templateFileStream, int currentManifest,
			String currentInputFilename) throws IOException {
		if (manifests == null || manifests.length < 1)
			throw new IllegalArgumentException(
					"At least one manifest must be provided!");
		
		String tag, tagname, tagParams;

		BufferedReader inputReader = new TagReader(new InputStreamReader(
				templateFileStream));

		// determine special references
		while ((tag = inputReader.readLine()) != null) {
			tagname = "";
			tagParams = "";
			// determine tag name

			int position = tag.indexOf("<!--");
			// Only text ending in a complete comment is parsed. The first token of the comment
			// body is the tag name and the rest are its attributes. Example: "<!-- ROADMAP
			// type=simple -->" gives tag "ROADMAP" with "type=simple".
			if (position >= 0 && tag.endsWith("-->")) {
				tagParams = tag.substring(position + 4, tag.length() - 3)
						.trim();
				StringTokenizer st = new StringTokenizer(tagParams);
				if (st.hasMoreTokens()) {
					tagname = st.nextToken().trim();
				}
				tagParams = tagParams.substring(tagname.length()).trim();
			}
			String defaultlang = null;
			try {
				defaultlang = this.getParameter(tagParams, "defaultlanguage",
						true);
			} catch (ParameterException pe1) {
				getLog().error(Resources.getMessage("guiconvert.HTMLRenderer.parameterMissing", pe1.getParamName()));
			}
			if (defaultlang != null && defaultlang.length() > 0) {
				try {
					getConfig().setLanguageDefault(new LanguageCode(defaultlang));
				} catch (IllegalArgumentException e1) {
					getLog().warn(e1.getMessage());
				}
			}
			if (tagname.equals(ConverterTags.ROADMAP_TAG)) {
				// handle routemap
				String type = null;
				try {
					type = this.getParameter(tagParams, "type", false);
				} catch (ParameterException pe) {
					getLog().error(Resources.getMessage("guiconvert.HTMLRenderer.parameterMissing", pe.getParamName()));
				}
				String suffix = null;
				if ("simple".equalsIgnoreCase(type)) {
					suffix = "simple";
				} else if ("sugiyama".equalsIgnoreCase(type)) {
					suffix = "sugiyama";
				}
				if (suffix != null) {
					// The output directory is concatenated directly, so it must end with a
					// separator. Only the types "simple" and "sugiyama", in any case, add the
					// image and data file.
					references.addReferencedFile(getConfig().getOutputDir() + Converter.CONVERTER_TEMPLATES
						+ File.separator + "roadmap_" + suffix + ".png", "roadmap image");
					references.addReferencedFile(getConfig().getOutputDir() + Converter.CONVERTER_TEMPLATES
						+ File.separator + "roadmap_" + suffix + ".xml", "roadmap data");
				}
			} else if (tagname.equals(ConverterTags.NAVIGATION_TAG)) {
				// handle navigation
				for (int i = 0; i < manifests.length; i++) {
					// determine the organization to render
					Organization organization = null;
					if (manifests[i].getOrganizationToRender() != null) {
						organization = manifests[i].getManifest().findOrganization(
								manifests[i].getOrganizationToRender());
					}
					// If no organization is named or the named one is missing, the default
					// organization is used. If there is none, i1 stays null and nothing is added.
					if (organization == null) {
						organization = manifests[i].getManifest()
								.findDefaultOrganization();
					}
					// preset empty list iterator
					ListIterator i1 = null;

					if (organization != null) {
						i1 = organization.itemIterator();
					}
					addRekReferences(manifests[i], i, i1);
				}
			}
			
			// The default language set from a tag applies only to that tag and is reset before the
			// next one.
			getConfig().setLanguageDefault(null);
		}

		inputReader.close();
	}

	/**
	 * Adds references of the listed item and all (sub)items recursively.
	 * @param manifest Current manifest
	 * @param manifestIndex Index of current manifest
	 * @param i list of items and subitems (if more than top-level)
	 */
	private void addRekReferences(ManifestData manifest, int manifestIndex,
			ListIterator i) {
		// preset null
		Item currItem = null;
		Resource currRes = null;
		// cycle levels
		while (i != null && i.hasNext()) {
//			 set current Item.
			currItem = (Item) i.next();

			// calculate new ItemData from item
			ItemData currItemData = null;
			// A missing resource is logged and the walk goes on with the partly filled ItemData,
			// whose identifierref is already cleared.
			try {
				currItemData = this.calculateItemData(manifest, currItem);
			} catch (ResourceMissingException exc) {
				getLog().error(Resources.getMessage("guiconvert.HTMLRenderer.resourceMissing", exc.getItemData().getTitle() + " (ItemID: " + exc.getItemData().getItem().getIdentifier() + "; ResourceID: " + exc.getResourceIdentifier() + ")"));
				// recover from exception
				currItemData = exc.getItemData();
			}

			// add resources, if any
			if (this.shouldRender(currItemData.getItem())) { // item is visible
				currRes = currItemData.getRes();

				// render resource, add other resource files if any
				if (currRes != null)
					addRekResources(manifest, currRes);
			}

			// handle next level of manifest - if there is one & allowed
			if (this.shouldRender(currItemData.getItem()) || !((CompatibilityData) getConfig().getChildConfig(CompatibilityData.class)).inheritInvisibility()) {
				ListIterator i1 = currItemData.getItem().itemIterator();
				if (i1.hasNext())
					addRekReferences(manifest, manifestIndex, i1);
				// descend into the referenced organization, if any
				if (currItemData.getOrganizationIter() != null
						&& currItemData.getOrganizationIter().hasNext())
					addRekReferences(manifest, manifestIndex, currItemData
							.getOrganizationIter());
			}
		}
	}

	/**
	 * Adds resources of the listed resource and all (sub)resources recursively.
	 * @param manifestData manifest in which dependencies are resolved
	 * @param currRes current resource on which sub-resources will be added (if any)
	 */
	private void addRekResources(ManifestData manifestData, Resource currRes) {
		ListIterator i;
		i = currRes.fileIterator();
		while (i.hasNext()) {
			URI curFile = ((at.jku.fim.ims.cps2.File) i.next()).getURI();
			// file is external (on the web) --> not referenced
			if (curFile.isAbsolute()
				&& (curFile.getScheme() == null
					|| !curFile.getScheme().toLowerCase().equals("file")))
				continue;
			try {
				// The URI is rebuilt from scheme, host and path, dropping query and fragment. A
				// file scheme is then removed, so such URIs end up relative.
				curFile = new URI(curFile.getScheme(), null,
					curFile.getHost(), -1, curFile
						.getPath(), null, null);
				if (curFile.getScheme() != null
					&& curFile.getScheme()
							.toLowerCase().equals("file")) {
					curFile = new URI(null, null, curFile
						.getHost(), -1, curFile.getPath(), null,
						null);
				}
			} catch (URISyntaxException ex1) {
				//nothing to do here; will be done in following statements
			}
			if (curFile.isAbsolute()) {
				references.addReferencedFile(curFile
					.toString(), "template navigation");
				continue;
			}
			// relative path
			if (curFile.getPath().startsWith("/")) {
				//replace "/" by "" if absolute
				references.addReferencedFile(curFile
					.toString().substring(1), "template navigation");
			} else {
				//add output dir "as base"
				references.addReferencedFile(getConfig().getOutputDir()
					+ curFile.toString(), "template navigation");
			}
		}
		// render dependent resources, if any
		i = currRes.dependencyIterator();
		while (i.hasNext()) {
			// set current resource
			Resource curRes = manifestData.getManifest().findResourceWithIdentifier(
					((Dependency) i.next()).getIdentifierref());
			// Dependencies that do not resolve in the manifest are skipped.
			if (curRes != null)
				addRekResources(manifestData, curRes);
		}
	}

}
