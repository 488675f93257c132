/*
 * Lays out each manifest's node graph in columns: a straight child sits one column right at the
 * same y, and a split child sits one column right, shifted above or below its parent by the
 * subtree widths. For each root, layoutGraph resets positions, assigns split sides with
 * setSplitDir, computes subtree widths with calculateTreeWidth, then places the subtrees with
 * layoutNode. Split sides must be set before widths, because the side decides which width grows.
 * Roots are stacked along y, the last root first, with PADDING between them.
 */
package at.jku.fim.CPSConverter.Roadmap;

import at.jku.fim.CPSConverter.LogDialog;
import at.jku.fim.CPSConverter.configuration.ConfigurationData;
import at.jku.fim.CPSConverter.configuration.ManifestData;

import java.awt.Point;
import java.awt.Rectangle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;

/**
 * This class renders the Roadmaps based on a very
 * simple algorithm, which tries to put the Nodes as 
 * close to the left as possible...
 * 
 */
public class SimpleRenderer extends RoadmapRenderer {

	/**
	 * Minimum horizontal step between a node and its children; a wider node steps by its width
	 * plus PADDING instead.
	 */
	private static final int DELTA_X = 50;

	public SimpleRenderer(ConfigurationData config, Log log) {
		super(config, log);
	}

	/** 
	 * @see at.jku.fim.CPSConverter.Roadmap.RoadmapRenderer#layoutGraph(at.jku.fim.CPSConverter.Roadmap.Node[], java.awt.Rectangle)
	 */
	protected void layoutGraph(Node[] roots, Rectangle rect) {
		int y = 0;
		for (int i = roots.length-1; i >= 0; i--) {
			roots[i].recursiveResetPos();
			roots[i].recursiveClearVisited();
			setSplitDir(roots[i], false);
			calculateTreeWidth(roots[i]);
			// The root's y sits below its right width, so the part of the subtree above the root
			// starts at the running y.
			y += roots[i].getRightWidth();
			roots[i].setPos(new Point(rect.x, y));
			Rectangle bounds = roots[i].getExtent();
			if (roots[i].getStraightChild() != null) {
				layoutNode(rect.x+Math.max(DELTA_X, bounds.width + PADDING), y, roots[i].getStraightChild());
			}
			if (roots[i].getSplitChild() != null) {
				// A root splits to its right side (setSplitDir false), so its split subtree fills
				// the top of its right width, where layoutNode places any other split child.
				layoutNode(rect.x+Math.max(DELTA_X, bounds.width + PADDING),
						y - roots[i].getRightWidth() + roots[i].getSplitChild().getRightWidth(), roots[i].getSplitChild());
			}
			// Example: a root with rightWidth 40 and leftWidth 25 starting at y=0 sits at y=40,
			// and the next root starts at 40+25+10=75.
			y += roots[i].getLeftWidth() + PADDING;
		}
	}

	protected void layoutNode(int x, int y, Node node) {
		Rectangle bounds = node.getExtent();
		// Extent y counts upward, so rightWidth is the space above the node and leftWidth is the
		// rest of its height below.
		int leftWidth = bounds.height - bounds.y;
		int rightWidth = bounds.y;
		node.setPos(new Point(x, y));
		//depth first approach
		Node childNode = node.getStraightChild();
		// A node reached through a shared reference already has a position and is not placed
		// again.
		if ((childNode != null) && (childNode.getPos() == null)) {
			layoutNode(x+Math.max(DELTA_X, bounds.width + PADDING), y, childNode);
			calculateTreeWidth(childNode);
			leftWidth = Math.max(leftWidth, childNode.getLeftWidth());
			rightWidth = Math.max(rightWidth, childNode.getRightWidth());
		}
		childNode = node.getSplitChild();
		if ((childNode != null) && (childNode.getPos() == null)) {
			calculateTreeWidth(childNode);
			if (node.splitLeft()) {
				// Example: leftWidth 30, child rightWidth 20 and PADDING 10 put the split child 60
				// below the parent.
				y += leftWidth + childNode.getRightWidth() + PADDING;
			} else {
				y -= rightWidth + childNode.getLeftWidth() + PADDING;
			}
			layoutNode(x+Math.max(DELTA_X, bounds.width + PADDING), y, childNode);
		}
	}

	protected void calculateTreeWidth(Node node) {
		// Widths are cached on the node and computed only while either one is still negative.
		if ((node.getLeftWidth() >= 0) && (node.getRightWidth() >= 0)) {
			return;
		}
		Rectangle bounds = node.getExtent();
		//yes it is negative - but i want the top to be below ;-)
		int leftWidth = bounds.height - bounds.y;
		int rightWidth = bounds.y;
		if (node.getStraightChild() != null) {
			calculateTreeWidth(node.getStraightChild());
			leftWidth = Math.max(leftWidth, node.getStraightChild().getLeftWidth()); 
			rightWidth = Math.max(rightWidth, node.getStraightChild().getRightWidth()); 
		}
		if (node.getSplitChild() != null) {
			calculateTreeWidth(node.getSplitChild());
			if (node.splitLeft()) {
				// A split child adds its whole width, both sides plus PADDING, to the side it
				// splits to.
				leftWidth += node.getSplitChild().getLeftWidth() + node.getSplitChild().getRightWidth() + PADDING; 
			} else {
				rightWidth += node.getSplitChild().getRightWidth() + node.getSplitChild().getLeftWidth() + PADDING; 
			}
		}
		node.setLeftWidth(leftWidth);
		node.setRightWidth(rightWidth);
	}

	protected void setSplitDir(Node node, boolean splitDir) {
		node.setSplitDir(splitDir);
		if (node.getStraightChild() != null) {
			// The straight child flips side when this node also has a split child, so successive
			// splits along a chain alternate sides; a split child always starts with false.
			setSplitDir(node.getStraightChild(), splitDir^(node.getSplitChild() != null));
		}
		if (node.getSplitChild() != null) {
			setSplitDir(node.getSplitChild(), false);
		}
	}

	/**
	 * for testing ;-)
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		ManifestData[] mData = new ManifestData[3];
		mData[0] = new ManifestData("c:\\temp\\imsmanifest1.xml", null);
		mData[0].doParse(new SimpleLog("SimpleRenderer")); //$NON-NLS-1$
		mData[1] = new ManifestData("c:\\temp\\imsmanifest2.xml", null);
		mData[1].doParse(new SimpleLog("SimpleRenderer")); //$NON-NLS-1$
		mData[2] = new ManifestData("c:\\temp\\imsmanifest3.xml", null);
		mData[2].doParse(new SimpleLog("SimpleRenderer")); //$NON-NLS-1$

		ConfigurationData config = new ConfigurationData();
		((RoadmapData)config.getChildConfig(RoadmapData.class)).setAggregationLevelToRender(0);
		config.setOutputDir("c:\\temp\\"); //$NON-NLS-1$
		SimpleRenderer sr = new SimpleRenderer(config, new LogDialog(null, true, null, null));
		sr.render(mData, null, null, -1, "simple.png"); //$NON-NLS-1$
		System.exit(0);
	}

}
