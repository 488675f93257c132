package at.jku.fim.CPSConverter.index;

import at.jku.fim.CPSConverter.ConverterTags;
import at.jku.fim.CPSConverter.ManifestRenderer;
import at.jku.fim.CPSConverter.configuration.CompatibilityData;
import at.jku.fim.CPSConverter.configuration.ConfigurationData;
import at.jku.fim.CPSConverter.configuration.ManifestData;
import at.jku.fim.CPSConverter.util.Resources;
import at.jku.fim.ims.cps2.Item;
import at.jku.fim.ims.cps2.Metadata;
import at.jku.fim.ims.cps2.Organization;
import at.jku.fim.ims.util.LanguageCode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

/**
 * A ManifestRenderer that collects keywords-data to create indices.
 *
 */
public class IndexCollector extends ManifestRenderer {

	
	//The index object to write to
	private Index index = null;
	
	/**
	 * Constructor
	 * 
	 * @param config Configuration data
	 * @param log Logger for error logging
	 * @param index Index-Object to add to
	 */
	public IndexCollector(ConfigurationData config, Log log, Index index) {
		super(config, log);
		if(index==null)
			throw new IllegalArgumentException("Indexer must be provided");
		this.index = index;
	}


	/**
	 * Parses the template and collects the keywords of the given manifests
	 * into the index.
	 *    
	 * @param manifests field of manifests to gather keywords from
	 * @param context Context information which may be used for different contexts  
	 * @param input Template to parse
	 * @param number Number of the manifest to render
	 * @param encode Encoding information
	 * 
     * @throws IOException Template read failure
	 */	
	public void render(ManifestData[] manifests, Object context, BufferedInputStream input, int number, String encode) throws IOException {

		BufferedReader template = new TagReader(new InputStreamReader(input));

		if (manifests == null || manifests.length < 1)
			throw new IllegalArgumentException("At least one manifest must be provided!");

		
		//Parse template
		String line = null;
		while ((line = template.readLine()) != null) { //read line by line
			
			int start = -1;
			String tagName = "";
			String para = ""; //parsed parameters

			// A line is treated as a directive only if it contains "<!--" and ends with "-->". The
			// first token is the renderer name and the rest is its parameter text. For example,
			// "<!-- NAVIGATION x y -->" gives tagName "NAVIGATION" and para "x y".
			start = line.indexOf("<!--");
			if (start >= 0 && line.endsWith("-->")) { 	//Got comment
				line = line.substring(start + 4, line.length() - 3).trim(); // Content of comment
				StringTokenizer strtok = new StringTokenizer(line);  //Token including Renderer name
				if (strtok.hasMoreTokens())
					tagName = strtok.nextToken().trim();

				// For an empty comment, tagName and para both stay "".
				para = line.substring(tagName.length()).trim(); //Token with Renderer parameter
			}

			String language = null;			//langauge to render
			try {
				// This runs for every line, including lines that are not directives, where para is
				// "". A missing parameter is only logged.
				language = getParameter(para, "defaultlanguage", true);
			} catch (ParameterException pe) {
				getLog().error(Resources.getMessage("guiconvert.HTMLRenderer.parameterMissing", pe.getParamName()));
			}			
			// An invalid language code only logs a warning. Any language set here is reset to null
			// after the line, so it affects only the NAVIGATION on the same line.
			if (language != null && language.length() > 0) {
				try {
				getConfig().setLanguageDefault(new LanguageCode(language));
				} catch(IllegalArgumentException e) { //error setting language
					getLog().warn(e.getMessage());
				}
			}			
			// fileCount starts at 0 for each NAVIGATION directive. It counts one for each manifest
			// and one for each rendered item, in traversal order. For example, a manifest with two
			// rendered items yields 1, 2, 3, and the next manifest starts at 4.
			if (tagName.equals(ConverterTags.NAVIGATION_TAG)) {
				//Iterate over manifests, gather keywords
				int fileCount=0;
				for(int a=0; a<manifests.length; a++) {
					fileCount++;
					//Get start organisation
					Organization org = null;
					// If the named organization is missing, the default organization is used. If
					// neither exists, the manifest still advances fileCount but adds no keywords.
					if (manifests[a].getOrganizationToRender() != null)
						org = manifests[a].getManifest().findOrganization(manifests[a].getOrganizationToRender());
					if (org == null)
						org = manifests[a].getManifest().findDefaultOrganization();
					ListIterator iter = (org != null ? org.itemIterator() : null);
					fileCount = addRekKeywords(manifests[a], a, iter, fileCount);
				}
				
			} 
			//reset language settings
			getConfig().setLanguageDefault(null);
		}
		
		template.close();
	}

	

	/**
	 * Collects the keywords of the given itemtree into the index by visiting all
	 * children in the tree and all items in main and alternate organizations. 
	 *
	 * @param data Manifestdata to gather keywords from
	 * @param manifest Number of Manifest to gather keywords from
	 * @param iter ListIterator to iterate over the Items in the current organization 
	 * @param fileCount Current number of file
	 * @return int number of the current file
	 */
	private int addRekKeywords(ManifestData data, int manifest, ListIterator iter, int fileCount) {
		// A null iterator (no organization) ends the loop immediately.
		while(iter!=null && iter.hasNext()) {
			Item itm = ((Item) iter.next());
			
			ItemData itemData;
			try { //create current data-object by calculating configuration stuff
				itemData = calculateItemData(data, itm);
			} catch(ResourceMissingException e) {
				// A missing resource is logged, and traversal continues with the partial item data
				// carried by the exception.
				getLog().error(Resources.getMessage("guiconvert.HTMLRenderer.resourceMissing", e.getItemData().getTitle()+" (ItemID: "+e.getItemData().getItem().getIdentifier()+"; ResourceID: "+e.getResourceIdentifier()+")"));
				itemData = e.getItemData();
			}
			ListIterator children = itemData.getItem().itemIterator(); //we need to iterate over the children later			

			if (shouldRender(itemData.getItem())) { //add this item to the index
				
				String href="";
				if (itemData.getRes() != null) {
					//Get href for this resource
					href  = getHrefInUTF8(itemData);
				}

				// The count advances for every rendered item, even one with no href or no
				// metadata, so numbering stays in step.
				fileCount++; //Increment filecount
				Metadata[] meta = itemData.getMetadataElements();
				for(int k=0; k<meta.length; k++) {
					// Items without an href are counted but never indexed. A new KWReference is
					// created for each metadata element.
					if(href!=null && href.length()>0) {
						KWReference ref = new KWReference(itemData.getItem(), itemData.getRes(), fileCount, href, itemData.getTitle());
						index.addToIndex(meta[k],ref, getConfig().getDefaultLanguage());
					}
				}
			}
			
			// With inheritInvisibility on, a hidden item's children and alternate organizations
			// are skipped. With it off, they are still visited.
			if (!shouldRender(itemData.getItem()) && (((CompatibilityData)getConfig().getChildConfig(CompatibilityData.class)).inheritInvisibility()))
				continue; //Element is set to be skipped, skip it
			// Recursion depth follows the nesting depth of the item tree.
			if (children.hasNext()) //We have sub-items
				fileCount=addRekKeywords(data, manifest, children, fileCount); //Keywords in main-organization
			if (itemData.getOrganizationIter() != null && itemData.getOrganizationIter().hasNext())
				fileCount=addRekKeywords(data, manifest, itemData.getOrganizationIter(), fileCount); //keywords in alternative orgs
			
		} //while(hasNext)
		return fileCount;
	}

	
}
