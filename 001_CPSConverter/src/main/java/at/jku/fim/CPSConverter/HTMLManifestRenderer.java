/*
 * Fills an HTML template line by line: a comment that ends a line is read as a tag, and the tag is
 * replaced by generated output written to a file in the output dir. Tags cover titles,
 * customization text and images, XSLT-rendered metadata, a keyword index, a roadmap image with map
 * and XML, and a navigation menu. The menu is written as applet parameters, DHTML script calls or
 * plain HTML, each built by its own recursive walk over an organization's items. Parameters read
 * from a navigation or index tag are kept in fields, which the walks and contentLink then read.
 * Item visibility comes from shouldRender together with the inheritInvisibility compatibility
 * setting, and stylesheet transformers are cached statically by path.
 */
package at.jku.fim.CPSConverter;

import at.jku.fim.CPSConverter.Roadmap.RoadmapRenderer;
import at.jku.fim.CPSConverter.Roadmap.SimpleRenderer;
import at.jku.fim.CPSConverter.Roadmap.SugiyamaRenderer;
import at.jku.fim.CPSConverter.configuration.CompatibilityData;
import at.jku.fim.CPSConverter.configuration.ConfigurationData;
import at.jku.fim.CPSConverter.configuration.CustomizationData;
import at.jku.fim.CPSConverter.configuration.ManifestData;
import at.jku.fim.CPSConverter.configuration.MetadataPage;
import at.jku.fim.CPSConverter.index.DefinitionListRenderer;
import at.jku.fim.CPSConverter.index.IndexData;
import at.jku.fim.CPSConverter.util.Resources;
import at.jku.fim.ims.cps2.Item;
import at.jku.fim.ims.cps2.Metadata;
import at.jku.fim.ims.cps2.Organization;
import at.jku.fim.ims.cps2.Resource;
import at.jku.fim.ims.cps2.metadata.HasMetadata;
import at.jku.fim.ims.cps2.metadata.HasTitle;
import at.jku.fim.ims.util.LanguageCode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Renderer class for rendering HTML ouput. Allows the rendering of multiple manifests
 * to one menu file.
 * @see ManifestRenderer
 **/
public class HTMLManifestRenderer extends ManifestRenderer {
    /**
     * Link target written into every menu and index link. It is set from the "target" parameter of
     * a NAVIGATION or KEYWORD_INDEX tag and keeps its value for later lines and later render calls
     * on this instance.
     */
    private String targetFrame = null;
    
    /**
     * Base name of the generated per-manifest contents page, with the extension split off into
     * contentExtension. contentLink uses it when a manifest has no contents page of its own. A
     * NAVIGATION tag without "content" sets it to "Contents".
     */
    private String contentFile = null;
    /**
     * Extension of the contents page including its dot, such as ".htm". It is taken from the first
     * dot of the "content" parameter and defaults to ".htm" when that parameter has no dot after
     * its first character.
     */
    private String contentExtension = null;
    
    /**
     * Base name of the metadata pages, from the "metadatapage" parameter. When it is null, none of
     * the menu writers emit metadata links or register metadata pages. Link names have the form
     * prefix_uniqueID + metadataSuffix.
     */
    private String metadataPagePrefix = null;
    /**
     * Extension appended to metadata page links. For "meta.html" the prefix becomes "meta" and
     * this becomes ".html". It is ".htm" when the parameter has no dot after its first character
     * or is absent.
     */
    private String metadataSuffix = null;
    
    /**
     * Set by INDEX_PAGE_LINK_START when the index is not created, and cleared by
     * INDEX_PAGE_LINK_END. It suppresses only the text that precedes a tag comment on the same
     * line. Lines without a trailing comment, and all tag output, are still written. It is not
     * reset at the start of render, so an unmatched start tag carries over to the next call.
     */
    private boolean withinIndexLink = false;
    
    /** The transformer cache caches the transformers used for rendering metadata,
     * keyed by the path of the stylesheet.
     **/
    private static Hashtable transformerCache = new Hashtable();
    
    /**
     * Only hands the configuration and log to the superclass. Every field above stays null or
     * false until a tag in a template sets it.
     */
    public HTMLManifestRenderer(ConfigurationData config, Log log) {
        super(config, log);
    }
    
    /** Renders a single navigation file from the given template into the
     * output dir.
     *
     * @param manifests The manifests from which the navigation file should be
     * rendered.
     * @param source The source for the nav file. Can be null. Either one
     * HasTitle, one HasMetadata or a MetadataPage. All other
     * types will be ignored.
     * @param template The template according to which the nav file should be
     * rendered.
     * @param templateNumber The number of the template, used for the
     * MULTITEMPLATE_SUFFIX tag.
     * @param outputFileName The name of the output file relative to the output dir.
     **/
    public void render(ManifestData manifests[], Object source,
            BufferedInputStream template, int templateNumber, String outputFileName) throws IOException {
        // Fetched once per call and read by the WEBUI_* tags for the title, subtitle, text and
        // image names.
        CustomizationData cd = (CustomizationData)getConfig().getChildConfig(CustomizationData.class);
        
        PrintWriter out = null;
        
        // The file is opened before the manifest check. An existing file with this name is
        // therefore truncated even when the IllegalArgumentException below is thrown, and the
        // finally block then closes it.
        out = new PrintWriter(new FileWriter(getConfig().getOutputDir() + outputFileName));
        // Each readLine result is one unit for tag detection, so a tag is recognised only when its
        // comment ends the returned line.
        BufferedReader buff = new TagReader(new InputStreamReader(template));
        try {
        
            // Precondition: at least one manifest. The NAVIGATION and ROADMAP tags index and
            // iterate this array.
            if(manifests == null || manifests.length < 1)
                throw new IllegalArgumentException("At least one manifest must be provided!");
        
            // meta holds one element for a HasMetadata source and the page's array for a
            // MetadataPage. For any other source, or for null, it stays null. A METADATA tag then
            // fails its branch test and falls through to the final else, which writes the comment
            // back unchanged.
            Metadata[] meta = null;
            if(source != null && source instanceof HasMetadata) {
                meta = new Metadata[1];
                meta[0] = ((HasMetadata)source).getMetadata();
            } else if(source != null && source instanceof MetadataPage) {
                meta = ((MetadataPage)source).getMetadatas();
            }
        
            // str holds one template line at a time; it becomes null at end of input, which ends
            // the loop.
            String str = null;
        
            while ((str = buff.readLine()) != null) {
                // These values are reset for every line so that a tag name or its parameters never
                // carry over from the previous line.
                String comment = "";
                String tagParams = "";
                String tagName = "";
            
                // Check if the string could contain a comment
                int startPos = str.indexOf("<!--");
                // Only a comment that closes the line counts. "<td><!-- TITLE -->" prints "<td>",
                // yields comment " TITLE ", tagName "TITLE" and empty tagParams. "<!-- x --> text"
                // is printed verbatim and is not treated as a tag.
                if(startPos >= 0 && str.endsWith("-->")) {
                    // Make sure that the text before the comment is only appended
                    // when we aren't in an indexlink.
                    if(!withinIndexLink)
                        out.print(str.substring(0, startPos));
                
                    // clip comment String
                    comment = str.substring(startPos + 4, str.length() - 3);
                
                    // Get tag name
                    StringTokenizer pat = new StringTokenizer(comment.trim());
                    // An empty comment such as "<!---->" has no tokens, so tagName stays "" and
                    // tagParams becomes "".
                    if(pat.hasMoreTokens())
                        tagName = pat.nextToken().trim();
                    // For "<!-- METADATA select=x -->" this gives tagName = "METADATA" and tagParams =
                    // "select=x".
                    tagParams = comment.trim().substring(tagName.length()).trim();
                } else {
                    // Lines without a trailing comment are copied verbatim, regardless of
                    // withinIndexLink.
                    out.print(str);
                }
            
                // Before checking for the specific tags, check for the
                // defaultlanguage parameter, which overrides the default
                // language while this line is processed.
                String defaultLangParam = null;
                // This runs on every line, including lines with no tag, where tagParams is "". A
                // ParameterException is logged and processing continues with a null value.
                try {
                    defaultLangParam = getParameter(tagParams, "defaultlanguage", true);
                } catch (ParameterException e) {
                    getLog().error(Resources.getMessage("guiconvert.HTMLRenderer.parameterMissing",
                            e.getParamName()));
                }
            
                // Only set the language when it is not an empty string.
                if(defaultLangParam != null && defaultLangParam.length() > 0) {
                    try {
                        // The override lasts only for this line: the end of the loop body sets the
                        // default back to null. An unparsable code is logged as a warning and
                        // ignored.
                        getConfig().setLanguageDefault(new LanguageCode(
                                defaultLangParam));
                    } catch(IllegalArgumentException e) {
                        getLog().warn(e.getMessage());
                    }
                }
            
                // The title is resolved in order. A HasTitle source gives its title in the current
                // default language, and a MetadataPage gives its own title. When the result is
                // null or empty, the configuration title is used.
                if(tagName.equals(ConverterTags.TITLE_TAG)) {
                    String title = null;
                    if(source != null && source instanceof HasTitle)
                        title = ((HasTitle)source).getTitle(getConfig().getDefaultLanguage());
                    else if(source != null && source instanceof MetadataPage)
                        title = ((MetadataPage)source).getTitle();
                    if(title == null || title.length() < 1)
                        title = getConfig().getTitle();
                    // The resolved title and the tag's parameters go to getReplacement, whose
                    // result is written in place of the tag.
                    out.print(getReplacement(tagParams, title));
                } else if(tagName.equals(ConverterTags.WEBUI_TITLE_TAG)) {
                    out.print(getReplacement(tagParams, cd.getTitle()));
                } else if(tagName.equals(ConverterTags.WEBUI_SUBTITLE_TAG)) {
                    out.print(getReplacement(tagParams, cd.getSubtitle()));
                } else if(tagName.equals(ConverterTags.WEBUI_TEXT_TAG)) {
                    out.print(getReplacement(tagParams, cd.getText()));
                } else if(tagName.equals(ConverterTags.WEBUI_IMAGE_TAG)) {
                    // The ConverterFiles/ prefix is added only to a non-empty name, so a null or
                    // empty image name reaches getReplacement unchanged.
                    String imageName = cd.getImage();
                    if(imageName != null && imageName.length() > 0) {
                        imageName = "ConverterFiles/" + imageName;
                    }
                    out.print(getReplacement(tagParams, imageName));
                } else if(tagName.equals(ConverterTags.WEBUI_HEADERIMAGE_TAG)) {
                    // Same prefixing rule as the WEBUI image tag, applied to the header image
                    // name.
                    String imageName = cd.getHeaderimage();
                    if(imageName != null && imageName.length() > 0) {
                        imageName = "ConverterFiles/" + imageName;
                    }
                    out.print(getReplacement(tagParams, imageName));
                } else if(tagName.equals(ConverterTags.METADATATEMPLATE_SUFFIX_TAG)) {
                    // Writes an underscore and the template number. For templateNumber 3 the tag
                    // becomes "_3", which lets one template produce numbered file names.
                    out.print("_" + templateNumber);
                } else if(meta != null && tagName.equals(ConverterTags.METADATA_TAG)) {
                    String select = null;
                    String namespaces = null;
                    String stylesheet = null;
                
                    try {
                        // All three parameters are read in one try block. If one is missing, the
                        // error is logged and that value and any later ones stay null; they are
                        // still passed to getMetaEntry.
                        select = getParameter(tagParams, "select", false);
                        namespaces = getParameter(tagParams, "namespaces", false);
                        stylesheet = getParameter(tagParams, "stylesheet", false);
                    } catch (ParameterException e) {
                        getLog().error(Resources.getMessage("guiconvert.HTMLRenderer.parameterMissing",
                                e.getParamName()));
                    }
                    // The transformed metadata is written directly into the output at the tag's
                    // position.
                    getMetaEntry(out, meta, select, namespaces, stylesheet, getConfig().getDefaultLanguage());
                } else if(tagName.equals(ConverterTags.INDEX_PAGE_LINK_START_TAG)) {
                    // If index is not to be created, set the withinIndexLink flag to
                    // true so that all output is suppressed until further notice.
                    withinIndexLink = !((IndexData)getConfig().getChildConfig(
                            IndexData.class)).doCreateIndex();
                } else if(tagName.equals(ConverterTags.INDEX_PAGE_LINK_END_TAG)) {
                    // We have finished with this section. Reset the withinIndexLink flag
                    // to its default value (false).
                    withinIndexLink = false;
                } else if(tagName.equals(ConverterTags.KEYWORD_INDEX_TAG) &&
                        ((IndexData)getConfig().getChildConfig(IndexData.class)).doCreateIndex()) {
                    // Reached only when index creation is enabled. Otherwise the chain continues
                    // and, with no other match, the final else writes the comment back.
                    String type = null;
                
                    try {
                        // The keyword index shares targetFrame with the navigation menu, so a
                        // later NAVIGATION tag without a valid target can overwrite it.
                        this.targetFrame = getParameter(tagParams, "target", false);
                        type = getParameter(tagParams, "type", false);
                    } catch (ParameterException e) {
                        getLog().error(Resources.getMessage("guiconvert.HTMLRenderer.parameterMissing",
                                e.getParamName()));
                    }
                
                    // The definition list is rendered from the configured index straight into the
                    // open output; the "type" parameter, possibly null, selects its form.
                    new DefinitionListRenderer(((IndexData)getConfig().getChildConfig(
                            IndexData.class)), getLog(), ((IndexData)getConfig().getChildConfig(
                            IndexData.class)).getIndex(),
                            type).render(out);
                } else if(tagName.equals(ConverterTags.ROADMAP_TAG)) {
                    // type selects the layout algorithm; a missing parameter leaves it null and
                    // leads to the warning branch below.
                    String type = null;
                
                    try {
                        type = getParameter(tagParams, "type", false);
                    } catch (ParameterException e) {
                        getLog().error(Resources.getMessage("guiconvert.HTMLRenderer.parameterMissing",
                                e.getParamName()));
                    }
                
                    String name = "";
                
                    RoadmapRenderer roadmap = null;
                
                    // The roadmap renderer works on a copy of the configuration with the output
                    // dir moved into the CONVERTER_TEMPLATES subdirectory, so this renderer's own
                    // output dir is not changed.
                    ConfigurationData modConfig = (ConfigurationData)getConfig().copy();
                    modConfig.setOutputDir(getConfig().getOutputDir() + Converter.CONVERTER_TEMPLATES + File.separator);
                
                    // The comparison ignores case, so "Simple" and "SUGIYAMA" also match. Any
                    // other value, including null, logs a warning and writes nothing for this tag.
                    if("simple".equalsIgnoreCase(type)) {
                        roadmap = new SimpleRenderer(modConfig, getLog());
                        name = "simple";
                    } else if("sugiyama".equalsIgnoreCase(type)) {
                        roadmap = new SugiyamaRenderer(modConfig, getLog());
                        name = "sugiyama";
                    } else {
                        getLog().warn(Resources.getMessage("guiconvert.HTMLRenderer.unknownLayoutAlgo", type));
                    }
                
                
                    if(roadmap != null) {
                        // Before we go on, make sure that the target directory exists
                        File roadmapFile = new File(getConfig().getOutputDir() + Converter.CONVERTER_TEMPLATES);
                    
                        if (!roadmapFile.exists())
                            if ( !roadmapFile.mkdirs() )
                                throw new IOException(Resources.getMessage(
                                        "guiconvert.HTMLRenderer.roadmapDirCreateError",
                                        roadmapFile.toString()));
                    
                        // The image name, map name and XML name all derive from name. For type
                        // sugiyama this gives roadmap_sugiyama.png, the usemap
                        // "#roadmap_sugiyama_map" and roadmap_sugiyama.xml, so the img tag below
                        // must use the same names.
                        roadmap.render(manifests, source, null, templateNumber, "roadmap_" + name + ".png");
                        out.print("<img src=\"ConverterFiles/roadmap_" + name +
                                ".png\" usemap=\"#roadmap_" + name + "_map\">");
                    
                        out.print(roadmap.renderMap(manifests, templateNumber, "roadmap_" + name + "_map"));
                    
                        // The roadmap data is also written as a UTF-8 XML file next to the image.
                        // The writer is closed right after renderFile to flush it.
                        PrintWriter writer = new PrintWriter(new BufferedWriter(
                                new OutputStreamWriter(
                                new FileOutputStream(getConfig().getOutputDir() +
                                Converter.CONVERTER_TEMPLATES + File.separator + "roadmap_" +
                                name + ".xml"), "UTF8")));
                        roadmap.renderFile(manifests, templateNumber, writer);
                        writer.close();
                    }
                } else if (tagName.equals(ConverterTags.NAVIGATION_TAG)) {
                    // GUI Menu
                
                    String type = null;
                
                    // Inside this try, a missing parameter logs an error and skips the assignments
                    // after it, so those fields keep their previous values.
                    try {
                        this.targetFrame = getParameter(tagParams, "target", false);
                        type = getParameter(tagParams, "type", false);
                        this.metadataPagePrefix = getParameter(tagParams, "metadatapage", true);
                    } catch (ParameterException e) {
                        getLog().error(Resources.getMessage("guiconvert.HTMLRenderer.parameterMissing",
                                e.getParamName()));
                    }
                
                    // The split is at the first dot and needs a dot after the first character.
                    // "a.b.htm" gives prefix "a" and suffix ".b.htm", while ".htm" stays whole as
                    // the prefix with suffix ".htm".
                    if (this.metadataPagePrefix != null && this.metadataPagePrefix.indexOf(".") > 0) {
                        this.metadataSuffix = this.metadataPagePrefix.substring(this.metadataPagePrefix.indexOf("."));
                        this.metadataPagePrefix = this.metadataPagePrefix.substring(0, this.metadataPagePrefix.indexOf("."));
                    } else {
                        this.metadataSuffix = ".htm";
                    }
                
                    try {
                        // A ParameterException here is logged; contentFile then keeps whatever it
                        // held before and is checked for null below.
                        this.contentFile = getParameter(tagParams, "content", true);
                    } catch (ParameterException e) {
                        getLog().error(Resources.getMessage("guiconvert.HTMLRenderer.parameterMissing",
                                e.getParamName()));
                    }
                    // Default when no "content" parameter is given; the split below turns it into
                    // contentFile "Contents" and contentExtension ".htm".
                    if (this.contentFile == null) {
                        getLog().warn(Resources.getMessage("guiconvert.HTMLRenderer.contentParamMissing"));
                        this.contentFile = "Contents.htm";
                    }
                    // The same first-dot split as the metadata page name: "Start.html" gives
                    // "Start" and ".html".
                    if(this.contentFile.indexOf(".") > 0) {
                        this.contentExtension = this.contentFile.substring(this.contentFile.indexOf("."));
                        this.contentFile = this.contentFile.substring(0, this.contentFile.indexOf("."));
                    } else {
                        this.contentExtension = ".htm";
                    }
                
                    // Without a type, whose absence is logged above, the html menu is written.
                    if("dhtml".equalsIgnoreCase(type)) {
                        out.print("var menu=null;\n");
                        out.print("menu=new MTMenu();\n");
                    }
                    // count is a running count of the items emitted in the DHTML form, starting at
                    // 0. It is threaded through printRekDHTML and appears in the "//n" comments it
                    // writes.
                    int count = 0;
                
                    Organization org = null;
                    for(int i=0; i<manifests.length; i++) {
                        ManifestData manifest = manifests[i];
                    
                        // The organization is looked up per manifest: first the one named for
                        // rendering, then the manifest's default. With neither, org stays null and
                        // only the root entry is written.
                        org = null;
                        if(manifest.getOrganizationToRender() != null)
                            org = manifest.getManifest().findOrganization(manifest.getOrganizationToRender());
                        if(org == null)
                            org = manifest.getManifest().findDefaultOrganization();
                    
                    
                        ListIterator iter = null;
                        if(org != null) iter = org.itemIterator();
                    
                        String rootText = null;
                    
                        // An organization title is used only when a specific organization was
                        // requested. Otherwise the manifest title applies, and if that is empty
                        // too, the configuration title.
                        if(manifest.getOrganizationToRender() != null && org != null)
                            rootText = org.getTitle(getConfig().getDefaultLanguage());
                    
                        if(rootText == null || rootText.length() < 1)
                            rootText = manifest.getManifest().getTitle(getConfig().getDefaultLanguage());
                    
                        if(rootText == null || rootText.length() < 1) {
                            rootText = getConfig().getTitle();
                        
                            // A suffix is added so that untitled manifests stay distinguishable.
                            // Three untitled manifests with configuration title "Course" become
                            // "Course - 0", "Course - 1" and "Course - 2".
                            if(manifests.length > 1)
                                rootText += " - " + i;
                        }
                    
                        // Applet form. Root node i is named node_(i+1), and its value is
                        // '|'-separated: title, 0, 1, then "1" for a single manifest or "0" for
                        // several, content link, target, metadata page, and a trailing empty
                        // field.
                        if("applet".equalsIgnoreCase(type)) {
                            String metaEntry = "";
                            // Each organization with metadata registers a new metadata page in the
                            // configuration. The unique ID of that page becomes part of the linked
                            // file name.
                            if(metadataPagePrefix != null && org != null && org.getMetadata() != null) {
                                MetadataPage mPage = getConfig().addMetadataPage(
                                        org.getTitle(getConfig().getDefaultLanguage()),
                                        new Metadata[] {org.getMetadata()});
                                metaEntry += metadataPagePrefix + "_" + mPage.getUniqueID() +
                                        metadataSuffix;
                            }
                            metaEntry += "|";
                        
                            out.print("<param name=\"node_" + (i + 1) + "\" value=\"" +
                                    StringEscapeUtils.escapeHtml(rootText) + "|0|" + 1 + "|" +
                                    (manifests.length > 1 ? "0" : "1") + "|" +
                                    contentLink(manifest, "" + i) + "|" + targetFrame
                                    + "|" + metaEntry + "\">");
                        
                            // Child parameters continue the root's name, such as node_1_1 and
                            // node_1_2, and are numbered from 1.
                            if(iter != null)
                                printRekApplet(out, manifest, i, iter,
                                        "node_" + (i + 1) + "_", 1);
                        } else if("dhtml".equalsIgnoreCase(type)) {
                            // In the DHTML form the metadata entry is a quoted JavaScript string,
                            // or "" when there is no metadata page.
                            String metaEntry = "\"";
                            if(metadataPagePrefix != null && org != null && org.getMetadata() != null) {
                                MetadataPage mPage = getConfig().addMetadataPage(
                                        org.getTitle(getConfig().getDefaultLanguage()),
                                        new Metadata[] {org.getMetadata()});
                                metaEntry += metadataPagePrefix + "_" + mPage.getUniqueID() +
                                        metadataSuffix;
                            }
                            metaEntry += "\"";
                        
                            out.print("menu.addItem(\"" + StringEscapeUtils.escapeHtml(rootText) +
                                    "\", \"" + contentLink(manifest, "" + i) + "\", \"" +
                                    targetFrame + "\"," + metaEntry + ");\n");
                        
                            // Each manifest gets its own submenu variable menu_i. The count is
                            // raised once for the root item just added.
                            out.print("var menu_" + i + " = null;\n");
                            out.print("menu_" + i + " = new MTMenu();\n");
                            count++;
                        
                            if(iter != null)
                                count = printRekDHTML(out, manifest,
                                        i, iter, "menu_" + i, count);
                        
                            // The second argument is "true" only when a single manifest is
                            // rendered; the images name the closed and open states of the book
                            // icon.
                            out.print("menu.makeLastSubmenu(menu_" + i + ", " +
                                    (manifests.length > 1 ? "false" : "true") +
                                    ", \"book-closed.gif\", \"book-open.gif\");\n");
                        } else {
                            // Plain HTML form. Each root line shows an open book image and a link
                            // to the manifest's contents page, optionally followed by a metadata
                            // icon. The items are then written underneath with an empty prefix.
                            out.print("<img src=\"ConverterFiles/menu-images/book-open.gif\" "
                                    + "align=\"absmiddle\" border=\"0\" "
                                    + "vspace=\"0\" hspace=\"0\">");
                            out.print("<a href=\"" + contentLink(manifest, "" + i) + "\" target=\""
                                    + targetFrame + "\">" + StringEscapeUtils.escapeHtml(rootText) + "</a>");
                        
                            if(metadataPagePrefix != null && org != null && org.getMetadata() != null) {
                                MetadataPage mPage = getConfig().addMetadataPage(
                                        org.getTitle(getConfig().getDefaultLanguage()),
                                        new Metadata[] {org.getMetadata()});
                            
                                // Link to the metadata page. The unique ID of the
                                // MetadataPage object in the config identifies the
                                // suffix number of the file.
                                out.print("&nbsp;<font size=\"-3\"><a href=\"");
                                out.print(metadataPagePrefix);
                                out.print("_" + mPage.getUniqueID());
                                out.print(metadataSuffix);
                                out.print("\" target=\"" + targetFrame + "\"><img src=\"" +
                                        Converter.CONVERTER_TEMPLATES +
                                        "/menu-images/metadata_black.gif\" border=\"0\"></a></font>");
                            }
                            out.print("<br>\n");
                            if(iter != null)
                                printRekHTML(out, manifest, i, iter,
                                        "", "" + i, false);
                        }
                    }
                } else {
                    // Unrecognised comments, and recognised tags whose condition failed, are
                    // written back with their delimiters restored. An empty comment writes
                    // nothing.
                    if(comment.length() > 0)
                        out.print("<!--" + comment + "-->");
                }
            
                // Before we continue with the next line: remove the
                // default language
                getConfig().setLanguageDefault(null);
            }
            // The reader is closed only on normal completion; the writer is closed in the finally
            // block in every case.
            buff.close();
        } finally {
            // PrintWriter does not throw on write failures; closing it also flushes the menu file.
            // It is closed when rendering fails too.
            out.close();
        }
    }
    
    /** This method renders the metadata into a HTML snippet and writes it to an
     * open printWriter.
     * @param out A printwriter that represents an open file.
     * @param metadata An array of Metadata objects that should be rendered.
     * @param select A xpath selector that tells what should be extracted
     * from the metadata.
     * @param namespaces A list of namespace definitions for the xPath statement.
     * @param stylesheet The stylesheet used for rendering.
     * @param lang The language in which metadata should be rendered.
     *
     **/
    public void getMetaEntry(PrintWriter out, Metadata[] metadata,
            String select, String namespaces, String stylesheet,
            LanguageCode lang) {
        
        // If whe have zero metadata elements, we can't render anything
        if(metadata == null || metadata.length <= 0)
            return;
        
        // Transformer errors are caught below and logged rather than thrown. Output already
        // written for earlier metadata elements stays in the file.
        try {
            // The stylesheet path is the template dir concatenated with the tag's stylesheet
            // parameter, and it also serves as the cache key.
            Transformer transformer = getTransformer(getConfig().getTemplateDir() + stylesheet);
            
            if(transformer != null) {
                // The transformer is shared through the cache, so the parameter is cleared and set
                // on every call; otherwise the language of the previous call would still apply.
                // Without a language it is left unset (a null value is refused).
                transformer.clearParameters();
                if(lang != null)
                    transformer.setParameter("langToRender", lang);
                // Every metadata element is processed separately with the same select expression,
                // and its output is appended in array order.
                for(int i=0; i<metadata.length; i++) {
                    // Null elements and elements without a DOM node are skipped silently.
                    if(metadata[i] != null && metadata[i].getMetadataNode() != null) {
                        NodeList nodes = getMetadataNodes(metadata[i].getMetadataNode(),
                                select, namespaces);
                        
                        // The xpath evaluation failed and has already been logged
                        if(nodes == null)
                            continue;
                        
                        Node n = null;
                        
                        // Several matches are deep-cloned into one synthetic "____resultSet____"
                        // element so the stylesheet sees one root. For three matching nodes, one
                        // wrapper with three clones is transformed. That element is created in the
                        // metadata's document but never attached to it.
                        if(nodes.getLength() > 1) {
                            n = metadata[i].getMetadataNode().getOwnerDocument().
                                    createElement("____resultSet____");
                            for(int ii=0; ii<nodes.getLength(); ii++)
                                n.appendChild(nodes.item(ii).cloneNode(true));
                        } else if(nodes.getLength() == 1) {
                            // A single match is transformed in place without copying. No match
                            // leaves n null, and nothing is written.
                            n = nodes.item(0);
                        }
                        
                        if(n != null) {
                            // The transform writes into an in-memory buffer first, and the
                            // buffer's text is then printed to the open output.
                            StringWriter buff = new StringWriter();
                            transformer.transform(new DOMSource(n), new StreamResult(buff));
                            out.print(buff);
                        }
                    }
                }
            }
        } catch (TransformerConfigurationException e) {
            // A stylesheet that cannot be compiled is logged. Because getTransformer caches
            // nothing in that case, the next tag with the same stylesheet tries again.
            getLog().error(Resources.getMessage(
                    "guiconvert.HTMLRenderer.transformerFactoryError", e.toString()));
        } catch (TransformerException e) {
            getLog().error(Resources.getMessage(
                    "guiconvert.HTMLRenderer.transformerError", e.toString()));
        }
    }
    
    /** Executes an XPath statement on the metadata element specified by the
     * first argument and returns the resulting nodelist.
     * This method simply calls XPathAPI.selectNodeList.
     * @param metadata The metadta node to execute the xpath statement on.
     * @param select The xpath statement.
     * @param namespaces The namespace definitions for the xpath statement.
     * This string must contain namespace-prefix pairs as they should appear
     * in the source document. The pairs should be separated by ';'.
     * Example: "imscp:http://www.imsglobal.org/xsd/imscp_v1p1;
     * adlcp:http://www.adlnet.org/xsd/adlcp_v1p3;
     * imsmd:http://www.imsglobal.org/xsd/imsmd_v1p2;
     * imsss:http://www.imsglobal.org/xsd/imsss;
     * xsi:http://www.w3.org/2001/XMLSchema-instance"
     **/
    protected NodeList getMetadataNodes(Node metadata, String select, String namespaces) {
        // Initialize the resulting variable to null. That way we can
        // distinguish between the absence of results and an initialisation problem.
        NodeList results = null;
        
        // Only XPath failures are caught; they are logged and make the method return null.
        try {
            // A "virtual" element which simply holds all the namespace
            // definitions needed for the xpath. That element is passed
            // to the selectNodeList function as namespace context.
            Element nsContext = metadata.getOwnerDocument().createElement(
                    "NamespaceHelper");
            if(namespaces != null) {
                StringTokenizer t = new StringTokenizer(namespaces, ";", false);
                while(t.hasMoreTokens()) {
                    String s = t.nextToken();
                    int pos = s.indexOf(":");
                    if(pos >= 0) {
                        String prefix = s.substring(0, pos);
                        String ns = s.substring(pos + 1);

                        nsContext.setAttributeNS(
                            "http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, ns);
                    }
                }
            }

            // The select expression is evaluated with the metadata node as context and the helper
            // element as namespace resolver. A null return means the evaluation failed; an empty
            // list means nothing matched.
            results = XPathAPI.selectNodeList(metadata, select, nsContext);
        } catch (TransformerException e) {
            getLog().error(Resources.getMessage(
                    "guiconvert.HTMLRenderer.xpathError", e.toString()));
        }
        return results;
    }
    
    /**
     * Writes one HTML line per visible item, in list order. prefix holds the tree-line images for
     * the ancestor levels, and hasRightSibling tells whether the parent level continues after this
     * list. Children are written right after their item, followed by the items of its organization
     * iterator. With invisibility not inherited, hidden items are skipped but their descendants
     * move up to the current level.
     */
    private void printRekHTML(PrintWriter out, ManifestData manifest,
            int currentMan, ListIterator iter, String prefix, String counter,
            boolean hasRightSibling) {
        // aktItem is the item's index in this list and counts hidden items too. It only extends
        // the counter passed down.
        int aktItem = 0;
        while(iter != null && iter.hasNext()) {
            Item i = (Item)iter.next();
            boolean rightSibling = false;
            // The look-ahead checks whether any visible item follows at this level.
            // hasVisibleNextItem puts the iterator back where it was, so the loop continues with
            // the correct next item.
            rightSibling = hasVisibleNextItem(manifest, iter);
            
            ItemData id = null;
            try {
                // When a resource is missing, the error is logged and the partial ItemData from
                // the exception is used, so the item is still listed.
                id = calculateItemData(manifest, i);
            } catch (ResourceMissingException e) {
                getLog().error(Resources.getMessage("guiconvert.HTMLRenderer.resourceMissing",
                        e.getItemData().getTitle() + " (ItemID: " + e.getItemData().getItem().getIdentifier() +
                        "; ResourceID: " + e.getResourceIdentifier() + ")"));
                id = e.getItemData();
            }
            
            if(this.shouldRender(id.getItem())) {
                // draw row
                out.print(prefix);
                out.print("<img src=\"");
                out.print("ConverterFiles/menu-images/");
                // A corner image is used when nothing visible follows at this level and the parent
                // does not continue; otherwise a tee. The last visible item of the outermost list,
                // for example, gets menu_corner.gif.
                out.print((!rightSibling && !hasRightSibling ? "menu_corner.gif" : "menu_tee.gif"));
                out.print("\" align=\"absmiddle\" border=\"0\" vspace=\"0\" hspace=\"0\">");

                // There are three forms. An item with a resource becomes a link with an icon
                // chosen by extension for "webcontent" types and a default icon otherwise. An item
                // with an organization iterator shows an open book, and any other item shows a
                // closed folder without a link.
                if(id.getRes() != null) {
                    out.print("<a href=\"" + getHrefInUTF8(id) + "\" target=\"" +
                            targetFrame + "\">");
                    out.print("<img border=\"0\" src=\"ConverterFiles/menu-images/");
                    if("webcontent".equals(id.getRes().getType()))
                        out.print(getIcon(id.getRes()));
                    else
                        out.print("menu_link_default.gif");
                    out.print("\" align=\"absmiddle\" border=\"0\" vspace=\"0\" hspace=\"0\">");
                    out.print(StringEscapeUtils.escapeHtml(id.getTitle()));
                    out.print("</a>");
                } else if(id.getOrganizationIter() != null) {
                    out.print("<img src=\"ConverterFiles/menu-images/book-open.gif\" " +
                            "align=\"absmiddle\" border=\"0\" vspace=\"0\" hspace=\"0\">");
                    out.print(StringEscapeUtils.escapeHtml(id.getTitle()));
                } else {
                    out.print("<img border=\"0\" src=\"ConverterFiles/menu-images/menu_folder_closed.gif" +
                            "\" align=\"absmiddle\" border=\"0\" vspace=\"0\" hspace=\"0\">");
                    out.print(StringEscapeUtils.escapeHtml(id.getTitle()));
                }
                
                // A metadata page is registered for each rendered item that has metadata elements.
                // Its unique ID yields the link name, e.g. prefix "meta" with ID 7 and suffix
                // ".htm" gives "meta_7.htm".
                if(metadataPagePrefix != null && id.getMetadataElements().length > 0) {
                    MetadataPage mPage = getConfig().addMetadataPage(
                            id.getTitle(), id.getMetadataElements());
                    
                    // Link to the metadata page. The unique ID of the
                    // MetadataPage object in the config identifies the
                    // suffix number of the file.
                    out.print("&nbsp;<font size=\"-3\"><a href=\"");
                    out.print(metadataPagePrefix);
                    out.print("_" + mPage.getUniqueID());
                    out.print(metadataSuffix);
                    out.print("\" target=\"" + targetFrame + "\"><img src=\"" +
                            Converter.CONVERTER_TEMPLATES + "/menu-images/" +
                            "metadata_black.gif\" border=\"0\"></a></font>");
                }
                out.print("<br>\n");
                
                
                // The child level extends the prefix with an empty column when this branch ends,
                // or a bar when it continues. Its hasRightSibling is true only if the organization
                // items rendered after the children include a visible one.
                ListIterator childIter = id.getItem().itemIterator();
                if(childIter.hasNext())
                    printRekHTML(out, manifest, currentMan, childIter,
                            prefix + "<img src=\"" + Converter.CONVERTER_TEMPLATES + "/menu-images/" +
                            (!rightSibling && !hasRightSibling ? "menu_empty.gif"
                            : "menu_bar.gif") + "\" align=\"absmiddle\" " +
                            "border=\"0\" vspace=\"0\" hspace=\"0\">", counter +
                            "_" + aktItem, (id.getOrganizationIter() != null &&
                            hasVisibleNextItem(manifest, id.getOrganizationIter())));
                
                // Organization items come after the children and are written as the last group of
                // this subtree, so hasRightSibling is false.
                if(id.getOrganizationIter() != null && id.getOrganizationIter().hasNext())
                    printRekHTML(out, manifest, currentMan, id.getOrganizationIter(),
                            prefix + "<img src=\"" + Converter.CONVERTER_TEMPLATES +
                            "/menu-images/" + (!rightSibling && !hasRightSibling ? "menu_empty.gif"
                            : "menu_bar.gif") + "\" " + "align=\"absmiddle\" border=\"0\" "
                            + "vspace=\"0\" hspace=\"0\">",
                            counter + "_" + aktItem, false);
                
            } else if(!((CompatibilityData)getConfig().getChildConfig(CompatibilityData.class)).inheritInvisibility()) {
                ListIterator childIter = id.getItem().itemIterator();
                if(childIter.hasNext())
                    printRekHTML(out, manifest, currentMan, childIter,
                            prefix, counter + "_" + aktItem,
                            (id.getOrganizationIter() != null &&
                            hasVisibleNextItem(manifest, id.getOrganizationIter())) ||
                            rightSibling);
                
                if(id.getOrganizationIter() != null && id.getOrganizationIter().hasNext())
                    printRekHTML(out, manifest, currentMan, id.getOrganizationIter(),
                            prefix, counter + "_" + aktItem, rightSibling);
            }
            aktItem++;
        }
    }
    
    /** Checks if the specified listiterator contains any visible nodes, even if they
     * are children of nodes of the list.
     * It resets the iterator to its initial position after its finished.
     **/
    private boolean hasVisibleNextItem(ManifestData manifest, ListIterator iter) {
        // The position is read before the loop's null check, so the iterator must not be null. It
        // is recorded so the caller can keep iterating afterwards.
        int position = iter.nextIndex();
        boolean irgendwasSichtbar = false;
        
        while(iter != null && iter.hasNext() && !irgendwasSichtbar) {
            Item i = (Item)iter.next();
            
            irgendwasSichtbar = shouldRender(i);
            
            // If the checked item is in-visible, we'll still have to search its
            // children (unless in-visibility is to be inherited)
            
            if(!irgendwasSichtbar && !((CompatibilityData)getConfig().getChildConfig(CompatibilityData.class)).
                    inheritInvisibility()) {
                ListIterator childIter = i.itemIterator();
                irgendwasSichtbar = childIter.hasNext() && hasVisibleNextItem(manifest, childIter);
            }
            
            if(!irgendwasSichtbar) {
                ItemData id = null;
                try {
                    id = calculateItemData(manifest, i);
                } catch (ResourceMissingException e) {
                    getLog().error(Resources.getMessage("guiconvert.HTMLRenderer.resourceMissing",
                            e.getItemData().getTitle() + " (ItemID: " + e.getItemData().getItem().getIdentifier() +
                            "; ResourceID: " + e.getResourceIdentifier() + ")"));
                    id = e.getItemData();
                }
                
                
                // Item data is computed only to reach the organization iterator. A missing
                // resource is therefore logged during this check as well as when the item is
                // rendered. Organization items are searched even when invisibility is inherited.
                irgendwasSichtbar = (id.getOrganizationIter() != null && hasVisibleNextItem(manifest, id.getOrganizationIter()));
            }
        }
        
        // Reset iterator to its initial position
        while(iter.nextIndex() != position) {
            iter.previous();
        }
        return irgendwasSichtbar;
    }
    
    /** Checks if the specified listiterator contains any visible nodes, even if they
     * are children of nodes of the list.
     * It resets the iterator to its initial position after its finished.
     **/
    private boolean hasVisibleChild(ManifestData manifest, ListIterator iter) {
        // As above, nextIndex is read before any null check, so the iterator must not be null.
        int position = iter.nextIndex();
        boolean irgendwasSichtbar = false;
        
        while(iter != null && iter.hasNext() && !irgendwasSichtbar) {
            Item i = (Item)iter.next();
            irgendwasSichtbar = shouldRender(i);
            
            // If the checked item is invisible, we'll still have to search its
            // children (unless invisibility is to be inherited)
            if(!irgendwasSichtbar && !((CompatibilityData)getConfig().getChildConfig(CompatibilityData.class)).
                    inheritInvisibility()) {
                ListIterator childIter = i.itemIterator();
                irgendwasSichtbar = childIter.hasNext() && hasVisibleChild(manifest, childIter);
            }
            
            if(!irgendwasSichtbar) {
                ItemData id = null;
                try {
                    id = calculateItemData(manifest, i);
                } catch (ResourceMissingException e) {
                    getLog().error(Resources.getMessage("guiconvert.HTMLRenderer.resourceMissing",
                            e.getItemData().getTitle() + " (ItemID: " + e.getItemData().getItem().getIdentifier() +
                            "; ResourceID: " + e.getResourceIdentifier() + ")"));
                    id = e.getItemData();
                }
                
                // Organization items are searched for visibility here as well, whatever the
                // inheritInvisibility setting.
                irgendwasSichtbar = (id.getOrganizationIter() != null && hasVisibleChild(manifest, id.getOrganizationIter()));
            }
        }
        
        // Reset iterator to its initial position
        while(iter.nextIndex() != position) {
            iter.previous();
        }
        return irgendwasSichtbar;
    }
    
    /**
     * Writes applet parameter tags named paramPrefix followed by a number, starting at nodeCount,
     * and returns the next free number. With prefix "node_1_" and nodeCount 1, visible A becomes
     * node_1_1 and its children node_1_1_1 and so on. A hidden B with visible children C and D
     * yields node_1_2 and node_1_3, and a following visible E becomes node_1_4.
     */
    private int printRekApplet(PrintWriter out, ManifestData manifest, int aktMan,
            ListIterator iter,
            String paramPrefix, int nodeCount) {
        int nnodes = nodeCount;
        while(iter != null && iter.hasNext()) {
            Item i = (Item)iter.next();
            ItemData id = null;
            try {
                id = calculateItemData(manifest, i);
            } catch (ResourceMissingException e) {
                getLog().error(Resources.getMessage("guiconvert.HTMLRenderer.resourceMissing",
                        e.getItemData().getTitle() + " (ItemID: " + e.getItemData().getItem().getIdentifier() +
                        "; ResourceID: " + e.getResourceIdentifier() + ")"));
                id = e.getItemData();
            }
            
            // The metadata entry is registered and built before the visibility test, so hidden
            // items with metadata also add a metadata page.
            String metaEntry = "";
            if(metadataPagePrefix != null && id.getMetadataElements().length > 0) {
                MetadataPage mPage = getConfig().addMetadataPage(
                        id.getTitle(), id.getMetadataElements());
                metaEntry += metadataPagePrefix + "_" + mPage.getUniqueID() +
                        metadataSuffix;
            }
            metaEntry += "|";
            
            ListIterator childIter = id.getItem().itemIterator();
            // Children are numbered from 1, and organization items continue after the last child
            // number that was returned.
            int subNodeCount = 1;
            
            // hasChild is true if any child, or failing that any organization item, is visible. It
            // picks type 1 in the value and lets hidden items pass their descendants up.
            boolean hasChild = hasVisibleChild(manifest, id.getItem().itemIterator());
            if(!hasChild && id.getOrganizationIter() != null)
                hasChild = hasVisibleChild(manifest, id.getOrganizationIter());
            
            if(this.shouldRender(id.getItem())) {
                // The value starts with the escaped title and 0. The third field is 1 when visible
                // descendants exist, otherwise the icon type for resources, 1 for organization
                // references and 4 for other items. Items without a resource leave the href and
                // target fields empty.
                out.print("<param name=\"" + paramPrefix + nnodes + "\" value=\"" +
                        StringEscapeUtils.escapeHtml(id.getTitle()) + "|" + 0 + "|");
                
                if(id.getRes() != null) {
                    out.print((hasChild ? 1 : getIconType(id.getRes())) + "|" + 0 +
                            "|" + getHrefInUTF8(id) + "|" + targetFrame);
                } else if(id.getOrganizationIter() != null){
                    out.print("1|" + 0 + "||");
                } else {
                    out.print((hasChild ? 1 : 4) + "|" + 0 + "||");
                }
                out.print("|" + metaEntry);
                out.print("\">");
                
                if(childIter.hasNext())
                    subNodeCount = printRekApplet(out, manifest, aktMan, childIter,
                            paramPrefix + nnodes + "_", 1);
                
                if(id.getOrganizationIter() != null && id.getOrganizationIter().hasNext())
                    subNodeCount = printRekApplet(out, manifest, aktMan, id.getOrganizationIter(),
                            paramPrefix + nnodes + "_", subNodeCount);
                nnodes++;
            } else {
                // A hidden item is passed over entirely unless it has visible descendants and
                // invisibility is not inherited. In that case its descendants are numbered at this
                // level, continuing from nnodes.
                if(hasChild && !((CompatibilityData)getConfig().getChildConfig(CompatibilityData.class)).
                        inheritInvisibility()) {
                    int oldNodes = nnodes;
                    
                    if(childIter.hasNext())
                        oldNodes = printRekApplet(out, manifest, aktMan, childIter,
                                paramPrefix, oldNodes);
                    
                    if(id.getOrganizationIter() != null && id.getOrganizationIter().hasNext())
                        oldNodes = printRekApplet(out, manifest, aktMan, id.getOrganizationIter(),
                                paramPrefix, oldNodes);
                    
                    nnodes = oldNodes;
                }
            }
        }
        return nnodes;
    }
    
    
    /**
     * Writes DHTML calls: one prefix.addItem(title, href, target, metadata) per visible item,
     * followed by "//n" with the running counter. A submenu variable named prefix_index is created
     * only when the item has visible descendants. Descendants of hidden items join the current
     * menu when invisibility is not inherited, and the updated counter is returned.
     */
    private int printRekDHTML(PrintWriter out, ManifestData manifest,
            int aktMan, ListIterator iter,
            String prefix, int counter) {
        // navCounter continues from the caller's count and rises by one per visible item. The
        // caller in render starts it after the root item.
        int navCounter = counter;
        // The submenu name uses aktItem, which counts hidden items too, so names can skip numbers:
        // a visible third item gets menu_0_2 even when the second is hidden.
        int aktItem = 0;
        while(iter != null && iter.hasNext()) {
            Item i = (Item)iter.next();
            ItemData id = null;
            try {
                id = calculateItemData(manifest, i);
            } catch (ResourceMissingException e) {
                getLog().error(Resources.getMessage("guiconvert.HTMLRenderer.resourceMissing",
                        e.getItemData().getTitle() + " (ItemID: " + e.getItemData().getItem().getIdentifier() +
                        "; ResourceID: " + e.getResourceIdentifier() + ")"));
                id = e.getItemData();
            }
            
            // The quoted metadata entry is used twice: as the addItem argument and as the last
            // argument of makeLastSubmenu.
            String metaEntry = "\"";
            if(metadataPagePrefix != null && id.getMetadataElements().length > 0) {
                MetadataPage mPage = getConfig().addMetadataPage(
                        id.getTitle(), id.getMetadataElements());
                metaEntry += metadataPagePrefix + "_" + mPage.getUniqueID() +
                        metadataSuffix;
            }
            metaEntry += "\"";
            
            
            
            ListIterator childIter = id.getItem().itemIterator();
            if(this.shouldRender(id.getItem())) {
                navCounter++;
                out.print(prefix + ".addItem(\"" + StringEscapeUtils.escapeHtml(id.getTitle()) + "\", \"");
                if(id.getRes() != null) {
                    out.print(getHrefInUTF8(id) + "\", \"" + targetFrame);
                } else {
                    // Items without a resource get an empty href string, but the target is still
                    // written.
                    out.print("\", \"" + targetFrame);
                }
                
                out.print("\", " + metaEntry + "); //" + navCounter + "\n");
                
                // hasChild is computed only for visible items. A submenu is created only when a
                // visible descendant exists, so no empty MTMenu is written.
                boolean hasChild = hasVisibleChild(manifest, id.getItem().itemIterator());
                if(!hasChild && id.getOrganizationIter() != null)
                    hasChild = hasVisibleChild(manifest, id.getOrganizationIter());
                
                if(hasChild) {
                    out.print("var " + prefix + "_" + aktItem + " = null;\n");
                    out.print(prefix + "_" + aktItem + " = new MTMenu();\n");
                    
                    if(childIter.hasNext())
                        navCounter = printRekDHTML(out, manifest, aktMan, childIter,
                                prefix + "_" + aktItem, navCounter);
                    if(id.getOrganizationIter() != null && id.getOrganizationIter().hasNext())
                        navCounter = printRekDHTML(out, manifest, aktMan, id.getOrganizationIter(),
                                prefix + "_" + aktItem, navCounter);
                    // Closes the item's submenu after all its children and organization items have
                    // been added to it.
                    out.print(prefix + ".makeLastSubmenu(" + prefix + "_" + aktItem + ", " +
                            "false, \"book-closed.gif\", \"book-open.gif\", " + metaEntry + ");\n");
                }
            } else {
                // With inherited invisibility, a hidden item's whole subtree is omitted and the
                // counter is unchanged.
                if(!((CompatibilityData)getConfig().getChildConfig(CompatibilityData.class)).
                        inheritInvisibility()) {
                    if(childIter.hasNext())
                        navCounter = printRekDHTML(out, manifest, aktMan, childIter,
                                prefix, navCounter);
                    
                    if(id.getOrganizationIter() != null && id.getOrganizationIter().hasNext())
                        navCounter = printRekDHTML(out, manifest, aktMan, id.getOrganizationIter(),
                                prefix, navCounter);
                }
            }
            aktItem++;
        }
        return navCounter;
    }
    
    
    /**
     * Picks a menu icon from the resource's href extension, after cutting off the query string and
     * then the fragment. "docs/Intro.PDF?x=1#p2" becomes "docs/Intro.PDF", giving "pdf" and
     * menu_link_pdf.gif.
     */
    private String getIcon(Resource resource) {
        String defaultIcon = "menu_link_default.gif";
        
        String href = resource.getHref();
        if(href == null)
            return defaultIcon;
        if(href.indexOf("?") >= 0)
            href = href.substring(0, href.indexOf("?"));
        
        if(href.indexOf("#") >= 0)
            href = href.substring(0, href.indexOf("#"));
        
        String extension = "";
        // The last dot of the whole href is used, so "dir.v2/file" gives extension "v2/file" and
        // the default icon. A trailing dot leaves the extension empty, which also gives the
        // default.
        int extensionPos = href.lastIndexOf(".");
        if(extensionPos >= 0 && (extensionPos + 1) < href.length()) {
            extension = href.substring( extensionPos + 1).toLowerCase().trim();
        }
        
        if("bat".equals(extension)) {
            defaultIcon = "menu_link_bat.gif";
        } else if("com".equals(extension)) {
            defaultIcon = "menu_link_com.gif";
        } else if("url".equals(extension)) {
            defaultIcon = "menu_link_external.gif";
        } else if("hlp".equals(extension)) {
            defaultIcon = "menu_link_help.gif";
        } else if("ini".equals(extension)) {
            defaultIcon = "menu_link_ini.gif";
        } else if("java".equals(extension)) {
            defaultIcon = "menu_link_java.gif";
        } else if("mid".equals(extension) || "wav".equals(extension)) {
            defaultIcon = "menu_link_music.gif";
        } else if("pdf".equals(extension)) {
            defaultIcon = "menu_link_pdf.gif";
        } else if("txt".equals(extension)) {
            defaultIcon = "menu_link_txt.gif";
        } else if("ppt".equals(extension)) {
            defaultIcon = "menu_link_ppt.gif";
        } else if("doc".equals(extension)) {
            defaultIcon = "menu_link_doc.gif";
        } else if("gif".equals(extension) || "jpg".equals(extension) || "jpeg".equals(extension)
        || "png".equals(extension)) {
            defaultIcon = "menu_link_image.gif";
        } else if("html".equals(extension) || "htm".equals(extension)) {
            defaultIcon = "menu_link_page.gif";
        }
        
        return defaultIcon;
    }
    
    /**
     * Maps the href extension to the numeric type used in applet node values. The default is 4,
     * and a null resource or href also gives 4. Query and fragment are not removed, so
     * "page.html?x" yields "html?x" and 4.
     */
    private int getIconType(Resource resource) {
        int retval = 4;
        
        if(resource == null)
            return retval;
        
        String href = resource.getHref();
        if(href == null)
            return retval;
        
        String extension = "";
        int extensionPos = href.lastIndexOf(".");
        if(extensionPos >= 0 && (extensionPos + 1) < href.length()) {
            extension = href.substring( extensionPos + 1  ).toLowerCase().trim();
        }
        
        // The checks run one after another rather than as an else-if chain. Since the extension
        // sets do not overlap, at most one matches: "a.zip" gives 2 and "b.png" gives 8.
        if("ppt".equals(extension)) {
            retval = 6;
        }
        
        if("doc".equals(extension)) {
            retval = 5;
        }
        
        if("pdf".equals(extension)) {
            retval = 7;
        }
        
        if("gif".equals(extension) || "jpg".equals(extension) || "jpeg".equals(extension)
        || "png".equals(extension)) {
            retval = 8;
        }
        
        if("html".equals(extension) || "htm".equals(extension)) {
            retval = 3;
        }
        
        if("zip".equals(extension) || "arj".equals(extension) || "gz".equals(extension)
        || "tar".equals(extension)) {
            retval = 2;
        }
        
        return retval;
    }
    
    
    /**
     * When the manifest names its own contents page, only the file name is returned:
     * "out/dir/Start.htm" gives "Start.htm". Otherwise the generated name is contentFile_suffix +
     * contentExtension, such as "Contents_0.htm", which relies on a NAVIGATION tag having set both
     * fields first.
     */
    protected String contentLink(ManifestData manifest, String suffix) {
        if(manifest.getContentsPage().length() > 0) {
            File contentFile = new File(manifest.getContentsPage());
            return contentFile.getName();
        } else {
            return contentFile + "_" + suffix + contentExtension;
        }
    }
    
    /** This method returns the transformer object for a given stylesheet.
     * If the transformer can be found in the transformer cache it is
     * retrieved immediately. Otherwise a new transformer is created, stores in
     * the cache and returned.
     * @param stylesheet The path to the stylesheet
     * @return The transformer object.
     **/
    protected static Transformer getTransformer(String stylesheet) throws
            TransformerConfigurationException {
        
        // The cache is static, so every renderer instance shares one transformer per stylesheet
        // path. For that reason getMetaEntry resets the parameters before each use.
        Transformer retval = (Transformer)transformerCache.get(stylesheet);
        
        if(retval == null) {
            // A compile failure throws before the put, so nothing is cached and the next request
            // tries again.
            retval = TransformerFactory.newInstance().newTransformer(
                    new StreamSource(stylesheet));
            
            // Put the transformer into the cache
            transformerCache.put(stylesheet, retval);
        }
        
        return retval;
    }
}
