/*
 * Renders a roadmap whose node positions come from SugiyamaLayoutAlgorithm, run once per root
 * node; main parses one manifest and renders it to a PNG file.
 */
package at.jku.fim.CPSConverter.Roadmap;

import at.jku.fim.CPSConverter.LogDialog;
import at.jku.fim.CPSConverter.configuration.ConfigurationData;
import at.jku.fim.CPSConverter.configuration.ManifestData;

import java.awt.Point;
import java.awt.Rectangle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;

public class SugiyamaRenderer extends RoadmapRenderer 
{
	/**
	 * @param configurationData
	 * @param log
	 */
	public SugiyamaRenderer(ConfigurationData configurationData, Log log) 
	{
		super(configurationData, log);
	}

	/**
	 * Use the Sugiyama algorithm to layout the graph.
	 */
	protected void layoutGraph(Node[] rootNodes, Rectangle graphArea)
	{
		// Positions and visited flags are reset per root before layout, and each root gets a new
		// algorithm object, so gridAreaSize starts over; 100 by 100 cells put one grid step 100
		// units apart.
		for (int i = 0; i < rootNodes.length; i++)
		{
			rootNodes[i].recursiveResetPos();
			rootNodes[i].recursiveClearVisited();
			Point cellDim = new Point(100,100);
			Point offset = new Point(500,0);
			new SugiyamaLayoutAlgorithm().perform(rootNodes[i], cellDim, offset);			
		}
	}

	/**
	 * For testing the Sugiyama algorithm.
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception
	{
		// Parses a single manifest, sets aggregation level 0 and the output directory, renders to
		// sugiyama.png and ends the JVM with System.exit.
		ManifestData[] manifestData = new ManifestData[1];
		manifestData[0] = new ManifestData("c:\\temp\\imsmanifest1.xml", null);
		manifestData[0].doParse(new SimpleLog("SugiyamaRenderer"));
		ConfigurationData confdata = new ConfigurationData();
		((RoadmapData) confdata.getChildConfig(RoadmapData.class)).setAggregationLevelToRender(0);
		confdata.setOutputDir("c:\\temp\\");		
		SugiyamaRenderer dr = new SugiyamaRenderer(confdata, new LogDialog(null, true, null, null));
		dr.render(manifestData, null, null, -1, "sugiyama.png");
		System.exit(0);
	}

}
