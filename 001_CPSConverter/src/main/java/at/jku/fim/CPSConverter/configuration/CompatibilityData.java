/*
 * Holds two compatibility flags that both default to true. toXML writes them as elements inside a
 * compatibility element, and addDigesterRules sets up Commons Digester to read that XML back. The
 * rules create the object, feed each element's body text to the String setters and hand the result
 * to the parent's addSubPart. getPanel supplies the editing panel.
 */
package at.jku.fim.CPSConverter.configuration;

import org.apache.commons.digester.Digester;

/**
 * A class to keep the CompatibilityData.
 *
 * Edited by CompatibilityConfigurationPanel.
 *
 */
public class CompatibilityData extends ConfigurationPartModel 
{

	private static final long serialVersionUID = 5485398490364767942L;

	private boolean compressSubmanifests, inheritInvisibility;
	
	
	public CompatibilityData()
	{
		compressSubmanifests = true;
		inheritInvisibility = true;
	}
	
	public boolean compressSubmanifests()
	{
		return compressSubmanifests;
	}
	
	public void setCompressSubmanifests(boolean compress)
	{
		compressSubmanifests = compress;
	}
	
	/**
	 * String form used when parsing: "true" in any case or "1" gives true, anything else false, so
	 * "TRUE" is true and "yes" is false.
	 */
	public void setCompressSubmanifests(String compress)
	{
		compressSubmanifests = compress.equalsIgnoreCase("true") || compress.equals("1");
	}
	
	public boolean inheritInvisibility()
	{
		return inheritInvisibility;
	}
	
	public void setInheritInvisibility(boolean inherit)
	{
		inheritInvisibility = inherit;
	}
	
	public void setInheritInvisibility(String inherit)
	{
		inheritInvisibility = inherit.equalsIgnoreCase("true") || inherit.equals("1");
	}
	
	public void toXML(StringBuffer xmlData)
	{
		xmlData.append("  <compatibility>\n");

		// Writes the literal words true and false, which the String setters read back.
		xmlData.append("    <compressSubmanifests>" + (compressSubmanifests ? "true" : "false") + "</compressSubmanifests>\n");
		xmlData.append("    <inheritInvisibility>" + (inheritInvisibility ? "true" : "false") + "</inheritInvisibility>\n");

		xmlData.append("  </compatibility>\n");
	}

	/**
	 * Add a DigesterRule to the Digester for inner classes of CompatibilityData.
	 * @param rulePrefix Everything to add before "compatibility" in the rule. 
	 * @param digester The Digester where the rules are added to.
	 */
	public static void addDigesterRules(String rulePrefix, Digester digester) 
	{
		digester.addObjectCreate(rulePrefix + "compatibility", CompatibilityData.class);
		// Copies any attributes of the compatibility element onto matching bean properties.
		digester.addSetProperties(rulePrefix + "compatibility");
		
		// With zero parameters Digester passes the element's body text as one String, so the
		// String overloads are called.
		digester.addCallMethod(rulePrefix + "compatibility/compressSubmanifests", "setCompressSubmanifests", 0);
		digester.addCallMethod(rulePrefix + "compatibility/inheritInvisibility", "setInheritInvisibility", 0);
		
        // When the element closes, the finished object is passed to addSubPart on the object below
        // it on the stack, so rulePrefix must match the parent's element path.
        digester.addSetNext(rulePrefix + "compatibility", "addSubPart");
	}

	/* (non-Javadoc)
	 * @see at.jku.fim.CPSConverter.configuration.ConfigurationPartModel#getPanel()
	 */
	public ConfigurationPanel getPanel()
	{
		return new CompatibilityConfigurationPanel();
	}

}
