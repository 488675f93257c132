package at.jku.fim.CPSConverter.Roadmap;

import at.jku.fim.CPSConverter.ManifestRenderer;
import at.jku.fim.CPSConverter.configuration.CompatibilityData;
import at.jku.fim.CPSConverter.configuration.ConfigurationData;
import at.jku.fim.CPSConverter.configuration.ManifestData;
import at.jku.fim.CPSConverter.util.Resources;
import at.jku.fim.ims.cps2.Item;
import at.jku.fim.ims.cps2.Metadata;
import at.jku.fim.ims.cps2.Organization;
import at.jku.fim.ims.cps2.Resource;
import at.jku.fim.ims.cps2.metadata.MetadataAccessor;
import at.jku.fim.ims.cps2.metadata.MetadataAccessorFactory;
import at.jku.fim.ims.cps2.metadata.NamespaceBase;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ListIterator;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;

/**
 * This is the abstract base class for the various Roadmap Rendering Classes.
 * 
 * It provides the means to transform the Package/Organization to a Node graph and 
 * then draw it into a png-file
 * 
 */
public abstract class RoadmapRenderer extends ManifestRenderer {

	private static final int TEXT_SIZE = 10;

	private static final Font TEXT_FONT = new Font("Dialog", Font.PLAIN, TEXT_SIZE);  //$NON-NLS-1$

	protected static final int PADDING = 10;

	private Object renderObject;

	private Node[] roots = null;

	private Rectangle requiredSize = null;

	private boolean vertically;

	/**
	 * @see at.jku.fim.CPSConverter.ManifestRenderer#ManifestRenderer(at.jku.fim.CPSConverter.configuration.ConfigurationData, org.apache.commons.logging.Log)
	 */
	public RoadmapRenderer(ConfigurationData config, Log log) {
		super(config, log);
		vertically = ((RoadmapData)config.getChildConfig(RoadmapData.class)).getRenderVertically();
	}

	protected Object getRenderObject() {
		return renderObject;
	}

	/**
	 * Abstract method for layouting the nodes. Depending on what concrete implementation
	 * of the layout-algorithm is being used the graph is placed in the rect
	 * 
	 * @param roots
	 * @param rect
	 */
	protected abstract void layoutGraph(Node[] roots, Rectangle rect);

	/**
	 * @see at.jku.fim.CPSConverter.ManifestRenderer#render(at.jku.fim.CPSConverter.configuration.ManifestData[], java.lang.Object, java.io.BufferedInputStream, int, java.lang.String)
	 */
	public void render(final ManifestData[] mData, final Object renderObject,
			BufferedInputStream printFile, int partNumber, String typeName) throws IOException {
		// The file path is outputDir and typeName joined as they are, so outputDir must already
		// end with a separator. The file is closed on failure too.
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(getConfig().getOutputDir()+typeName));
		try {
			render(mData, renderObject, out);
		} finally {
			out.close();
		}
	}

	/**
	 * @see at.jku.fim.CPSConverter.ManifestRenderer#render(at.jku.fim.CPSConverter.configuration.ManifestData[], java.lang.Object, java.io.BufferedOutputStream)
	 */
	public Vector render(final ManifestData[] mData, final Object renderObject, BufferedOutputStream out) throws IOException {
		// Stored before doLayout because constructNodeGraph reads it to choose the organization.
		this.renderObject = renderObject;
		doLayout(mData);

		BufferedImage image;
		Graphics2D g;
		if (vertically) {
			// For vertical output the image swaps width and height, and the drawing is rotated a
			// quarter turn.
			image = new BufferedImage(requiredSize.height + 2*PADDING, requiredSize.width + 2*PADDING, BufferedImage.TYPE_INT_RGB);
			g = (Graphics2D)image.getGraphics();
			g.rotate(Math.PI/2);
			// After the rotation a user point (x, y) lands at device (H - y, x) with H = height +
			// 2*PADDING, so this shift keeps the rotated drawing inside the image.
			g.translate(0, -(requiredSize.height + 2*PADDING));
		} else {
			image = new BufferedImage(requiredSize.width + 2*PADDING, requiredSize.height + 2*PADDING, BufferedImage.TYPE_INT_RGB);
			g = (Graphics2D)image.getGraphics();
		}
		g.setColor(Color.white);
		g.setPaintMode();
		// Filled in user space, so after rotation this still covers the whole image.
		g.fillRect(0, 0, requiredSize.width + 2*PADDING, requiredSize.height + 2*PADDING);
		g.setFont(TEXT_FONT);
		// Layout coordinates can be negative; offsetting by the minimum corner of requiredSize
		// moves them into the image.
		g.translate(-requiredSize.x + PADDING, -requiredSize.y + PADDING);
		drawGraph(g);

		ImageIO.write(image, "png", out); //$NON-NLS-1$
		// Closes the caller's stream.
		out.close();
		return null;
	}

	/**
	 * @see at.jku.fim.CPSConverter.ManifestRenderer#renderFile(at.jku.fim.CPSConverter.configuration.ManifestData[], int, java.io.PrintWriter)
	 */
	public void renderFile(final ManifestData[] mData, int partNumber, PrintWriter out) {
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
		out.println("<RoadmapNodefile>"); //$NON-NLS-1$

		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D)image.getGraphics();
		g.setFont(TEXT_FONT);
		doLayout(mData);
		// Earlier traversals leave nodes marked visited, so flags are cleared before printing.
		for (int i = 0; i < roots.length; i++) {
			roots[i].recursiveClearVisited();
		}
		for (int i = 0; i < roots.length; i++) {
			out.println("<root>"); //$NON-NLS-1$
			rekPrintNode(roots[i], requiredSize.height+2*PADDING, out);
			out.println("</root>"); //$NON-NLS-1$
		}
		out.println("</RoadmapNodefile>"); //$NON-NLS-1$
	}

	/**
	 * Shared nodes are printed only once, at the first path that reaches them; straight child
	 * comes before split child.
	 */
	private void rekPrintNode(Node node, int rootHeight, PrintWriter out) {
		node.setVisited();
		out.println(node.getXML(vertically, rootHeight));
		if ((node.getStraightChild() != null) && !node.getStraightChild().isVisited()) {
			rekPrintNode(node.getStraightChild(), rootHeight, out);
		}
		if ((node.getSplitChild() != null) && !node.getSplitChild().isVisited()) {
			rekPrintNode(node.getSplitChild(), rootHeight, out);
		}
	}

	/**
	 * @see at.jku.fim.CPSConverter.ManifestRenderer#renderMap(at.jku.fim.CPSConverter.configuration.ManifestData[], int, java.lang.String)
	 */
	public String renderMap(final ManifestData[] mData, int partNumber, String mapName) {
		StringBuffer retBuffer = new StringBuffer();

		doLayout(mData);
		retBuffer.append("<map name=\""+mapName+"\">"); //$NON-NLS-1$ //$NON-NLS-2$

		for (int i = 0; i < roots.length; i++) {
			roots[i].recursiveClearVisited();
			Point pos;
			if (vertically) {
				// In vertical mode the layout y axis becomes the image x axis, so the offsets
				// swap.
				pos = new Point(requiredSize.y, -requiredSize.x);
			} else {
				pos = new Point(-requiredSize.x, -requiredSize.y);
			}
			pos.translate(PADDING, PADDING);
			printAreas(mData, retBuffer, roots[i], pos, vertically?requiredSize.height:0);
		}

		retBuffer.append("</map>"); //$NON-NLS-1$
		return retBuffer.toString();
	}

	/**
	 * Recursive method to walk through the Node-graph and print the whole area-tags
	 * 
	 * @param mData
	 * @param retBuffer
	 * @param node
	 * @param pos
	 * @param rootHeight
	 */
	public void printAreas(final ManifestData[] mData, StringBuffer retBuffer, Node node, Point pos, int rootHeight) {
		if (!node.isVisited()) {
			Rectangle rect = node.getBounds();
			if (vertically) {
				// Mirrors the vertical drawing: rootHeight 100, minimum y -20, node y -20 and
				// height 15, PADDING 10 give x = 100+20-15-20+10 = 95.
				rect = new Rectangle(rootHeight - rect.y - rect.height, rect.x, rect.height, rect.width);
			}
			rect.translate(pos.x, pos.y);
			// Coordinates in HTML area order: left, top, right, bottom.
			String rectStr = (""+rect.x)+","+rect.y+","+(rect.x+rect.width)+","+(rect.y+rect.height); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			String idRef = node.getIdentifierRef();
			if (idRef != null) {
				Resource resource = null;
				String params = ""; //$NON-NLS-1$
				// The first manifest that holds the resource wins, and the item parameters are
				// taken from that same manifest.
				for (int i = 0; (i < mData.length) && (resource == null); i++) {
					resource = mData[i].getManifest().findResourceWithIdentifier(idRef);
					if (resource != null) {
						params = mData[i].getManifest().findItemWithIdentifier(node.getIdentifier()).getParameters();
					}
				}
				// Nodes whose reference resolves in no manifest get no area.
				if (resource != null) {
					retBuffer.append("<area shape=\"rect\" href=\""+getHrefInUTF8(resource.getURI(params))+"\" coords=\""+rectStr+"\">");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				}
			}

			node.setVisited();
			if ((node.getStraightChild() != null) && !node.getStraightChild().isVisited()) {
				printAreas(mData, retBuffer, node.getStraightChild(), pos, rootHeight);
			}
			if ((node.getSplitChild() != null) && !node.getSplitChild().isVisited()) {
				printAreas(mData, retBuffer, node.getSplitChild(), pos, rootHeight);
			}
		}
	}

	/**
	 * Method to construct a Node-graph for a given Package/Organization. The 
	 * elements to include and "how deep to go".
	 * 
	 * @param fontInfo 
	 * @param mData
	 */
	public void constructNodeGraph(FontMetrics fontInfo, ManifestData[] mData) {
		// One root per manifest, at the same index as in mData.
		roots = new Node[mData.length];
		for (int i = 0; i < mData.length; i++) {
			// Title falls back to the manifest identifier, then to a fixed label.
			String title = mData[i].getManifest().getTitle(getConfig().getDefaultLanguage());
			if (title == null) {
				title = mData[i].getManifest().getIdentifier();
			}
			if (title == null) {
				title = "Manifest"; //$NON-NLS-1$
			}
			Node rootNode = createNode(fontInfo, mData[i].getManifest().getIdentifier(), null, title);
			roots[i] = rootNode;
			ListIterator itemIter = null;
			//get right organization
			Organization organization = null;
			// A given Organization overrides every manifest's own choice; otherwise the named
			// organization is used, then the default one.
			if (renderObject instanceof Organization) {
				organization = (Organization)renderObject;
			} else {
				if (mData[i].getOrganizationToRender() != null) {
					organization = mData[i].getManifest().findOrganization(mData[i].getOrganizationToRender());
				}
				if (organization == null) {
					organization = mData[i].getManifest().findDefaultOrganization();
				}
			}
			if (organization != null) {
				itemIter = organization.itemIterator();
			}
			if ((itemIter != null) && itemIter.hasNext()) {
				// The first item hangs off the root as a straight child.
				constructItem(fontInfo, itemIter, rootNode, mData[i], rootNode, false);
			}
		}
	}

	/**
	 * Constructs one Node and it's children (if they are to be rendered). Calls itself 
	 * recursively to do this.
	 * 
	 * @param fontInfo
	 * @param iter
	 * @param rootNode
	 * @param mData
	 * @param parentNode
	 * @param split - indicates if this node should be split from the parent node
	 * @return the last node that was attached
	 */
	protected Node constructItem(FontMetrics fontInfo, ListIterator iter, Node rootNode, ManifestData mData, Node parentNode, boolean split) {
		// Siblings are chained as straight children; only the first item of a nested list attaches
		// as a split child.
		Node lastNode = parentNode;
		while (iter.hasNext()) {
			Item item = (Item)iter.next();
			ItemData itemData = null;
			try {
				itemData = calculateItemData(mData, item);
			} catch (ResourceMissingException e1) {
				// A missing resource is logged, and the item is still processed with the partial
				// data from the exception.
				getLog().error(Resources.getMessage("guiconvert.HTMLRenderer.resourceMissing", e1.getItemData().getTitle()+" (ItemID: "+e1.getItemData().getItem().getIdentifier()+"; ResourceID: "+e1.getResourceIdentifier()+")")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				itemData = e1.getItemData();
			}
			if (shouldRender(itemData.getItem())) {
				String idRef = itemData.getItem().getIdentifierref();
				boolean newNode = true;
				Node node = null;
		        boolean renderElement = false;
		        boolean maxLevelReached = false;

				//decide whether a node is created for this element
		        RoadmapData roadmapConfig = (RoadmapData)getConfig().getChildConfig(RoadmapData.class);
		        // Level 0 renders every item regardless of metadata.
		        if (roadmapConfig.getAggregationLevelToRender() == 0) {
		            renderElement = true;
		        } else {
		        	Metadata[] metadataElements = itemData.getMetadataElements(); 
		        	for (int i = 0; !renderElement && (i < metadataElements.length); i++) {
		        		int levelToTest = -1;
		        		if ((metadataElements[i].getMetadataNode() != null) && (metadataElements[i].getMetadataNamespaceURI() != null)) {
		        			MetadataAccessor accessor = MetadataAccessorFactory.getInstance().getAccessor(NamespaceBase.findNamespace(metadataElements[i].getMetadataNamespaceURI()));
		        			if (accessor != null) {
		        				levelToTest = accessor.getAggregationLevel(metadataElements[i].getMetadataNode());
		        			}
		        			// Only aggregation levels 1 to 4 count; anything else is treated as no
		        			// level.
		        			if ((levelToTest < 1) || (levelToTest > 4)) {
		        				levelToTest = -1;
		        			}
		        		}
		        		// The item is rendered once any metadata element reaches the configured
		        		// level.
		        		renderElement |= (levelToTest >= 0) && (levelToTest >= roadmapConfig.getAggregationLevelToRender());
		        		// Overwritten on each pass, so it reflects the element that matched or,
		        		// without a match, the last element checked.
		        		maxLevelReached = roadmapConfig.isMatchingLevelFinal() || ((levelToTest >= 0) && (levelToTest <= roadmapConfig.getAggregationLevelToRender()));
		        	}
		        }
		        if (renderElement) {
		        	if (idRef != null) {
		        		// An item pointing at a resource that already has a node under this root
		        		// reuses that node, and its children are not expanded again.
		        		node = rootNode.findNodeByReference(itemData.getItem().getIdentifierref());
		        	}
		            //create node and attach it to the last node
		        	if (node == null) {
		        		node = createNode(fontInfo, itemData.getItem().getIdentifier(), idRef, itemData.getTitle());
		        	} else {
		        		newNode = false;
		        	}
		        	// Reusing the node would create a cycle, so a separate node with altered
		        	// identifiers is attached instead, and its children are not expanded.
		        	if (lastNode.hasAncestor(node)) {
		        		//circular reference - use a dummy node instead
		        		newNode = false;
		        		node = createNode(fontInfo, itemData.getItem().getIdentifier()+"1", idRef+"2", itemData.getTitle()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		        	}
		            if (split) {
		                lastNode.setSplitChild(node);
		            } else {
		                lastNode.setStraightChild(node);
		            }
		            lastNode = node;
		        }

		        //render childitems
		        if (!maxLevelReached && (node != null) && newNode && (itemData.getItem().itemIterator().hasNext())) {
		            constructItem(fontInfo, itemData.getItem().itemIterator(), rootNode, mData, lastNode, true);
		        }
				if (!maxLevelReached && (node != null) && newNode && (itemData.getOrganizationIter() != null) && itemData.getOrganizationIter().hasNext()) {
					constructItem(fontInfo, itemData.getOrganizationIter(), rootNode, mData, lastNode, true);
				}
		        // Only the first rendered item of this list takes the split side; later items
		        // continue the straight chain.
		        split = false;
			} else {
				// Unless invisibility is inherited, children of a hidden item are pulled into the
				// current chain, starting a split branch off lastNode, and the following siblings
				// attach to whatever they attached last.
				if (!((CompatibilityData)getConfig().getChildConfig(CompatibilityData.class)).inheritInvisibility()) {
		            if (itemData.getItem().itemIterator().hasNext()) {
		            	lastNode = constructItem(fontInfo, itemData.getItem().itemIterator(), rootNode, mData, lastNode, true);
		            }
		            if ((itemData.getOrganizationIter() != null) && itemData.getOrganizationIter().hasNext()) {
		                lastNode = constructItem(fontInfo, itemData.getOrganizationIter(), rootNode, mData, lastNode, true);
		            }
				}
			}
		}
		// Equals parentNode when nothing at this level was attached.
		return lastNode;
	}

	/**
	 * general method to draw the whole graph
	 * 
	 * @param g
	 */
	protected void drawGraph(Graphics g) {
		g.translate(PADDING, PADDING);
		for (int i = 0; i < roots.length; i++) {
			// Flags are cleared so every node of this root is drawn.
			roots[i].recursiveClearVisited();
			roots[i].drawNode(g);

			if (roots[i].getStraightChild() != null) {
				drawNode(g, roots[i].getStraightChild(), roots[i]);
			}
			if (roots[i].getSplitChild() != null) {
				drawNode(g, roots[i].getSplitChild(), roots[i]);
			}
		}
	}

	/**
	 * method for drawing one Node
	 * 
	 * @param g - the graphics to draw this node on
	 * @param target - the Node which should be drawn
	 * @param startNode - the Node from which the redering is started - will be needed for the arrow
	 */
	protected void drawNode(Graphics g, Node target, Node startNode) {
		if (target != null) {
			// The arrow is drawn even to a visited target, so a shared node gets an arrow from
			// each parent but is drawn once.
			startNode.drawArrowTo(g, target);
			if (!target.isVisited()) {
				target.drawNode(g);
				target.setVisited();
				if (target.getStraightChild() != null) {
					drawNode(g, target.getStraightChild(), target);
				}
				if (target.getSplitChild() != null) {
					drawNode(g, target.getSplitChild(), target);
				}
			}
		}
	}

	/**
	 * Method for computing the required size for the Image
	 * 
	 * @param node - the Node of which the children are to be read
	 * @param maxRect - the Rectangle containing the found max-coords
	 */
	protected void getRequiredSize(Node node, Rectangle maxRect) {
		// Grows maxRect to the union of all bounds, e.g. (0,0,50,20) plus (-10,5,30,10) gives
		// (-10,0,60,20).
		if (!node.isVisited()) {
			Rectangle rect = node.getBounds();
			//extend maxRect
			if (rect.x < maxRect.x) {
				maxRect.width += maxRect.x - rect.x;
				maxRect.x = rect.x;
			}
			if (rect.x+rect.width > maxRect.x + maxRect.width) {
				maxRect.width = rect.x+rect.width - maxRect.x;
			}
			if (rect.y < maxRect.y) {
				maxRect.height += maxRect.y - rect.y;
				maxRect.y = rect.y;
			}
			if (rect.y+rect.height > maxRect.y + maxRect.height) {
				maxRect.height = rect.y+rect.height - maxRect.y;
			}
			node.setVisited();
			if (node.getStraightChild() != null) {
				getRequiredSize(node.getStraightChild(), maxRect);
			}
			if (node.getSplitChild() != null) {
				getRequiredSize(node.getSplitChild(), maxRect);
			}
		}
	}

	/**
	 * Method for doing the overall layout of the graph and computing
	 * the required size of the image
	 * 
	 * @param mData
	 */
	protected void doLayout(ManifestData[] mData) {
		// The layout is built only once per instance; later calls reuse the first graph whatever
		// mData they pass.
		if (requiredSize == null) {
			BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = (Graphics2D)image.getGraphics();
			g.setFont(TEXT_FONT);

			Rectangle rect = new Rectangle(0, 0, image.getWidth(null), image.getHeight(null));
			constructNodeGraph(g.getFontMetrics(), mData);
			layoutGraph(roots, rect);
			// Starts from the first root's bounds, so at least one manifest is required.
			requiredSize = roots[0].getBounds();

			for (int i = 0; i < roots.length; i++) {
				roots[i].recursiveClearVisited();
				getRequiredSize(roots[i], requiredSize);
			}
		}
	}

	/**
	 * Here a Node is created! To do this the Node constructor is called and then rendering
	 * related attributes are set. 
	 * 
	 * @param fontMetrics
	 * @param identifier
	 * @param identifierRef
	 * @param title
	 * @return the new Node
	 */
	protected Node createNode(final FontMetrics fontMetrics, String identifier, String identifierRef, String title) {
		Node node = new Node(identifier, identifierRef, title);
		node.setRenderDirection(renderVertically()?Node.RENDER_VERTICAL_BELOW:Node.RENDER_HORIZONTAL);
		node.setFontMetrics(fontMetrics);
		return node;
	}

	/**
	 * @return whether the roadmap is rendered vertically
	 */
	protected boolean renderVertically() {
		return vertically;
	}

	/**
	 * @return the root nodes of the graph
	 */
	public Node[] getRoots() {
		return roots;
	}

}
