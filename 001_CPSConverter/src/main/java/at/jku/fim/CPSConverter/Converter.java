package at.jku.fim.CPSConverter;

import at.jku.fim.CPSConverter.configuration.ConfigurationData;
import at.jku.fim.CPSConverter.configuration.ManifestData;
import at.jku.fim.CPSConverter.configuration.MetadataPage;
import at.jku.fim.CPSConverter.index.IndexCollector;
import at.jku.fim.CPSConverter.index.IndexData;
import at.jku.fim.CPSConverter.util.Resources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * The main Class that converts the manifest files with the given templates.
 */
public class Converter {
  /** The name of the directory containing files needed for conversion. */
  protected static final String CONVERTER_TEMPLATES = "ConverterFiles";
  /** The non-GUI configuration */
  private ConfigurationData configData;
  /** The GUI Log */
  private Log       log;
  /**
   * Indicates whether this Converter currently runs with or without GUI.  This
   * decides how warnings and errors are handled (if e.g. an output dir does
   * not exists, a popup window may display or an exception will be thrown)
   */
  private boolean showGUI = true;

  /**
   * Holds the existing and missing references and creates the zip file.
   */
  private References references;

/**
   * The Constructor.
   *
   * @param configData the configuration object
   * @param logger the Log object, or <code>null</code> to use a default log
   * @param showGUI indicates whether this converter currently runs with GUI,
   *        this decides how warnings and exceptions are handled (e.g. popup
   *        window or thrown exception)
   */
  public Converter(ConfigurationData configData, Log logger, boolean showGUI) {
    this.configData = configData;
    this.log      = logger;
    if (log == null)
      log = LogFactory.getLog(this.getClass());

    // showGUI is passed on to References when gathering, checking and zipping files.
    this.showGUI  = showGUI;

    references = new References(configData.getManifestArray(), configData);
  }

  /** Initiates the converting process. */
  public void doConvert() {
    // Every manifest is parsed before any template is rendered, since each render receives the
    // whole manifest array. A parse failure of any one manifest aborts the whole conversion: no
    // pages, copies or ZIP are produced.
    for (int i=0; i<configData.getSize(); i++) {
      ManifestData manifest = configData.getManifest(i);
      log.info(Resources.getMessage("guiconvert.main.parsingManifest",manifest.getPath()));
      try {
        manifest.doParse(log);
        // Set imsmanifest-path as BASE
        if (manifest.getManifest().getBase() == null) {
          File file = new File(manifest.getPath());
          String encodedBase = URLEncoder.encode("file://"+file.getAbsoluteFile().getParentFile().getAbsolutePath()+"/", "UTF-8");
          manifest.getManifest().setBase(encodedBase);
        }
      } catch (IOException e) {
        log.error(Resources.getMessage("guiconvert.main.parsingIOError",manifest.getPath()), e);
        return;

      } catch (SAXException e) {
        log.error(Resources.getMessage("guiconvert.main.parsingXMLError",manifest.getPath()), e);
        return;
      }
      log.info(Resources.getMessage("guiconvert.main.manifestParsed",manifest.getPath()));
    } // for each manifest

    // The index pass runs only when index creation is enabled, and always before the main
    // rendering pass.
    if (((IndexData)configData.getChildConfig(IndexData.class)).doCreateIndex()) {
      ((IndexData)configData.getChildConfig(IndexData.class)).startNewIndex();
      IndexCollector index = new IndexCollector(configData, log, ((IndexData)configData.getChildConfig(IndexData.class)).getIndex());
      convertTemplates(index,
                       Resources.getMessage("guiconvert.main.indexerTemplateStart"));
    }

    // Now all manifests are parsed and we can render the templates.
    configData.clearMetadataPages();  // The metadata pages are generated in this step
    // Order matters: the renderer pass over the ordinary templates registers the metadata pages,
    // which convertMetadataTemplates then renders, so the two calls must not be swapped.
    HTMLManifestRenderer renderer = new HTMLManifestRenderer(configData, log);
    // Handle the manifest and classical templates
    convertTemplates(renderer,
                     Resources.getMessage("guiconvert.main.renderTemplateStart"));
    // Handle the metadata templates
    convertMetadataTemplates(renderer,
                             Resources.getMessage("guiconvert.main.renderTemplateStart"));

    log.info(Resources.getMessage("guiconvert.main.mainWebpagesCreated"));

    // Now the static files need to be copied.
    references.copyStaticFiles(log, "");

    log.info(Resources.getMessage("guiconvert.main.staticFilesCopied"));

    // && binds tighter than ||: references are collected when checking outside the base dir,
    // checking existence, or zipping only referenced files (zipFiles without zipAll). This pass
    // runs after all pages and static files exist, and gathering must precede checkFiles.
    if (configData.checkOutsideBasedir() ||
        configData.checkFilesExist() ||
        configData.zipFiles() && !configData.zipAll()) {
      // Collect the references
      ReferenceCollector collector = new ReferenceCollector(configData, log, references);
      convertTemplates(collector,
                       Resources.getMessage("guiconvert.main.referenceTemplateStart"));

      references.gatherReferencedFiles(log, showGUI);

      references.checkFiles(log, showGUI);
    }

    // With zipAll the package can be built without the reference pass.
    if (configData.zipFiles()) {
      references.createZIPPackage(configData.getTitle(), log, showGUI);
    }

    log.info("");
    log.info(Resources.getMessage("guiconvert.main.conversionEnd"));
  }

  /**
   * Converts the template files using the given ManifestRenderer.
   *
   * @param renderer The ManifestRenderer object that transforms a template
   * @param msg The message to display as a start notice
   */
  private void convertTemplates(ManifestRenderer renderer, String msg) {
    File dir;
    String manifestName;
    String basename, suffix;
    ManifestData[] manifests = configData.getManifestArray();

    // The template directory is used as a string prefix, so getTemplateDir() must end in a
    // separator; the same holds for getOutputDir().
    dir = new File(configData.getTemplateDir());
    String[] templates = dir.list();

    for (int i=0; i < templates.length; i++) {
      // only convert html files (ignore others like css-files for example)
      if (templates[i].toLowerCase().endsWith(".htm") ||
          templates[i].toLowerCase().endsWith(".html")) {

        // Extension tests ignore case, but the basename keeps its original case in the output
        // name.
        basename = templates[i].substring(0, templates[i].lastIndexOf("."));
        suffix   = templates[i].substring(templates[i].lastIndexOf("."));

        // look for templates ending in "-manifest-template"
        if (basename.toLowerCase().endsWith("-manifest-template")) {
          for (int j=0; j<manifests.length; j++) {
            // One output per manifest, numbered by array index: course-manifest-template.html with
            // three manifests gives course_0.html, course_1.html and course_2.html.
            manifestName = basename.substring(0, basename.length() -
                                              "-manifest-template".length()) +
                                              "_"+j+suffix;
            renderTemplate(renderer, manifests, manifests[j].getManifest(), j,
                           configData.getTemplateDir()+templates[i],
                           manifestName,
                           msg);
            // add output file to reference list
            references.addReferencedFile(configData.getOutputDir()+manifestName,
                                         "template "+templates[i]);
          } // for each manifest file
        } // if filename ends with "-manifest-template"
        /*
         * If we have a template that ends with "-metadata-template", we have a
         * stub template for metadata files, the conversion will be done in an
         * extra step
         */
        else if (basename.toLowerCase().endsWith("-metadata-template")) {
          // do nothing
        }
        // "classical" template
        else if (basename.toLowerCase().endsWith("-template")) {
          // e.g. index-template.htm becomes index.htm, rendered once with no manifest and ID -1.
          manifestName = basename.substring(0, basename.length() -
                                            "-template".length()) + suffix;
          renderTemplate(renderer, manifests, null, -1,
                         configData.getTemplateDir()+templates[i], manifestName, msg);
          // add output file to reference list
          references.addReferencedFile(configData.getOutputDir()+manifestName,
                                       "template "+templates[i]);
        }
      }
    }
  }

  /**
   * Converts the meta data template files using the given ManifestRenderer. It
   * renders the templates for all meta data given in manifest files.
   *
   * @param renderer The ManifestRenderer object that transforms a metadata
   *                 template
   * @param msg The message to display as a start notice
   */
  private void convertMetadataTemplates(ManifestRenderer renderer, String msg) {
    File dir;
    ManifestData[] manifests = configData.getManifestArray();
    // Pages are sorted by unique ID on a copy, so output order follows the IDs, not registration
    // order.
    Vector pages = new Vector(configData.getMetadataPages());
    Collections.sort(pages, new Comparator() {
      public int compare(Object o1, Object o2) {
        return ((MetadataPage)o1).getUniqueID() - ((MetadataPage)o2).getUniqueID();
      }
    });

    dir = new File(configData.getTemplateDir());
    String[] templates = dir.list();

    for (int i=0; i < templates.length; i++) {
      // only convert html files (ignore others like css-files for example)
      if (templates[i].toLowerCase().endsWith(".htm") ||
          templates[i].toLowerCase().endsWith(".html")) {

        String basename = templates[i].substring(0, templates[i].lastIndexOf("."));
        String suffix   = templates[i].substring(templates[i].lastIndexOf("."));
        String metadataName;

        // look for templates ending in "-metadata-template"
        if (basename.toLowerCase().endsWith("-metadata-template")) {
          for (Iterator iter = pages.iterator(); iter.hasNext();) {
            MetadataPage metadataPage = (MetadataPage)iter.next();
            // e.g. page 7 with lom-metadata-template.html gives lom_7.html; unique IDs keep the
            // file names distinct.
            metadataName = basename.substring(0, basename.length() -
                                              "-metadata-template".length()) +
                                              "_"+metadataPage.getUniqueID()+
                                              suffix;
            // The MetadataPage is handed over as extra data and the manifest ID is always 0.
            renderTemplate(renderer, manifests, metadataPage, 0,
                           configData.getTemplateDir()+templates[i],
                           metadataName,
                           msg);
            // add output file to reference list
            references.addReferencedFile(configData.getOutputDir()+metadataName,
                                         "template "+templates[i]);
          } // for each metaData Template
        } // if filename ends with "-metadata-template"
      }
    }
  }

  /**
   * Renders the given input and converts it using the given ManifestRenderer
   * object.
   *
   * @param renderer The ManifestRenderer object that performs the HTML
   *                 generating
   * @param inputFile The path of template file
   * @param outputFile The name of the output file
   * @param msg The message to display as a start notice
   */
  private void renderTemplate(ManifestRenderer renderer, ManifestData[] manifests,
                              Object extraData, int manifestID,
                              String inputFile, String outputFile, String msg) {
    // msg is a MessageFormat pattern whose {0} receives the output file name.
    log.info(MessageFormat.format(msg, new Object[] {outputFile}));

    BufferedInputStream  reader = null;
    BufferedOutputStream writer = null;

    try {
      reader = new BufferedInputStream (new FileInputStream (inputFile));
      renderer.render(manifests,extraData,reader,manifestID,outputFile);
    } catch (Exception e) {
      log.error(Resources.getMessage("guiconvert.main.errorConvertingTemplate",inputFile),e);
      return;
    } finally {
      try {
        if (reader != null) reader.close();
      } catch (IOException e) {
        log.error(Resources.getMessage("guiconvert.main.errorClosingTemplate",inputFile,e.toString()));
      }
      try {
        if (writer != null) writer.close();
      } catch (IOException e) {
        log.error(Resources.getMessage("guiconvert.main.errorClosingOutput",inputFile,e.toString()));
      }
    }
  }
}
