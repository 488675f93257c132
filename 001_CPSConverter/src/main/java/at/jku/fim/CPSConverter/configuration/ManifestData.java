package at.jku.fim.CPSConverter.configuration;

import at.jku.fim.CPSConverter.util.Resources;
import at.jku.fim.ims.cps2.CPSParser;
import at.jku.fim.ims.cps2.Manifest;
import at.jku.fim.ims.cps2.Organization;
import at.jku.fim.ims.util.LanguageCode;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Basic data and operations for a manifest file necessary for running the application.
 * Provides method for parsing the manifest file and storing the result in memory.
 */
public class ManifestData implements Serializable, Cloneable {
	
	private static final long serialVersionUID = -1578921619606441871L;
	private String manifestPath;
	private String contentsPagePath = "";
	/**
	 * Transient: after deserialization this is null until doParse runs again.
	 */
	private transient Manifest manifest;
	private String orgToRender = null;
	private Vector organizations = null;
	
	/**
	 * Creates an empty instance; the path to the manifest has to be set afterwards.
	 */
	public ManifestData(){ }
	
	/**
	 * Constructor initializing itself with the supplied path to the manifest file.
	 * @param pathToManifest The path to the manifest.
	 * @param contentsPage A path to where the course's contents page can be found.
	 * @throws IllegalArgumentException When <code>pathToManifest</code> is <b>null</b> or empty.
	 */
	public ManifestData(String pathToManifest, String contentsPage){
		if(pathToManifest != null && pathToManifest.trim().length() >= 1)
			manifestPath = pathToManifest.trim();
		else
			throw new IllegalArgumentException("Path to manifest must be provided!");
		if(contentsPage != null) contentsPagePath = contentsPage.trim();
	}
	
	/**
	 * Constructor initializing this object with a manifest that already has been parsed.
	 * No parsing is done by this data object.
	 * @param manifest The manifest of this configuration.
	 * @param pathToContentsPage A path to where the course's contents page can be found.
	 * @throws IllegalArgumentException When <code>manifest</code> is <b>null</b>
	 */
	public ManifestData(Manifest manifest, String pathToContentsPage){
		// This constructor leaves manifestPath null, so getPath and toString return null and copy
		// throws.
		if(manifest != null){
			this.manifest = manifest;
		} else {
			throw new IllegalArgumentException("Manifest must be provided!");
		}
		if(pathToContentsPage != null) contentsPagePath = pathToContentsPage.trim();
	}
	
	/**
	 * Gets the filename of the manifest configured with this data object.
	 */
	public String getPath(){ return manifestPath; }
	
	/**
	 * Sets the filename of the manifest.
	 * @param pathToManifest The path to the manifest file.
	 * @throws IllegalArgumentException When <code>pathToManifest</code> is <b>null</b> or an empty String
	 * or when it does not end with '.xml'.
	 */
	public void setPath(String pathToManifest){ 
		if(pathToManifest != null && pathToManifest.trim().length() >= 1){
			// Slashes become the platform separator. Unlike the constructor, the value is not
			// trimmed here.
			// A rejected path leaves the previous one in place.
			if(!pathToManifest.toLowerCase().endsWith(".xml"))
				throw new IllegalArgumentException("Path to manifest must end with '.xml'!");
			manifestPath = pathToManifest.replace('/', File.separatorChar);
		}
		else throw new IllegalArgumentException("Path to manifest must be provided!");
	}
	
	/**
	 * Gets the path to the course's contents page.
	 * @return The path to the contents page or an empty string, when no such page is available.
	 */
	public String getContentsPage(){
		return contentsPagePath;
	}
	
	/**
	 * Sets the path to the course's content page.
	 * @param pathToContentsPage The path to the contents page or <b>null</b> or an empty string, if no such page is available.
	 */
	public void setContentsPage(String pathToContentsPage){
		if(pathToContentsPage != null && pathToContentsPage.trim().length() > 0)
			contentsPagePath = pathToContentsPage.trim().replace('/', File.separatorChar);
		else
			contentsPagePath = "";
	}
	
	/**
	 * Gets the parsed version of the manifest file.
	 * @return The parsed version of this object's manifest.
	 */
	public Manifest getManifest(){ return manifest; }
	
	public void setOrganizationToRender(String orgId){ orgToRender = orgId; }
	
	public String getOrganizationToRender(){ return orgToRender; }
	
	/**
	 * Parse this manifest file and saved the results in memory.
	 * @param logger The logger to receive notifications from the parser.
	 * @throws IOException When an I/O error occurs during parsing.
	 * @throws SAXException When a parsing exception occured.
	 */
	public void doParse(org.apache.commons.logging.Log logger) throws IOException, SAXException {
		// Cleared first so that a failed parse leaves manifest null instead of an earlier result.
		// retrieveOrganizations relies on this null check.
		if(manifest != null)
			manifest = null;
		CPSParser parser = new CPSParser(manifestPath);		
		Digester digester = parser.getDigester();
        digester.setLogger(logger);
        // The value is a space-separated list of namespace/location pairs. It maps each supported
        // content-packaging and metadata namespace to a schema file on the classpath.
        digester.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",
        		"http://www.imsproject.org/xsd/ims_cp_rootv1p1 " + getURL("schemata/CP_1.1.1/ims_cp_rootv1p1.xsd") + " http://www.imsproject.org/xsd/imscp_rootv1p1p2 " + getURL("schemata/CP_1.1.2/imscp_rootv1p1p2.xsd") + " http://www.imsglobal.org/xsd/imscp_v1p1 " + getURL("schemata/CP_1.1.3/imscp_v1p1p3.xsd") + " http://www.imsproject.org/xsd/ims_md_rootv1p1 " + getURL("schemata/CP_1.1.1/ims_md_rootv1p1.xsd") + " http://www.imsproject.org/xsd/imsmd_rootv1p2 " + getURL("schemata/MD_1.2/imsmd_rootv1p2.xsd") + " http://www.imsglobal.org/xsd/imsmd_rootv1p2p1 " + getURL("schemata/MD_1.2.1/imsmd_rootv1p2p1.xsd") + " http://www.imsglobal.org/xsd/imsmd_v1p2 " + getURL("schemata/MD_1.2.2/imsmd_v1p2p2.xsd"));
		manifest = parser.parse();
	}
	
	/**
	 * Resolved against the classpath root. Returns null when the resource is absent.
	 */
	private String getURL(String relativePath){
		String toReturn = null;
		URL tempUrl = getClass().getClassLoader().getResource(relativePath);
		if(tempUrl != null)
			toReturn = tempUrl.toString();
		return toReturn;
	}
	
	public String toString(){
		return manifestPath;
	}

	/**
	 * orgToRender and the organizations cache are not compared. hashCode sums the same three
	 * fields, so it stays consistent with equals.
	 */
	public boolean equals(Object o){
		if(o == this)
			return true;
		if(!(o instanceof ManifestData))
			return false;
		ManifestData toCompare = (ManifestData) o;
		return (toCompare.manifestPath == null ? manifestPath == null : toCompare.manifestPath.equals(manifestPath))
			&& (toCompare.manifest == null ? manifest == null : toCompare.manifest.equals(manifest))
			&& (toCompare.contentsPagePath == null ? contentsPagePath == null : toCompare.contentsPagePath.equals(contentsPagePath));
	}
	
	public int hashCode(){
		int toReturn = 0;
		if(manifestPath != null) toReturn += manifestPath.hashCode();
		if(contentsPagePath != null) toReturn += contentsPagePath.hashCode();
		if(manifest != null) toReturn += manifest.hashCode();
		return toReturn;
	}
	
	/**
	 * Retrieves all organizations inside this object's manifest and puts them inside a <code>Vector</code>.
	 * The manifest is parsed from the contained path on the first call; the result is cached afterwards.
	 * @param preferredLanguage A language that may be preferable for organization titles. See 
	 * {@link Organization#getTitle(LanguageCode)} for details about the language mechanism.
	 * @return A Vector containing the identifiers and titles of each given <code>organization</code> element in the manifest of this object's course.
	 * Identifiers and titles alternate; therefore, a size of <code>2n</code> indicates that there are <code>n</code> organizations. Returns an empty vector if
	 * the manifest could not be parsed.
	 */
	public Vector retrieveOrganizations(LanguageCode preferredLanguage){
		// The empty Vector is assigned before parsing, so a failed parse is cached as an empty
		// result and never retried. preferredLanguage only takes effect on the first call.
		if(organizations == null){
			organizations = new Vector();
			try {
				doParse(LogFactory.getLog("OrganizationDeriving"));
		  	} catch(Exception e){
		  		// The dialog is modal and has no parent frame, so this call blocks until it is
		  		// dismissed.
		  		JOptionPane.showMessageDialog(null, Resources.getMessage("guiconvert.manifestdata.errorRetrievingOrganizationList", e.toString()), Resources.getMessage("guiconvert.manifestdata.errorRetrievingOrganizationListTitle"), JOptionPane.ERROR_MESSAGE);
		  	}
			if(manifest != null)
				addOrganizations(organizations, manifest, preferredLanguage);
		}
		return organizations;
	}
	
	/**
	 * Recursively add the verboses of all organizations starting from a given manifest to a given <code>Vector</code>.
	 * @param verboseList The list in which the organization verboses should be inserted.
	 * @param manifest The manifest to use as basis for running through all organizations and submanifests.
	 * @param preferredLanguage See {@link #retrieveOrganizations(LanguageCode)}
	 */
	private void addOrganizations(Vector verboseList, Manifest manifest, LanguageCode preferredLanguage){
		// Depth-first: a manifest's own organizations come before those of its submanifests. Two
		// in the root and one in a submanifest give [id1, t1, id2, t2, id3, t3], size 6.
		ListIterator tempIter = manifest.getOrganizations().organizationIterator();
		while(tempIter.hasNext()){
			Organization tempOrg = (Organization) tempIter.next();
			verboseList.add(tempOrg.getIdentifier());
			String title = tempOrg.getTitle(preferredLanguage);
			// The fallback title keeps identifiers and titles paired when an organization has no
			// title.
			if(title == null) title = "Organization";
			verboseList.add(title);
		}
		tempIter = manifest.manifestIterator();
		while(tempIter.hasNext()){
			addOrganizations(verboseList, (Manifest) tempIter.next(), preferredLanguage);
		}
	}
	
	/**
	 * Duplicates the contents of this object. The organization verbose list is duplicated as well.
	 * <br>This implementation duplicates the Strings <code>manifestPath</code>, <code>contentsPagePath</code>
	 * and the <code>Vector</code> <code>organizations</code>. The current manifest version is not copied.
	 * @return An instance of <code>ManifestData</code> that contains the same values for the supported attributes.
	 */
	public ManifestData copy(){
		// Goes through the validating constructor, so a null or blank manifestPath throws
		// IllegalArgumentException, and both paths are trimmed again. The manifest is not carried
		// over, so the copy equals the original only while the original is unparsed.
		ManifestData toReturn = new ManifestData(manifestPath, contentsPagePath); // manifestPath and contentsPagePath are Strings, i.e. immutable
		toReturn.orgToRender = orgToRender; //store reference instead of copying (instances are immutable)
		if(organizations != null)
			toReturn.organizations = new Vector(organizations); //copy the list so that changes to one do not affect the other
		return toReturn;
	}
}
