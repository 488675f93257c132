package at.jku.fim.CPSConverter.configuration;

import at.jku.fim.CPSConverter.Roadmap.RoadmapData;
import at.jku.fim.CPSConverter.util.Resources;
import at.jku.fim.ims.cps2.Metadata;
import at.jku.fim.ims.util.LanguageCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.digester.Digester;
import org.apache.commons.discovery.ResourceNameIterator;
import org.apache.commons.discovery.resource.DiscoverResources;
import org.apache.commons.discovery.resource.names.DiscoverNamesInFile;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.SimpleLog;
import org.xml.sax.SAXException;

/**
 * This class contains the configuration that is used for the current
 * conversion. It can either be set to defaults or read from a configuration
 * file.
 * </p><p>
 * This class implements the {@link ListModel} interface so it also allows to
 * work with (display) the set of {@link ManifestData} entries that describe
 * the manifests to be transformed.
 *
 */
public class ConfigurationData
 implements ListModel, ConfigurationDataPart, Cloneable {
    /**
     * Serialization version.
     * Important: UPDATE THIS WHEN CHANGING CLASS CONTENTS/BEHAVIOUR!
     */
    private static final long serialVersionUID = 2830219712435099860L;

    /** Output directory */
    private String outDir = "";

    /** Template directory */
    private String templDir = "";

    /** Title of output */
    private String title = "";

    /** Default language for metadata */
    private LanguageCode defaultLanguage = null;

    /** Default language for the gui */
    private LanguageCode languageDefault = null;

    /** The list of ManifestData entries (sets of parameters to handle each
        manifest file separately) */
    private ArrayList manifests = new ArrayList();

    /** Additional configuration data for subparts
     *  (not shown/edited in the CPS Converter, but loaded by plugins) */
    private Vector childConfigs = new Vector();

    /** Should i only accept files with a path below basedir? */
    private boolean checkOutsideBasedir = false;

    /** Do I really visit only those files, which really exist? */
    private boolean checkFilesExist = true;
    /** Should i create zip files which contain all files that have been read? */
    private boolean zipFiles = false;

    /** Should i create one big zip file containing all files? */
    private boolean zipAll = false;

    /** Should i automatically load this file the next time? */
    private boolean autoLoad = true;

    /** The currently registered ListDataListener set */
    private Set listeners = new HashSet();

    /** A set of all MetadataPages read.
     *  This is used because the same page may occur twice. This is transient
     *  and is not serialized. */
    private transient Set metadataPages = null;

    /** The name of the configuration subpart resource file */
    private final static String CONFIG_SUBPART_RESOURCE_FILE
        = "resources/CPSConverter.ConfigurationParts";

    /**
     * Create a new ConfigurationData object, initialize to default values
     * (see the field declarations).
     * </p>
     * Additional ConfigurationDataParts for Plugins (classes implementing
     * {@link ConfigurationDataPart}) will be dynamically added.
     *
     * @see #childConfigs
     * @see #checkOutsideBasedir
     * @see #checkFilesExist
     * @see #zipFiles
     * @see #zipAll
     * @see #autoLoad
     * @see #listeners
     */
    public ConfigurationData() {
        // Every copy of the resource file visible to the context class loader is read, for example
        // one per plugin jar. Each line names one subpart class.
        DiscoverResources resInstance = new DiscoverResources();
        resInstance.addClassLoader(Thread.currentThread().
                                   getContextClassLoader());
        ResourceNameIterator rni
            = new DiscoverNamesInFile(resInstance).
                findResourceNames(CONFIG_SUBPART_RESOURCE_FILE);
        while (rni.hasNext()) {
            String resName = rni.nextResourceName();
            try {
                // Class.forName resolves through this class's own loader, not the context loader
                // used above to find the file.
                Class resClass = Class.forName(resName);
                // Listed classes that do not implement ConfigurationDataPart are skipped without a
                // log entry.
                if (ConfigurationDataPart.class.isAssignableFrom(resClass)) {
                    // newInstance needs an accessible no-argument constructor. Since addSubPart
                    // replaces by class, a class listed twice ends up as one part.
                    addSubPart((ConfigurationDataPart)
                               resClass.newInstance());
                }
            }
            catch (ClassNotFoundException nf) {
                // A failing entry is logged and skipped, and the remaining entries still load.
                // Exceptions thrown by the subpart's own constructor are not caught here.
                LogFactory.getLog(getClass()).
                    error("Could not load configuration subpart class "
                          + resName);
            }
            catch (InstantiationException ie) {
                LogFactory.getLog(getClass()).
                    error("Could not create object of configuration subpart "
                          + "class " + resName);
            }
            catch (IllegalAccessException ae) {
                LogFactory.getLog(getClass()).
                    error("Could not access configuration subpart class "
                          + resName);
            }
        }
        // This must run here, because the field is transient and would otherwise stay null, and
        // addMetadataPage needs the set. After deserialization, the set is null again until this
        // is called.
        clearMetadataPages();
    }

    /**
     * Reset the set of MetadataPage objects and their unique IDs.
     */
    public void clearMetadataPages() {
        metadataPages = new HashSet();
        // resetUniqueID is called on the class, so the numbering restarts for every
        // ConfigurationData, not just this one.
        MetadataPage.resetUniqueID();
    }

    /**
     * Add a new MetadataPage, or reuse an existing one.
     *
     * @param title the desired title of the page
     * @param metadataSpec the metadata specifications to use (required!)
     * @return the corresponding MetadataPage object
     */
    public MetadataPage addMetadataPage(String title,
                                        Metadata[] metadataSpec) {
        if ((title == null) || (title.length() < 1)) {
            throw new IllegalArgumentException("Title required!");
        }
        if ((metadataSpec == null) || (metadataSpec.length < 1)) {
            throw new IllegalArgumentException("Metadata pages required!");
        }
        MetadataPage newPage = new MetadataPage(title, metadataSpec);
        MetadataPage foundPage = null;
        // The check relies on MetadataPage's equals and hashCode. When an equal page is already
        // present, that instance is returned so callers share one object and one ID. The new page
        // is then dropped without an ID.
        if (metadataPages.contains(newPage)) {
            // Reuse the equal page that is already present
            Iterator pi = metadataPages.iterator();
            while ((foundPage == null) && (pi.hasNext())) {
                MetadataPage present = (MetadataPage)pi.next();
                if (present.equals(newPage)) {
                    foundPage = present;
                }
            }
        }
        else {
            metadataPages.add(newPage);
            // An ID is assigned only to pages that actually enter the set, so only distinct pages
            // consume IDs.
            newPage.setUniqueID();
            foundPage = newPage;
        }
        return foundPage;
    }

    /**
     * Get the set of MetadataPage objects
     */
    public Set getMetadataPages() {
        return metadataPages;
    }

    /**
     * Set the 'auto-load on start-up' property
     */
    public void setAutoLoad(boolean newAutoLoad) {
        autoLoad = newAutoLoad;
    }

    /**
     * Get the 'auto-load on start-up' property
     */
    public boolean autoLoad() {
        return autoLoad;
    }

    /**
     * Get the default language
     *
     * @return the metadata default language, or the gui default language
     *     if none is set
     */
    public LanguageCode getDefaultLanguage() {        
        // When no metadata language is set, the GUI language is used. The result is null only if
        // both are unset.
        LanguageCode toRet = defaultLanguage;
        if (toRet == null) {
            toRet = languageDefault;
        }
        return toRet;
    }

    /**
     * Set or clear the default language.
     *
     * @param lang the new default language for metadata, can be null
     *     to not set a default language
     */
    public void setDefaultLanguage(LanguageCode lang) {
        if (lang == null) {
            defaultLanguage = null;
        } else {
            defaultLanguage = lang;
        }
    }


    /**
     * Set or clear the default language.
     *
     * @param lang the new default language iso-code, can be null or an empty
     *     string to clear the default language.
     */
    public void setDefaultLanguage(String lang) {
        // Null or empty clears the language. An invalid code is only logged, and the previous
        // value is kept.
        if ((lang == null) || (lang.length() < 1)) {
            defaultLanguage = null;
        } else {
            try {
                defaultLanguage = new LanguageCode(lang);
            } catch (IllegalArgumentException iae) {
                LogFactory.getLog("ConfigurationData").error
                    (iae.getMessage());
            }
        }
    }

    /**
     * Set the roadmap's aggregation level given at the top level of a configuration file.
     *
     * @param level "all" or a number, as the roadmap part reads it
     */
    public void setAggregationLevelForRoadmap(String level) {
        ((RoadmapData)getChildConfig(RoadmapData.class)).setAggregationLevelForRoadmap(level);
    }


    /**
     * Set or clear the default language for the gui
     *
     * @param lang the new default language iso-code
     */
    public void setLanguageDefault(LanguageCode lang) {
        languageDefault = lang;
    }



    /**
     * Get a child configuration. If not yet existing, it will be created.
     *
     * @param type a class, which must be a {@link ConfigurationDataPart}.
     *     If there is not already one attached object of this type, it will
     *     be created by calling this class's default constructor.
     * @return existing or newly attached {@link ConfigurationDataPart}
     *     object as requested.
     */
    public ConfigurationDataPart getChildConfig(Class type) {
        ConfigurationDataPart toUse = null;

        Iterator ci = childConfigs.iterator();
        // Assumes here that there is aways only one such object/class
        while ((toUse == null) && (ci.hasNext())) {
            Object o = ci.next();
            // Only an exact class match counts; a subclass is not found. This is the same rule
            // addSubPart uses.
            if (o.getClass().equals(type)) {
                toUse = (ConfigurationDataPart) o;
            }
        }
        if (toUse == null) {
            try {
                Object o = type.newInstance();
                if (o instanceof ConfigurationDataPart) {
                    toUse = (ConfigurationDataPart) o;
                    addSubPart(toUse);
                } else {
                    // This is thrown inside the try block, so the Throwable handler below catches
                    // it. The caller sees "could not be created" with this message appended.
                    throw new IllegalArgumentException("Class "
                              + type.getName()
                              + " is not a ConfigurationDataPart!");
                }
            } catch (Throwable e) {
                // Every failure, including Errors and exceptions from the constructor, leaves as
                // IllegalArgumentException.
                throw new IllegalArgumentException("Class "
                              + type.getName()
                              + " could not be created: " + e);
            }
        }
        return toUse;
    }

    /**
     * Iterate over all child configurations.
     *
     * @return an {@link Iterator} of all child configurations.
     */
    public Iterator childConfigIterator() {
        return childConfigs.iterator();
    }

    /**
     * Get the checkOutsideBasedir attribute. This defines whether i should
     * only accept files with a path below basedir.
     */
    public boolean checkOutsideBasedir() {
        return checkOutsideBasedir;
    }

    /**
     * Set the checkOutsideBasedir attribute.
     *
     * @param newValue the new value to set the attribute to
     */
    public void setCheckOutsideBasedir(boolean newValue) {
        checkOutsideBasedir = newValue;
    }

    /**
     * Get the checkFilesExist attribute. This defines whether  really
     * visit only those files, which really exist.
     */
    public boolean checkFilesExist() {
        return checkFilesExist;
    }

    /**
     * Set the checkFilesExist attribute.
     *
     * @param newValue the new value to set the attribute to
     */
    public void setCheckFilesExist(boolean newValue) {
        checkFilesExist = newValue;
    }

    /**
     * Get the zipFiles attribute. This defines whether i create zip files
     * which only contain all those files that have been read.
     */
    public boolean zipFiles() {
        return zipFiles;
    }

    /**
     * Set the zipFiles attribute.
     *
     * @param newValue the new value to set the attribute to
     */
    public void setZipFiles(boolean newValue) {
        zipFiles = newValue;
    }

    /**
     * Get the zipAll attribute. This defines whether i should create one big
     * zip file with all files.
     */
    public boolean zipAll() {
        return zipAll;
    }

    /**
     * Set the zipAll attribute.
     *
     * @param newValue the new value to set the attribute to
     */
    public void setZipAll(boolean newValue) {
        zipAll = newValue;
    }

    /**
     * Set the output directory.
     *
     * @param newDir the new name of the directory to write the resulting
     *     XML files to.
     */
    public void setOutputDir(String newDir) {
	// A null argument throws a NullPointerException at trim. For example, " out " becomes "out"
	// plus File.separator, while an empty string stays empty and gets no separator.
	String n = newDir.trim();

	//ends in a file.Separator, go on
	if (!n.endsWith(File.separator) && n.length() > 0) {
	    n = n + File.separator;
	}
        // The value is already normalized, so toDir in toXML leaves it unchanged.
        outDir = n;
    }

    /**
     * Get the output directory.
     *
     * @return the name of the directory to write the resulting XML files to
     */
    public String getOutputDir() {
        return outDir;
    }

    /**
     * Set the template directory.
     *
     * @param newDir the new name of the directory to look for template files
     *     in.
     */
    public void setTemplateDir(String newDir) {
	String n = newDir.trim();

	//ends in a file.Separator, go on
	if (!n.endsWith(File.separator) && n.length() > 0) {
	    n = n + File.separator;
	}
	templDir = n;
    }

    /**
     * Get the tempate directory.
     *
     * @return the name of the directory to look for template files in
     */
    public String getTemplateDir() {
        return templDir;
    }

    /**
     * Set the title of the manifest listing to create or the name of the .html
     * file to create.
     *
     * @param newTitle the new title
     */
    public void setTitle(String newTitle) {
	title = newTitle;
    }

    /**
     * Get the title to use for the manifest listing (or to be used as name
     * of the .html file to create).
     */
    public String getTitle() {
	return title;
    }

    /**
     * Write this configuration as an (UTF-8 encoded) XML stream.
     *
     * @param collectToMe the StringBuffer to which the data should be
     *     appended
     */
    public void toXML(StringBuffer collectToMe) {
        // The declaration promises UTF-8, but this only builds characters. Whoever writes the
        // buffer out must encode it as UTF-8.
        collectToMe.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        collectToMe.append
           ("<cf:CPS-Converter-Configuration configVersion=\"1.1\"");
        // Attribute names must match the String setters reached through addSetProperties:
        // checkFiles to setCheckFiles, and zipFiles, zipAll, autoLoad and checkOutsideBasedir
        // likewise. Renaming either side breaks reading a written file back.
        collectToMe.append(" checkFiles=\""
                           + (checkFilesExist ? "true" : "false")
                           + "\"");
        collectToMe.append(" zipFiles=\""
                           + (zipFiles ? "true" : "false")
                           + "\"");
        collectToMe.append(" zipAll=\""
                           + (zipAll ? "true" : "false")
                           + "\"");
        collectToMe.append(" autoLoad=\""
                           + (autoLoad ? "true" : "false")
                           + "\"");
        collectToMe.append
            (" checkOutsideBasedir=\""
             + (checkOutsideBasedir ? "true" : "false")
             + "\"");
        collectToMe.append(" xmlns:cf=\"http://www.fim.uni-linz.ac.at/Emerald/Konverter/ConfigurationFile\">\n");
        collectToMe.append("<configurationparts>\n");
        // Each child writes itself inside configurationparts. This matches the prefix handed to
        // the subparts' rules in addDigesterRules.
        Iterator ci = childConfigs.iterator();
        while (ci.hasNext()) {
            ConfigurationDataPart child = (ConfigurationDataPart) ci.next();
            child.toXML(collectToMe);
        }
        collectToMe.append("</configurationparts>\n");
        // Only the metadata language is written, never the GUI fallback. Reading back then leaves
        // defaultLanguage null.
        if (defaultLanguage != null) {
            collectToMe.append("<defaultLanguage>"
                               + defaultLanguage + "</defaultLanguage>\n");
        }
        collectToMe.append("<title>" + toXML(title) + "</title>\n");
        collectToMe.append
            ("<templateDirectory>" + toXML(toDir(templDir))
             + "</templateDirectory>\n");
        collectToMe.append
            ("<outputDirectory>" + toXML(toDir(outDir))
             + "</outputDirectory>\n");
        collectToMe.append("<manifests>\n");
        Iterator mi = manifests.listIterator();
        while (mi.hasNext()) {
            ManifestData md = (ManifestData) mi.next();
            collectToMe.append
                ("<manifest><path>" + toXML(md.getPath()) + "</path>");

            // Null and empty values are both left out, so both read back as "not set" and the
            // setter is never called.
            if ((md.getContentsPage() != null)
                && (md.getContentsPage().length() > 0)) {
                collectToMe.append
                    ("<contentsPage>"
                     + toXML(md.getContentsPage())
                     + "</contentsPage>");
            }
            if ((md.getOrganizationToRender() != null)
                && (md.getOrganizationToRender().length() > 0)) {
                collectToMe.append
                    ("<organizationToRender>"
                     + toXML(md.getOrganizationToRender())
                     + "</organizationToRender>");
            }
            collectToMe.append("</manifest>\n");
        }
        collectToMe.append("</manifests>\n</cf:CPS-Converter-Configuration>\n");
    }

    /**
     * If necessary modify the directory name so that it ends with a separator.
     *
     * @param toModify the directory name
     * @return the directory name with a separator at the end
     */
    private String toDir(String toModify) {
        String n = toModify.trim();
        if (!n.endsWith(File.separator) && n.length() > 0) {
	    n = n + File.separator;
	}
        return n;
    }

    /**
     * Do the required quoting of all strings that may be part of the XML file.
     *
     * @param toQuote the input string, usually the value of a variable.
     * @return the same string after processing by the required quoting
     *    mechanisms
     */
    protected String toXML(String toQuote) {
        // The ampersand must be replaced first. Otherwise the "&" in "&lt;" and "&gt;" would be
        // escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c". replaceAll takes a regular
        // expression, but none of these three characters is special in one.
        return toQuote.replaceAll("&", "&amp;")
              .replaceAll("<", "&lt;")
              .replaceAll(">", "&gt;");
    }

    /**
     * Read and parse the configuration data from the XML file.
     * If you do happen to load several files, no reset is done - the data
     * from the single files are merged together.
     *
     * @param from The stream to read from
     * @exception IOException if there are problems reading from the
     *     stream
     * @exception SAXException if the parser returns any errors, or
     *     validation errors occur
     */
    public void parse(InputStream from)
      throws IOException, SAXException {
        Digester digester = new Digester(); // SAX parser
        
        SimpleLog logger = new SimpleLog("ConfigurationData");
        logger.setLevel(SimpleLog.LOG_LEVEL_ERROR);
        
        digester.setLogger(logger);
        // Namespace awareness is required because addDigesterRules registers every pattern under
        // the configuration namespace URI. The patterns use local names without the "cf:" prefix.
        digester.setNamespaceAware(true);
        digester.setValidating(true);

        // Set the schema to use
        URL schemaURL = getClass().getClassLoader().
            getResource("schemata/ConfigurationFile.xsd");
        // The schema is looked up on the class path first. Without it, the parser is asked to
        // validate against the schema the document itself refers to.
        if (schemaURL != null) {
            digester.setSchema(schemaURL.toString());
        }
        else {
            // Fall back to the parser's own schema validation
            try {
                digester.setFeature
                    ("http://apache.org/xml/features/validation/schema",
                     true);
            }
            catch (ParserConfigurationException pe) {
                logger.error(Resources.getMessage
                             ("guiconvert.configurationfile.schemaMissing"));
                // If even that feature is unsupported, validation is switched off entirely and the
                // file is read unvalidated.
                digester.setValidating(false);
            }
        }

        // This object must be at the bottom of the Digester stack. addSetProperties and the call
        // rules for top-level elements act on it, and addSetNext hands each finished ManifestData
        // to its addManifest.
        digester.push(this);
        addDigesterRules("", digester);
        // Parsing merges into the current state and never resets it. Manifests are appended after
        // any already present, and scalar values are overwritten only when the file carries them.
        digester.parse(from);

        // Listeners hear about the whole file once, here, because addManifest does not notify. If
        // parse throws, this is skipped, although manifests added before the error stay in the
        // list.
        notifyListeners();
    }


    // ====== ********************* ====== //
    // ====== /Digester setters/     ====== //
    // ====== ********************* ====== //

    /**
     * Set the checkFiles attribute. True if the value is 'true' (ignoring
     * case) or '1'.
     *
     * @param newValue the new value to set the attribute to
     */
    public void setCheckFiles(String newValue) {
        // Only "true" in any case, or "1", gives true. Anything else, including "yes", gives
        // false, and null throws.
        checkFilesExist = newValue.equalsIgnoreCase("true")
            || newValue.equals("1");
    }

    /**
     * Set the checkOutsideBasedir attribute.
     *
     * @param newValue the new value to set the attribute to
     */
    public void setCheckOutsideBasedir(String newValue) {
        checkOutsideBasedir = newValue.equalsIgnoreCase("true")
            || newValue.equals("1");
    }

    /**
     * Set the 'auto-load on start-up' property
     *
     * @param newAutoLoad the new value to set the attribute to
     */
    public void setAutoLoad(String newAutoLoad) {
        autoLoad = newAutoLoad.equalsIgnoreCase("true")
            || newAutoLoad.equals("1");
    }

    /**
     * Set the zipFiles attribute.
     *
     * @param newValue the new value to set the attribute to
     */
    public void setZipFiles(String newValue) {
        zipFiles = newValue.equalsIgnoreCase("true")
            || newValue.equals("1");
    }

    /**
     * Set the zipAll attribute.
     *
     * @param newValue the new value to set the attribute to
     */
    public void setZipAll(String newValue) {
        zipAll = newValue.equalsIgnoreCase("true")
            || newValue.equals("1");
    }

    /**
     * Add a new manifest to process. Called by the Digester rules.
     *
     * @param toAdd the new  manifest
     */
    public void addManifest(ManifestData toAdd) {
        // No listener is notified here; parse notifies once at the end.
        manifests.add(toAdd);
    }
    
    // ====== ************************* ======== //
    // ======= /ListModel Interface/   ======== //
    // ====== ************************* ======== //

    /**
     * Register a new listener for "changes" in the entry list.
     *
     * @param listener the new listener
     */    
    public void addListDataListener(ListDataListener listener) {
        listeners.add(listener);
    }

    /**
     * Get the element of the entry list at index.
     * See {@link ListModel#getElementAt}
     *
     * @param index the position in the list
     * @return the element
     */
    public Object getElementAt(int index) {
        return manifests.get(index);
    }
    
    /**
     * Get the number of elements in the entry list.
     * See {@link ListModel#getSize}
     *
     * @return the number of elements
     */    
    public int getSize() {
        return manifests.size();
    }
    
    /**
     * Remove the given listener from the list.
     * See {@link ListModel#removeListDataListener}
     *
     * @param listener the listener to remove
     */    
    public void removeListDataListener(ListDataListener listener) {
        listeners.remove(listener);
    }
    
    // ====== ************************* ======== //
    // ======= /Manifest handling/     ======== //
    // ======= /e.g. ListModel       / ======== //
    // ====== ************************* ======== //

    /**
     * Informs every listener that the list has changed.
     */
    private void notifyListeners() {
        // The listeners live in a HashSet, so they are called in no fixed order.
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            ((ListDataListener)i.next()).
                contentsChanged(new ListDataEvent(this,
                                                  ListDataEvent.CONTENTS_CHANGED,
                                                  0,
                                                  manifests.size()));
        }
    }

    /**
     * Returns the manifest at the given list index.
     *
     * @param idx the position in the list
     * @return the manifest
     */    
    public ManifestData getManifest(int idx) {
        ManifestData toRet = null;
        // The valid range is 0 to size-1, so an empty list rejects every index.
        if ((idx >= 0) && (idx < manifests.size())) {
            toRet = (ManifestData) manifests.get(idx);
        }
        else {
            throw new IllegalArgumentException("Illegal index"
                                               + idx
                                               + ": must be between 0 and "
                                               + (manifests.size() - 1)
                                               + "!");
        }
        return toRet;
    }

    /**
     * Changes the manifest at the given list index. The new manifest
     * replaces the old in its place in the list. No element is moved
     * in the list.
     *
     * @param idx the position in the list
     * @param newEntry the new entry at this index
     */    
    public void setManifest(int idx, ManifestData newEntry) {
        // A null entry is rejected before the index is checked. Unlike insert and remove, this
        // method does not notify listeners.
        if (newEntry == null) { 
            throw new IllegalArgumentException("Manifest must be provided!");
        }
        else if ((idx >= 0) && (idx < manifests.size())) {
            manifests.set(idx, newEntry);
        }
        else {
            throw new IllegalArgumentException("Illegal index:"
                                               + idx
                                               + " must be between 0 and "
                                               + manifests.size()
                                               + "!");
        }
    }

    /**
     * Insert a new manifest into the list at the given position.
     *
     * @param idx the position in the list
     * @param newEntry the entry to insert
     */
    public void insertManifest(int idx, ManifestData newEntry) {
        // An index equal to the size appends at the end.
        if ((idx >= 0) && (idx <= manifests.size())) {
            manifests.add(idx, newEntry);
            notifyListeners();
        }
        else {
            throw new IllegalArgumentException("Illegal index "
                                               + idx
                                               + ": must be between 0 and "
                                               + manifests.size() + "!");
        }
    }

    /**
     * Remove a manifest at the given list index.
     *
     * @param idx the position in the list of what to remove
     */    
    public void removeManifest(int idx) {
        // Later entries move down by one position.
        if ((idx >= 0) && (idx < manifests.size())) {
            manifests.remove(idx);
            notifyListeners();
        }
        else {
            throw new IllegalArgumentException("Illegal index "
                                               + idx
                                               + ": must be between 0 and "
                                               + (manifests.size() - 1)
                                               + "!");
        }
    }

    /**
     * Get the manifests as array.
     *
     * @return all manifests
     */
    public ManifestData[] getManifestArray() {
        // The array is a snapshot of the list, but its elements are the same ManifestData objects
        // as in the list.
        ManifestData[] array = new ManifestData[manifests.size()];
        for (int i = 0; i < manifests.size(); i++) {
            array[i] = (ManifestData) manifests.get(i);
        }
        return array;
    }

    // ====================== ************** ======================
    // ====== /ConfigurationDataPart/ ========
    // ====================== ***************** ======================

    /** Add a sub-part */
    public void addSubPart(ConfigurationDataPart newSubPart) {
        // Find out if present
        boolean present = false;
        // At most one part is kept per exact class. A newcomer of the same class takes the old
        // part's position, and the old part's parent link is cleared first.
        for (int i = 0; (!present) && (i < childConfigs.size()); i++) {
            if (childConfigs.get(i).getClass().
                equals(newSubPart.getClass())) {
                // Remove old link
                ((ConfigurationDataPart) childConfigs.get(i)).setParent(null);
                childConfigs.set(i, newSubPart);
                present = true;
            }
        }
        if (!present) {
            childConfigs.add(newSubPart);
        }
        // The parent is set in both cases, whether the part was appended or replaced an existing
        // one.
        newSubPart.setParent(this);
    }

    /** Get the parent, always null here. */
    public ConfigurationDataPart getParentPart() {
        // I am the top-level part
        return null;
    }

    /** Always throws, as this is the top level part. Use
     *  {@link #addSubPart(ConfigurationDataPart)} to actually
     *  add a part, this will update the reference to the parent! */
    public void setParent(ConfigurationDataPart newParent) {
        // Because this always throws, a ConfigurationData cannot be attached as a sub-part of
        // another: addSubPart would fail at this call.
        throw new IllegalStateException
            ("This is the top level part!");
    }

    /** Get a deep copy of myself (but without parent/children link) */
    public ConfigurationDataPart copy() {
        ConfigurationData toRet = null;
        try {
            // super.clone copies every field shallowly. Only manifests and childConfigs are
            // replaced below, so the copy shares the listeners set and metadataPages with this
            // object.
            toRet = (ConfigurationData) super.clone();
        } catch (CloneNotSupportedException cce) {
            // Should never happen!
        }

        // ManifestData is mutable, so I really have to copy them!
        toRet.manifests = new ArrayList();
        Iterator mi = manifests.iterator();
        while (mi.hasNext()) {
            ManifestData orig = (ManifestData) mi.next();
            toRet.manifests.add(orig.copy());
        }
        toRet.childConfigs = new Vector();
        mi = childConfigs.iterator();
        while (mi.hasNext()) {
            ConfigurationDataPart orig = (ConfigurationDataPart) mi.next();
            // Children are copied without addSubPart, so setParent is not called for the copies
            // here.
            toRet.childConfigs.add(orig.copy());
        }
        return toRet;
    }
    
    /**
     * Get the panel to configure this (sub-)part. In this case, the root
     * panel
     */
    public ConfigurationPanel getPanel() {
        // A new panel is created on every call.
        return new ConverterConfigurationPanel();
    }

    // ====================== ************** ======================
    // ====== /Main        / ======
    // ====================== ***************** ======================

    /**
     * Main method. Expects one argument, which is a valid configuration file
     * name, and reads and dumps the data to the standard output.
     */
    public static void main(String[] args) {
        System.out.println("Testing ConfigurationData\n(c) 2003 by Example Author for\n    Example Institute\n    Example University\n\n");
        // Exit codes: 1 for bad usage, 2 for an IO error, 3 for an XML error.
        if (args.length != 1 || args[0].length() < 1) {
            System.out.println("Configuration file parameter missing!\nUsage: java at.jku.fim.CPSConverter.configuration.ConfigurationData <configuration file>\n");
            System.exit(1);
        }
        ConfigurationData myData = new ConfigurationData();
        try {
            myData.parse(new FileInputStream(args[0]));
        }
        catch(IOException ie) {
            System.out.println("IO error during parsing: " + ie.toString());
            System.exit(2);
        }
        catch (SAXException se) {
            System.out.println("Error parsing XML data: " + se.toString());
            System.exit(3);
        }
        System.out.println("Data parsed successfully. Dumping content as XML:\n\n");
        StringBuffer text = new StringBuffer();
        myData.toXML(text);
        System.out.println(text.toString());
    }



    // ====================== ************** ======================
    // ====== /Digester    / ======
    // ====================== ***************** ======================

    /**
     * Add the Digester rules for configuration files to the given Digester
     * instance. The attributes of the root element are parsed via
     * {@link Digester#addSetProperties(String)}. The rules of all
     * registered configuration subparts are added too.
     *
     * @param prefix the prefix for the call rules (not used here)
     * @param d the Digester instance to use
     */
    public static void addDigesterRules(String prefix, Digester d) {
        // RuleNamespaceURI is used to set the namespace of the rules
        // added w/out the prefix 'setNamespaceAware'
        d.setRuleNamespaceURI("http://www.fim.uni-linz.ac.at/Emerald/Konverter/ConfigurationFile");
        d.addSetProperties("CPS-Converter-Configuration");

        d.addCallMethod("CPS-Converter-Configuration/"
                        + "aggregationLevelForRoadmap",
                        "setAggregationLevelForRoadmap", 0);
        // With zero parameters, the element's body text is passed as a single String. That selects
        // setDefaultLanguage(String), not the LanguageCode overload.
        d.addCallMethod("CPS-Converter-Configuration/defaultLanguage",
                        "setDefaultLanguage", 0);
        d.addCallMethod("CPS-Converter-Configuration/title",
                        "setTitle", 0);
        d.addCallMethod("CPS-Converter-Configuration/templateDirectory",
                        "setTemplateDir", 0);
        d.addCallMethod("CPS-Converter-Configuration/outputDirectory",
                        "setOutputDir", 0);

        // A manifest entry.
        d.addObjectCreate
            ("CPS-Converter-Configuration/manifests/manifest",
             ManifestData.class);
        d.addSetNext("CPS-Converter-Configuration/manifests/manifest",
                     "addManifest");
        d.addCallMethod("CPS-Converter-Configuration/manifests/manifest/path",
                        "setPath", 0);
        d.addCallMethod("CPS-Converter-Configuration/manifests/manifest/"
                        + "contentsPage",
                        "setContentsPage", 0);
        d.addCallMethod("CPS-Converter-Configuration/manifests/manifest/"
                        + "organizationToRender",
                        "setOrganizationToRender", 0);

        // Now go for the subparts, registered in the resource file.
        DiscoverResources resInstance = new DiscoverResources();
        resInstance.addClassLoader(Thread.currentThread().
                                   getContextClassLoader());
        ResourceNameIterator rni
            = new DiscoverNamesInFile(resInstance).
                findResourceNames(CONFIG_SUBPART_RESOURCE_FILE);
        while (rni.hasNext()) {
            String resName = rni.nextResourceName();
            try {
                Class resClass = Class.forName(resName);
                if (ConfigurationDataPart.class.isAssignableFrom(resClass)) {
                    // getDeclaredMethod finds only methods declared in that class itself, not
                    // inherited ones. Invoking with a null target works only for a static method.
                    Method m = resClass.getDeclaredMethod
                        ("addDigesterRules",
                         new Class[] { String.class,
                                       Digester.class });
                    // The prefix ends in "/" so a subpart can append its own element names
                    // directly. For example, "CPS-Converter-Configuration/configurationparts/"
                    // plus its element name gives the full pattern.
                    m.invoke(null, new Object[]
                                   { "CPS-Converter-Configuration/"
                                     + "configurationparts/",
                                     d });
                }
            }
            catch (ClassNotFoundException nf) {
                LogFactory.getLog(ConfigurationData.class).
                    error("Could not load configuration subpart class "
                          + resName);
            }
            catch (NoSuchMethodException nse) {
                LogFactory.getLog(ConfigurationData.class).
                    error("Method 'addDigesterRules' not found in "
                          + "configuration subpart class "
                          + resName);
            }
            catch (IllegalAccessException ae) {
                LogFactory.getLog(ConfigurationData.class).
                    error("Could not access configuration subpart class "
                          + resName);
            }
            catch (InvocationTargetException ite) {
                LogFactory.getLog(ConfigurationData.class).
                    error("Could not call 'addDigesterRules' for configuration "
                          + "subpart class "
                          + resName + ": " + ite.getMessage());
            }
            catch (Exception e) {
                // Anything else, such as a NullPointerException from a non-static method invoked
                // with null, is logged too. Rules for the remaining classes are still added.
                LogFactory.getLog(ConfigurationData.class).
                    error("Error creating rules for "
                          + "configuration subpart class "
                          + resName + ": " + e.toString());
            }
        }
    }
}
