package at.jku.fim.CPSConverter.configuration;

import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.digester.Digester;

/**
 * Key/value pairs for filtering of resources (courses and documents) based on their taxon path.
 * <br>This class is a wrapper bean for the filtering keys and values as well as a configuration data model for the filtering  
 * parts of the application.
 */ 
public class FilteringData extends ConfigurationPartModel {
	
	private static final long serialVersionUID = -8537324608705555690L;
	private boolean doTaxonomyFiltering = true;
	private Hashtable taxonomyNS = new Hashtable(); //key = prefix, value = namespaceURI
	private String taxonomyExpression = "";
	
	public FilteringData() { this(""); }
	
	public FilteringData(String expression) { setExpression(expression); }
	
	public void setFilter(boolean doIt) { doTaxonomyFiltering = doIt; }
	
	public boolean doFilter() { return doTaxonomyFiltering; }

	public void setExpression(String expression){
		if(expression == null)
			taxonomyExpression = "";
		else
			taxonomyExpression = expression.trim();
	}
	
	public String getExpression(){ return taxonomyExpression; }
		
	/**
	 * The argument order matches the Digester rule: param 0 is the element body and param 1 the
	 * prefix attribute. Blank prefixes are ignored, and a null or blank URI removes the mapping.
	 */
	public void setNamespaceURI(String namespaceURI, String prefix){
		if(prefix != null && !"".equals(prefix.trim()))
			if(namespaceURI == null || "".equals(namespaceURI.trim()))
				taxonomyNS.remove(prefix.trim());
			else
				taxonomyNS.put(prefix.trim(), namespaceURI.trim());
	}
		
	/**
	 * The prefix must not be null. It is trimmed before the lookup, as it is on insert.
	 */
	public String getNamespaceURI(String prefix){
		return (String) taxonomyNS.get(prefix.trim());
	}
	
	public Iterator iteratePrefixes(){ return taxonomyNS.keySet().iterator(); }

	/**
	 * Enables or disables filtering from a textual value.
	 * @param filteringEnabled "true" (case-insensitive) or "1" enables filtering, anything else disables it.
	 */
	public void setFilteringEnabled(String filteringEnabled){
		// This is reached through addSetProperties for the filteringEnabled attribute. A null
		// value throws.
		doTaxonomyFiltering = (filteringEnabled.equalsIgnoreCase("true") || filteringEnabled.equals("1"));
	}
	   	
  	/**
  	 * Writes exactly the element and attribute names that addDigesterRules reads back.
  	 */
  	public void toXML(StringBuffer sb) {
  		sb.append("  <taxonomyFiltering filteringEnabled=\"" + (doTaxonomyFiltering ? "true" : "false") + "\">\n");
  		sb.append("    <expression>" + toXML(getExpression()) + "</expression>\n");
  		Iterator iter = iteratePrefixes();
  		while(iter.hasNext()){
  			String nextPrefix = (String) iter.next();
  			sb.append("    <namespaceMapping prefix=\"" + toXML(nextPrefix).replaceAll("\"", "&quot;") + "\">" + toXML(getNamespaceURI(nextPrefix)) + "</namespaceMapping>\n");
  		}
  		sb.append("  </taxonomyFiltering>\n");
     	}
 	
	public static void addDigesterRules(String prefix, Digester digester){
		
		//
		// for parsing the configuration file:
		//
		
		digester.addObjectCreate(prefix + "taxonomyFiltering", FilteringData.class);
		digester.addSetProperties(prefix + "taxonomyFiltering");
		digester.addCallMethod(prefix + "taxonomyFiltering/expression", "setExpression", 0);
		digester.addCallMethod(prefix + "taxonomyFiltering/namespaceMapping", "setNamespaceURI", 2,
				new Class[]{String.class, String.class});
		digester.addCallParam(prefix + "taxonomyFiltering/namespaceMapping", 0);
		digester.addCallParam(prefix + "taxonomyFiltering/namespaceMapping", 1, "prefix");
		digester.addSetNext(prefix + "taxonomyFiltering", "addSubPart");
	}

	public ConfigurationPanel getPanel() {
		return new FilteringConfigurationPanel();
	}

	/**
	 * Returns the live table, not a copy. setPrefixes likewise keeps the given table without the
	 * trimming and blank checks of setNamespaceURI.
	 */
	public Hashtable getPrefixes(){ return taxonomyNS; }

	public void setPrefixes(Hashtable taxonomyNS){ this.taxonomyNS = taxonomyNS; }	
}
