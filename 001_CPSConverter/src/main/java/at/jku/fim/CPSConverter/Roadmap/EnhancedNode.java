package at.jku.fim.CPSConverter.Roadmap;

import at.jku.fim.ims.cps2.Item;
import at.jku.fim.ims.cps2.Manifest;
import at.jku.fim.ims.cps2.Organization;

import java.awt.Color;
import java.awt.Rectangle;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * An enhanced Node which supports user awareness functionality.
 *
 */
public class EnhancedNode extends Node {
    private AwarenessRenderer renderer = null;
    private int locals = -1;
    private int lasts = -1;
    private int users = -1;
    private boolean isUserVisited = false;

    /**
     * @param pIdentifier The node identifier.
     * @param pTitle The text for this node.
     * @param pRef The reference of this node.
     * @param pRenderer The renderer used to render this node.
     */
    public EnhancedNode(String pIdentifier,
                        String pTitle,
                        String pRef,
                        AwarenessRenderer pRenderer) {
        super(pIdentifier, pRef, pTitle);
        // getNodeColor reads the render object through this renderer, so a null one is refused at
        // construction.
        if (pRenderer == null) {
            throw new IllegalArgumentException("Renderer must be provided!");
        }
        this.renderer = pRenderer;
    }

    /**
     * Checks if the user already visited this node before.
     * @return True if user visited this node recently, false if not.
     */
    public boolean hasUserVisited() {
        return this.isUserVisited;
    }

    /**
     * Sets the flag if the user visited this node.
     * @param isVisited The flag, user has visited or not.
     */
    public void setUserVisited(boolean isVisited) {
        this.isUserVisited = isVisited;
    }

    /**
     * Implementation detail to modify the color of a node.
     * Denser, bluer resources indicate more users near.
     * @return The color to use for the node.
     */
    protected Color getNodeColor() {
        Color baseColor = Color.blue;
        if (this.renderer.getRenderObject() != null) {
            String identifierRef = null;
            if (this.renderer.getRenderObject() instanceof String) { // setup by string
                identifierRef = (String)this.renderer.getRenderObject();
            } else if (this.renderer.getRenderObject() instanceof Manifest) { // setup by manifest
                identifierRef = ((Manifest)this.renderer.getRenderObject()).getIdentifier();
            } else if (this.renderer.getRenderObject() instanceof Item) { // setup by item
                identifierRef = ((Item)this.renderer.getRenderObject()).getIdentifier();
            } else if (this.renderer.getRenderObject() instanceof Organization) { // setup by organization
                identifierRef = ((Organization)this.renderer.getRenderObject()).getIdentifier();
            }
            // The node matching the identifier of the object being rendered is drawn red instead
            // of blue.
            if (this.getIdentifier().equals(identifierRef)) {
                baseColor = Color.red;
            }
        }
        
        // Saturation grows with nearby users and is capped at 3. 0 users gives 1/4 of the base
        // saturation and 3 or more gives full. An uncounted node (-1) gives 0 saturation.
        int maxUsers = Math.min(3, this.getUserCount());
        
        float[] hsb = Color.RGBtoHSB(baseColor.getRed(),
                                     baseColor.getGreen(),
                                     baseColor.getBlue(),
                                     null);
        return Color.getHSBColor(hsb[0],
                hsb[1] * ((maxUsers + 1.0f) / 4),
                hsb[2]);
    }

    /**
     * Implementation detail to modify the color of a node's text.
     * @return Light gray for visited resources, black otherwise.
     */
    protected Color getTextColor() {
        if (this.isUserVisited) {
            return Color.lightGray;
        }
        return Color.black;
    }

    /**
     * Gets the modified title of the node, including number of users.
     * @return The title to render.
     */
    public String getTitle() {
        // Only a positive last-users count is appended; for example "Intro" with count 2 becomes
        // "Intro (2)".
        int countUsers = this.getLastUsersCount();
        String basetitle = super.getTitle();
        if (countUsers > 0) {
            return basetitle + " (" + countUsers + ")";
        } else {
            return basetitle;
        }
    }

    /**
     * Gets the pure title of the super class.
     * @return The title from super class.
     */
    public String getPureTitle() {
        return super.getTitle();
    }

    /**
     * Gets the new number of users near.
     * @return The current new number of users that are around.
     */
    public int getUserCount() {
        return this.users;
    }

    /**
     * Gets the number of users that are currently at this node.
     * @return The current number of users that are at this node.
     */
    public int getLocalCount() {
        return this.locals;
    }

    /**
     * Gets the previous number of users near.
     * @return The previous number of users that are around.
     */
    public int getLastUsersCount() {
        return this.lasts;
    }

    /**
     * Sets the new number of users visited this node and the ones near.
     * @param count The number of users.
     */
    public void setUserCount(int count) {
        // The value -1 means not yet computed. Setting the same value again is allowed, but any
        // other value after the first throws IllegalStateException. Negative values are always
        // rejected.
        if (this.users == -1 || this.users == count) {
            if (count < 0) {
                throw new IllegalArgumentException("User count must be >= 0");
            }
            this.users = count;
        } else {
            throw new IllegalStateException("User count already set: " + this.users);
        }
    }

    /**
     * Sets the number of users are currently at this node.
     * @param count Number of current users.
     */
    public void setLocalCount(int count) {
        if (this.locals == -1 || this.locals == count) {
            if (count < 0) {
                throw new IllegalArgumentException("Local user count must be >= 0");
            }
            this.locals = count;
        } else {
            throw new IllegalStateException("Local user count already set: " + this.locals);
        }
    }

    /**
     * Sets the number of users didn't visited the path but came near the last time.
     * @param count The number of users.
     */
    public void setLastUsersCount(int count) {
        if (this.lasts == -1 || this.lasts == count) {
            if (count < 0) {
                throw new IllegalArgumentException("Last user count must be >= 0");
            }
            this.lasts = count;
        } else {
            throw new IllegalStateException("Last user count already set: " + this.lasts);
        }
    }

    /**
     * Returns the object's data in a little bit more convenient way.
     * @param flipY true to flip vertically, false to leave original
     * @param pageHeight the page height to flip all objects vertically
     * @return A string containing all object information.
     */
    public String getXML(boolean flipY, int pageHeight) {
        StringBuffer sb = new StringBuffer();
        sb.append("<EnhancedNode identifier=\"" + this.getIdentifier() + "\"");
        if (this.getIdentifierRef() != null &&
            this.getIdentifierRef().length() > 0) {
            sb.append(" identifierRef=\"" + this.getIdentifierRef() + "\"");
        }
        sb.append(" visited=\"" + this.hasUserVisited() + "\"");
        // Counts never computed are written as -1.
        sb.append(" localUsers=\"" + this.getLocalCount() + "\"");
        sb.append(" nearUsers=\"" + this.getUserCount() + "\"");
        sb.append(" localID=\"");
        sb.append(this.getLocalID());
        sb.append("\">");
        sb.append("<Title>");
        // The pure title is written so that the count suffix from getTitle does not leak into the
        // XML text.
        sb.append(StringEscapeUtils.escapeXml(this.getPureTitle()));
        sb.append("</Title>\n");
        if (this.getStraightChild() != null) {
            sb.append("  <straightChild>");
            sb.append(this.getStraightChild().getLocalID());
            sb.append("</straightChild>\n");
        }
        if (this.getSplitChild() != null) {
            sb.append("  <splitChild>");
            sb.append(this.getSplitChild().getLocalID());
            sb.append("</splitChild>\n");
        }
        sb.append("<Position>");
        Rectangle r = this.getBounds();
        // Flipping swaps the axes. For bounds x 10, y 20, width 100, height 30 and pageHeight 500,
        // it writes x 450, y 10, width 30, height 100.
        if (flipY) {
            sb.append("<x>" + (pageHeight - r.y - r.height) + "</x>");
            sb.append("<y>" + r.x + "</y>");
            sb.append("<width>" + r.height + "</width>");
            sb.append("<height>" + r.width + "</height>");
        } else {
            sb.append("<x>" + r.x + "</x>");
            sb.append("<y>" + r.y + "</y>");
            sb.append("<width>" + r.width + "</width>");
            sb.append("<height>" + r.height + "</height>");
        }
        sb.append("</Position>");
        sb.append("</EnhancedNode>");
        return sb.toString();
    }
}
