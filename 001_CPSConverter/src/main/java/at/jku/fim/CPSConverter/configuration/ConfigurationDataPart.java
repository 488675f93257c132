package at.jku.fim.CPSConverter.configuration;

import java.io.Serializable;

/**
 * A little bit of the ConfigurationData. For example subfile info can
 * be added, or specialized grouping data. The parts of a
 * ConfigurationData are connected via parent links and can thus find
 * each other. If this is not needed, the implementing class can also be
 * used independently.
 * </p><p>
 * Important: Digester rules must *not* be added when instantiating the
 * objects, but instead must be added in a static function which can be
 * called
 * via Reflection. Additional subpart classes are searched for via the
 * resource file "resources/CPSConverter.ConfigurationParts", which may
 * occur multiple times (e.g. in different plugins), and which lists (one
 * line per entry) class names for configuration subparts.
 * The method to be called should be
 * public static void addDigesterRules(java.lang.String prefix,
 * org.apache.commons.digester.Digester d)
 * whereby the prefix is used so that the list of classes can be called on
 * sub-parts.
 * See {@link ConfigurationData#addDigesterRules(String prefix, Digester d)}
 * for an example.
 *
 */
public interface ConfigurationDataPart
    extends Serializable, Cloneable {

    /** Get the parent. Null if none. */
    public ConfigurationDataPart getParentPart();

    /** Set the parent. Null can be used to remove a parent. Use
     *  {@link ConfigurationData#addSubPart(ConfigurationDataPart)} to actually
     *  add a part, this will update the reference to the parent! */
    public void setParent(ConfigurationDataPart newParent);
    /**
     * Write this configuration (sub-)part
     * as an (UTF-8 encoded) XML stream.
     *
     * @param collectToMe the StringBuffer to which the data should be appended
     */
    public void toXML(StringBuffer collectToMe);

    /** Get a deep copy of myself */
    public ConfigurationDataPart copy();

    /**
     * Get the panel to configure this (sub-)part.
     */
    public ConfigurationPanel getPanel();
}
