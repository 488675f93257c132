/*
 * Represents one point of a roadmap graph that can draw itself and export itself as XML. Each node
 * links to at most one straight child and one split child, and each child records its parents
 * through addParent. The downward recursive walks visit the straight branch before the split
 * branch, while hasAncestor walks upward through the parents. drawNode paints a bullet and the
 * title, and it also stores the font metrics that getExtent, getBounds and getXML rely on, so
 * drawNode must run before those three are called. getXML refers to children by their localID.
 */
package at.jku.fim.CPSConverter.Roadmap;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;

/**
 *   A node of a roadmap that is able to render itself.
 */
public class Node {
	/**
	 * Counter shared by all instances. Each constructor increments it, so localIDs follow creation
	 * order and start at Node_1.
	 */
	private static int nodeNumber = 0;
	/**
	 * Values for renderDirection. HORIZONTAL puts the text under the bullet. The two vertical
	 * modes rotate the text so it reads bottom to top, either above or below the bullet.
	 */
	public static final int RENDER_HORIZONTAL=0;
	public static final int RENDER_VERTICAL_ABOVE=1;
	public static final int RENDER_VERTICAL_BELOW=2;
	
	/**
	 * Diameter of the bullet in pixels. pos is the bullet's centre, so half of this value is added
	 * or subtracted around pos.
	 */
	private static final int BULLET_SIZE = 10;
	private static final int TEXT_DISTANCE = 5;
	/**
	 * Spread of each arrow-head stroke from the arrow line, 45 degrees.
	 */
	private static final double OPENING =  Math.PI/4.0;
	
	private String title;
	private String identifier;
	private String identifierRef;
	private Node straightChild = null;
	private Node splitChild = null;
	/**
	 * Parents without duplicates. A node may have several parents, so the recursive walks can
	 * reach a shared node more than once.
	 */
	private List parentNodes = new Vector();
	private String localID;
	private int renderDirection = RENDER_VERTICAL_BELOW;

	private Point pos;
	private boolean visited=false;
	private CellWrapper wrapper;
	/**
	 * Both widths stay at -1 until their setters are called; this class only stores them.
	 */
	private int leftWidth = -1;
	private int rightWidth = -1;
	private boolean splitLeft = false;
	/**
	 * Stays null until setFontMetrics or drawNode sets it; getExtent dereferences it.
	 */
	private FontMetrics fm = null;
	
	public Node(String identifier, String identifierRef, String title ) {
		//at least the identifier must be given
		if (identifier==null || identifier.length()<1) {
			throw new IllegalArgumentException("Identifier must be provided");
		}
		this.identifier = identifier;
		
		// Storing "" instead of null lets findNodeByReference call equals on it directly, and lets
		// getXML leave out the identifierRef attribute.
		if (identifierRef == null) {
			this.identifierRef = "";
		} else {
			this.identifierRef = identifierRef;
		}
		
		if (title == null || title.length()<1) {
			this.title = "<No title>";
		} else {
			this.title = title;
		}
		
		// create a local ID to use when outputting this node as xml CPS
		synchronized (this) {
			// Derives the localID from the shared counter; for example, the third node constructed
			// becomes Node_3.
			nodeNumber ++;
			localID = "Node_"+nodeNumber;
		}
	}
	
	public String getIdentifier() { return identifier; }
	
	public String getIdentifierRef() { return identifierRef; }	
	
	public String getTitle() { return title; }
	
	public int getParentCount() { return parentNodes.size(); }
	
	public boolean isVisited() {
		return visited;
	}
	
	public void setVisited() {
		visited = true;
	}
	
	public void clearVisited() {
		visited=false;
	}
	
	 public void setFontMetrics(FontMetrics fm) {
	     this.fm = fm;
	 }
	
	/**
	 * Depth-first search that checks this node, then the straight subtree, then the split subtree,
	 * and returns the first match. Returns null when nothing matches, including for a null
	 * reference, since equals(null) is false.
	 */
	public Node findNodeByReference(String reference) {
		Node retval = null;
		if (identifierRef.equals(reference)) {
			retval = this;
		}
		if (retval == null && straightChild!= null) {
			retval = straightChild.findNodeByReference(reference);
		}
		if (retval == null && splitChild!= null) {
			retval = splitChild.findNodeByReference(reference);
		}
		
		return retval;
	}
	
	/**
	 * Same traversal order as findNodeByReference, but compares the mandatory identifier.
	 */
	public Node findNode(String identifier) {
		Node retval = null;
		if (this.identifier.equals(identifier)) {
			retval = this;
		}
		if (retval == null && straightChild!= null) {
			retval = straightChild.findNode(identifier);
		}
		if (retval == null && splitChild!= null) {
			retval = splitChild.findNode(identifier);
		}
		
		return retval;
	}
	
	
	/**
	 * Debug dump to standard output, indented two spaces per level, with an asterisk marking
	 * visited nodes.
	 */
	public void printRecursive(String indent) {
		System.out.println(indent+this.identifierRef+ (visited ? "*":""));
			
		if (straightChild!= null) {
			straightChild.printRecursive(indent+"  ");
		}
		if (splitChild!= null) {
			splitChild.printRecursive(indent+"  ");
		}
	}
	
	public void setSplitChild(Node node) {
		if (node==null) {
			throw new IllegalArgumentException("node must be provided!");
		}
		splitChild = node;
		// Registering the parent here keeps the child's parent list in step with the parent's
		// child links.
		splitChild.addParent(this);
	}
	
	public void setStraightChild(Node node) {
	    if (node==null) {
	        throw new IllegalArgumentException("node must be provided!");
	    }
		straightChild = node;
		straightChild.addParent(this);
	}
	
	public Node getStraightChild() { return straightChild; }
	
	public Node getSplitChild() { return splitChild; }
	
	public Point getPos() {
		return pos;
	}
	
	public void setPos(Point pos) {
		this.pos = pos;
	}
	
	/**
	 * Method must only be used for outputting this node as XML CPS
	 */
	protected String getLocalID() {
		return localID;
	}
	
	/**
	 * Does nothing while pos is unset. The vertical branches undo their rotate and translate in
	 * reverse order, so later drawing on the same Graphics is not shifted.
	 */
	public void drawNode(Graphics g) {
		if (pos == null) {
			return;
		}
		
		setFontMetrics(g.getFontMetrics());
	    g.setColor(getNodeColor());
		g.fillOval(pos.x - (BULLET_SIZE/2), pos.y - (BULLET_SIZE/2), BULLET_SIZE, BULLET_SIZE);
		
		
		g.setColor(getTextColor());
		if (getRenderDirection() == RENDER_HORIZONTAL) {
		    // Aligns the text's left edge with the bullet's left edge, with the baseline one
		    // ascent below the bullet's bottom.
		    g.drawString(getTitle(), pos.x - (BULLET_SIZE/2), pos.y + (BULLET_SIZE/2) + g.getFontMetrics().getAscent());
		} else if (getRenderDirection() == RENDER_VERTICAL_ABOVE) {
		    int descent = fm.getDescent();
		    int fontHeight = fm.getAscent()+fm.getDescent();
		    
		    // do the string drawing
		    Graphics2D g2 = (Graphics2D)g;
		    // After rotating by -90 degrees, text runs upward and its baseline lies at pos.x +
		    // fontHeight/2 - descent. The glyphs therefore span pos.x ± fontHeight/2, centred on
		    // the bullet, and start 5 px above its top.
		    g.translate(pos.x + (fontHeight/2), pos.y - (BULLET_SIZE/2));
		    g2.rotate(-Math.PI/2);
		    g.drawString(getTitle(), 5, -descent);
		    g2.rotate(Math.PI/2);
		    g.translate(-(pos.x + (fontHeight/2)), -(pos.y - (BULLET_SIZE/2)));
		} else if (getRenderDirection() == RENDER_VERTICAL_BELOW) {
		    int descent = fm.getDescent();
		    int fontHeight = fm.getAscent()+fm.getDescent();
		    int stringLength = fm.stringWidth(getTitle())+BULLET_SIZE;
		    
		    // The origin lies title width + 15 px below the centre, and the text is drawn upward
		    // from 5 px above it. For a title 40 px wide, the text occupies pos.y+10 to pos.y+50.
		    g.translate(pos.x + (fontHeight/2), pos.y + stringLength + (BULLET_SIZE/2));
		    Graphics2D g2 = (Graphics2D)g;
		    g2.rotate(-Math.PI/2);
		    g.drawString(getTitle(), 5, -descent);
		    g2.rotate(Math.PI/2);
		    g.translate(-(pos.x + (fontHeight/2)), -(pos.y + stringLength + (BULLET_SIZE/2)));
		}
		
		
	}
	
	public Rectangle getBounds() {
	    if (pos == null) {
	        // Falls back to (0,0) when pos is unset. This makes pos non-null, so drawNode will
	        // afterwards draw at the origin.
	        pos = new Point();
	    }
	    Rectangle retval = getExtent();
	    retval.translate(pos.x, pos.y);
	    return retval;
	}
	
	/**
	 * Returns an offset relative to pos. A title 40 px wide with a font height of 15 gives, for
	 * VERTICAL_BELOW, size 15x55 at (7,5). An unknown direction gives an empty rectangle.
	 */
	public Rectangle getExtent() {
	    Rectangle retval = new Rectangle(new Point());
	    if (getRenderDirection() == RENDER_HORIZONTAL) {
	        retval.setSize(Math.max(BULLET_SIZE, fm.stringWidth(getTitle())), BULLET_SIZE+fm.getAscent()+fm.getDescent());
	        retval.translate(BULLET_SIZE/2, BULLET_SIZE/2);
	    } else if (getRenderDirection() == RENDER_VERTICAL_ABOVE) {
	        int nodeSize = Math.max(BULLET_SIZE, fm.getAscent()+fm.getDescent());
	        retval.setSize(nodeSize, BULLET_SIZE+fm.stringWidth(getTitle())+TEXT_DISTANCE);
	        // The two TEXT_DISTANCE terms cancel, so the y offset equals minus the title width.
	        retval.translate(nodeSize/2, -fm.stringWidth(getTitle())-TEXT_DISTANCE+TEXT_DISTANCE);
	    } else if (getRenderDirection() == RENDER_VERTICAL_BELOW) {
	        int nodeSize = Math.max(BULLET_SIZE, fm.getAscent()+fm.getDescent());
	        retval.setSize(nodeSize, BULLET_SIZE+fm.stringWidth(getTitle())+TEXT_DISTANCE);
	        retval.translate(nodeSize/2, TEXT_DISTANCE);
	    }
	    return retval;
	}
	
	/**
	 * The iterator runs over the live parent list, so changes made through it alter this node's
	 * parents.
	 */
	public ListIterator getParents() {
		return parentNodes.listIterator();
	}
	
	public void setWrapper(CellWrapper wrapper) {
		this.wrapper = wrapper;
	}
	
	public CellWrapper getWrapper() {
		return wrapper;
	}
	
	public void addParent(Node node) {
		// Node does not override equals, so duplicates are detected by object identity.
		if (!parentNodes.contains(node)) {
			parentNodes.add(node);
		}
	}
	
	/**
	 * Both nodes need a position. The angle uses mathematical orientation, with screen y flipped.
	 * Vertical targets are handled apart from atan to avoid dividing by zero, and π is added when
	 * the target lies to the left. For example, from (0,0) to (10,-10) the angle is π/4 and the
	 * line runs from (3,-3) to (7,-7): each end is pulled in about one bullet radius.
	 */
	public void drawArrowTo(Graphics g, Node node) {
		double angle = 0.0;
		int x2 = node.getPos().x;
		int y2 = node.getPos().y;
		
		if (x2== pos.x) {
			if (y2 > pos.y) {
				angle = -Math.PI/2.0;
			} else {
				angle = Math.PI/2.0;
			}
		} else {
			angle = Math.atan((pos.y-y2)/((double)x2-pos.x));
			if (pos.x > x2) {
				angle += Math.PI;
			}
		}
		
		int tempX1 = getPos().x - (int) (5*Math.cos(angle-Math.PI));
		int tempY1 = getPos().y + (int) (5 * Math.sin(angle-Math.PI));
		int tempX2 = x2 + (int) (5*Math.cos(angle-Math.PI));
		int tempY2 = y2 - (int) (5 * Math.sin(angle-Math.PI));
		
		// Draw the line
		g.setColor(Color.black);
		g.drawLine(tempX1,tempY1, tempX2, tempY2);
			
		// draw the two lines for the arrow head		
	g.drawLine(tempX2,tempY2,
		tempX2+(int)(10*Math.cos(angle-Math.PI+OPENING)),
		tempY2-(int)(10*Math.sin(angle-Math.PI+OPENING)));
		
	g.drawLine(tempX2,tempY2,
		tempX2+(int)(10*Math.cos(angle-Math.PI-OPENING)),
		tempY2-(int)(10*Math.sin(angle-Math.PI-OPENING)));
		
	}
	
	/**
	 * Clears positions on the straight branch first, then the split branch.
	 */
	public void recursiveResetPos() {
		pos = null;
		if (straightChild != null) {
			straightChild.recursiveResetPos();
		}
		if (splitChild != null) {
			splitChild.recursiveResetPos();
		}
	}
	
	public void recursiveClearVisited() {
		visited = false;
		if (straightChild != null) {
			straightChild.recursiveClearVisited();
		}
		if (splitChild != null) {
			splitChild.recursiveClearVisited();
		}
	}

	public String toString() {
		String retval = title+": ";
		if (pos != null) {
			 retval += "Pos: ("+pos.x+","+pos.y+") ";
		} else {
			 retval += "No Pos ";
		}
		if (visited) {
			 retval += "Visited ";
		}
		
		return retval+" referencing "+identifierRef;
	}
	
	/**
	 * Protected so subclasses can recolour the bullet and the title.
	 */
	protected Color getNodeColor() {
		return Color.blue;
	}
	
	protected Color getTextColor() {
		return Color.black;
	}
	
	/**
	 * Only the title is XML-escaped. The bounds come from getBounds, so the font metrics must
	 * already be set. With flipCoord the box is turned a quarter turn: bounds (20,30,15,55) on a
	 * canvas of height 500 give x=415, y=20, width 55, height 15.
	 */
	public String getXML(boolean flipCoord, int canvasHeight) {
		StringBuffer retval = new StringBuffer();
		retval.append("<Node identifier=\""+getIdentifier()+"\"");
		if (getIdentifierRef() != null && getIdentifierRef().length() > 0) {
			retval.append(" identifierRef=\""+getIdentifierRef()+"\"");
		}
		retval.append(" localID=\"");
		retval.append(getLocalID());
		retval.append("\"><Title>");
		retval.append(StringEscapeUtils.escapeXml(getTitle()));
		retval.append("</Title>\n");
		if (getStraightChild()!=null) {
			retval.append("  <straightChild>");
			retval.append(getStraightChild().getLocalID());
			retval.append("</straightChild>\n");
		}
		if (getSplitChild() != null) {
			retval.append("  <splitChild>");
			retval.append(getSplitChild().getLocalID());
			retval.append("</splitChild>\n");
		}
		
		
		Rectangle bounds = getBounds();
		// we must store the bounding box information.
		retval.append("<Position>");
		if (flipCoord) {
			// The renderers that trace from top left need flipping to be
			// rendered correctly
			retval.append("<x>"+ (canvasHeight - bounds.y - bounds.height)+"</x>");
			retval.append("<y>"+ bounds.x+"</y>");
			retval.append("<width>"+ bounds.height+"</width>");
			retval.append("<height>"+ bounds.width+"</height>");
		} else {
			retval.append("<x>"+ bounds.x+"</x>");
			retval.append("<y>"+ bounds.y+"</y>");
			retval.append("<width>"+ bounds.width+"</width>");
			retval.append("<height>"+bounds.height+"</height>");
		}
		retval.append("</Position>");
		retval.append("</Node>");
		return retval.toString();
	}

    /**
     * @return Returns the leftWidth.
     */
    public int getLeftWidth() {
        return leftWidth;
    }

    /**
     * @return Returns the rightWidth.
     */
    public int getRightWidth() {
        return rightWidth;
    }

    /**
     * @param leftWidth The leftWidth to set.
     */
    public void setLeftWidth(int leftWidth) {
        this.leftWidth = leftWidth;
    }

    /**
     * @param rightWidth The rightWidth to set.
     */
    public void setRightWidth(int rightWidth) {
        this.rightWidth = rightWidth;
    }
    
    /**
     * Only stored here, through setSplitDir.
     */
    public boolean splitLeft() {
        return splitLeft;
    }
    
    public void setSplitDir(boolean dir) {
        splitLeft = dir;
    }
    
    public boolean hasAncestor(Node ancestor) {
        // Nodes are compared by identifier rather than identity, so a node counts as its own
        // ancestor. Otherwise the search recurses through each parent until one matches.
        boolean retval = identifier.equals(ancestor.identifier);
        ListIterator li = parentNodes.listIterator();
        while (li.hasNext() && !retval) {
            Node parent = (Node)li.next();
            retval = parent.hasAncestor(ancestor);
        }
        return retval;
    }

	public int getRenderDirection() {
		return renderDirection;
	}

	/**
	 * The value is not checked. Anything other than the three constants makes drawNode draw only
	 * the bullet.
	 */
	public void setRenderDirection(int renderDirection) {
		this.renderDirection = renderDirection;
	}
}
