package at.jku.fim.CPSConverter.index;

import at.jku.fim.CPSConverter.configuration.ConfigurationPanel;
import at.jku.fim.CPSConverter.configuration.ConfigurationPartModel;

import org.apache.commons.digester.Digester;

/** Configuration data for indexing support
 */
public class IndexData extends ConfigurationPartModel {
	private static final long serialVersionUID = -6407634194256229451L;
	// if not set to true, no index will be created!
	private boolean createIndex = true;
	// index of the last run
	private transient Index index = new Index();
	
	/** Creates a new index (throws old one away!) */
	public void startNewIndex() {
		index = new Index();
	}
	
	/** Returns if we are supposed to create an index or not */
	public boolean doCreateIndex() {
		return createIndex;
	}
	
	/** Configures if we are supposed to create an index */
	public void setCreateIndex(boolean b) {
		createIndex = b;
	}
	
	/** Returns our current index object */
	public Index getIndex() {
		return index;
	}	
	
	/** Callback for digester (sets createIndex flag) */
	public void setCreateIndex(String s) {
		createIndex = s.equalsIgnoreCase("true") || s.equals("1");
	}
	
	/** Renders our contents to XML
	 */
	public void toXML(StringBuffer sb) {
		sb.append("  <indexer createIndex=\"" + (createIndex ? "true" : "false") + "\"/>\n");			
	}
	
	/** Adds rules for digester */
	public static void addDigesterRules(String prefix, Digester d) {
		d.addObjectCreate(prefix+"indexer", IndexData.class);
		d.addSetProperties(prefix+"indexer");
		d.addSetNext(prefix+"indexer", "addSubPart");
	}

	/** Returns the matching panel for this config part */	
	public ConfigurationPanel getPanel() {
		return new IndexConfigurationPanel();
	}		
}
