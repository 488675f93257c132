package at.jku.fim.CPSConverter.Roadmap;

import at.jku.fim.CPSConverter.configuration.ConfigurationPanel;
import at.jku.fim.CPSConverter.configuration.ConfigurationPartModel;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.LogFactory;

/**
 * class for storing and retrieving the configuration data for the roadmap converter.
 */
public class RoadmapData extends ConfigurationPartModel {
	private static final long serialVersionUID = -7123922572484204284L;
	private boolean renderVertically = true;
	/**
	 * 0 means render all levels.
	 */
	private int aggregationLevelToRender = 2;
    private boolean matchingLevelIsFinal = true;
	
	public RoadmapData() {
        super();
    }

    public void setAggregationLevelToRender(int aggregationLevelToRender) {
		this.aggregationLevelToRender = aggregationLevelToRender;
	}
	
	/**
	 * This method sets the aggregation level to render as retrieved from the config file (=all or a number).
	 */
	public void setAggregationLevelForRoadmap(String aggregationLevelToRender) {
		// "all" in any case gives 0. Anything not parseable, null included since parseInt throws
		// NumberFormatException on it, is logged and falls back to 2. Negative numbers are
		// accepted as parsed.
		if ("all".equalsIgnoreCase(aggregationLevelToRender)) {
			this.aggregationLevelToRender = 0;
		} else {
			try {
				this.aggregationLevelToRender = Integer.parseInt(aggregationLevelToRender);
			} catch (NumberFormatException e) {
				LogFactory.getLog("ConfigurationData").error(
				                "Illegal aggregation level encountered in configuration file: "+
				                aggregationLevelToRender);
				this.aggregationLevelToRender = 2;
			}
		}
	}
	
	public int getAggregationLevelToRender() {
		return aggregationLevelToRender;
	}
	
	public boolean getRenderVertically() {
	    return renderVertically;
	}
	
	public void setRenderVertically(boolean renderVertically) {
	    this.renderVertically = renderVertically;
	}
	    
	/**
	 * This method sets the renderVertically option from the config file
	 */
	public void setRenderVertically(String renderVertically) {
	    // Only "true" in any case or "1" give true; any other text gives false, and null throws.
	    this.renderVertically = renderVertically.equalsIgnoreCase("true") ||
	        				renderVertically.equals("1");
	}
	    
	/**
	 * Writes 0 as "all" so setAggregationLevelForRoadmap reads it back unchanged. Element names
	 * must match the paths in addDigesterRules.
	 */
	public void toXML(StringBuffer retval) {
		retval.append("  <roadmap>\n");
		
		retval.append("    <renderVertically>"+(renderVertically ? "true" : "false")+"</renderVertically>\n");
		retval.append("    <matchingLevelIsFinal>"+(matchingLevelIsFinal ? "true" : "false")+"</matchingLevelIsFinal>\n");
		retval.append("    <aggregationLevelForRoadmap>"+
		        (aggregationLevelToRender == 0 ? "all" : ""+aggregationLevelToRender)+
		        "</aggregationLevelForRoadmap>\n");
		
		retval.append("  </roadmap>\n");
	}
	
	/**
	 * Add the rules to the specified Digester.
	 */
	public static void addDigesterRules(String pathSoFar, Digester digester) {
		// pathSoFar is prefixed directly, so it must be empty or end with "/".
		digester.addObjectCreate(pathSoFar+"roadmap", RoadmapData.class);
		digester.addSetProperties(pathSoFar+"roadmap");
		// With zero parameters Digester passes the element body as one String, so the String
		// overloads of these setters are the ones called.
		digester.addCallMethod(pathSoFar+"roadmap/renderVertically", "setRenderVertically", 0);
        digester.addCallMethod(pathSoFar+"roadmap/matchingLevelIsFinal", "setMatchingLevelIsFinal", 0);
		digester.addCallMethod(pathSoFar+"roadmap/aggregationLevelForRoadmap", "setAggregationLevelForRoadmap", 0);
		// Hands the finished object to the parent's addSubPart when the element closes.
		digester.addSetNext(pathSoFar+"roadmap", "addSubPart");
	}
	
	/**
	 * Needed for the configuration editor gui.
	 */
	public ConfigurationPanel getPanel() {
	    // A new panel on every call, filled from the configuration by initialize.
	    return new RoadmapConfigurationPanel();
	}

	/**
	 * Should roadmap elements where some level in the mapping is final (-> not tracked elsewhere) be separated?
	 * @return Returns the matchingLevelIsFinal.
	 */
	public boolean isMatchingLevelFinal() {
		return matchingLevelIsFinal;
	}

	/**
	 * Set if roadmap elements where some level in the mapping is final (-> not tracked elsewhere) 
	 * should be separated.
	 * @param matchingLevelIsFinal The matchingLevelIsFinal to set.
	 */
	public void setMatchingLevelIsFinal(boolean matchingLevelIsFinal) {
		this.matchingLevelIsFinal = matchingLevelIsFinal;
	}
	
	/**
	 * Set if roadmap elements where some level in the mapping is final (-> not tracked elsewhere) 
	 * should be separated.
	 * @param matchingLevelIsFinal true if these cells should be separated.
	 */
	public void setMatchingLevelIsFinal(String matchingLevelIsFinal) {
	    this.matchingLevelIsFinal = matchingLevelIsFinal.equalsIgnoreCase("true") ||
					matchingLevelIsFinal.equals("1");
	}
}
