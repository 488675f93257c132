package at.jku.fim.CPSConverter;

/**
 * A Class containing tags used by templates and Converter hat can be changed
 * in a property file.
 */
public class ConverterTags {
    /** Tag to include the metadata title. */
    public static final String TITLE_TAG            = "TITLE";
    /** Tag to include the metadata template suffix. */
    public static final String METADATATEMPLATE_SUFFIX_TAG = "MULTITEMPLATE_SUFFIX";
    /** Tag to include the metadata objects. */
    public static final String METADATA_TAG         = "METADATA";
    /** Tag to include the custom web-UI title. */
    public static final String WEBUI_TITLE_TAG      = "WEBUITITLE";
    /** Tag to include the custom web-UI subtitle. */
    public static final String WEBUI_SUBTITLE_TAG   = "WEBUISUBTITLE";
    /** Tag to include the custom web-UI text. */
    public static final String WEBUI_TEXT_TAG       = "WEBUITEXT";
    /** Tag to include the custom web-UI image. */
    public static final String WEBUI_IMAGE_TAG      = "WEBUIIMAGE";
    /** Tag to include the custom web-UI header image. */
    public static final String WEBUI_HEADERIMAGE_TAG = "HEADER_IMAGE";
    /**
     * Tag to include the keyword information to the templates.
     */
    public static final String KEYWORD_INDEX_TAG    = "KEYWORD_INDEX";
    /**
     * Tag to include the link to a key word index page to the templates.
     */
    public static final String INDEX_PAGE_LINK_START_TAG = "INDEX_LINK_START";
    /**
     * Tag to include the link to a key word index page to the templates.
     */
    public static final String INDEX_PAGE_LINK_END_TAG = "INDEX_LINK_END";
    /**
     * Tag to include NAVIGATION information to the templates.
     */
    public static final String NAVIGATION_TAG       = "NAVIGATION";
    /**
     * Tag to include Road Map information to the templates.
     */
    public static final String ROADMAP_TAG          = "ROADMAP";
}
