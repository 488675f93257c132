package at.jku.fim.CPSConverter.Roadmap;

import at.jku.fim.CPSConverter.LogDialog;
import at.jku.fim.CPSConverter.configuration.ConfigurationData;
import at.jku.fim.CPSConverter.configuration.ManifestData;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Enhances the renderer for awareness information about users.
 *
 */
public class AwarenessRenderer extends SimpleRenderer {
    private Map userLocations = null;
    private Set lastLocations = null;
    private Set visitedLocations = null;
    private int distance = 1;
    /** The distance left with which each visited node of the current walk was last reached. */
    private Map walked = new HashMap();

    /**
     * @param pConfig The global configuration.
     * @param pLog The log to use.
     * @param usersAfterward Map of all users and their new locations.
     * @param usersLastState List of locations the users were before.
     * @param usersVisitedBefore List of locations the users had visited before.
     * @param neighbourDistance The neighbour distance.
     */
    public AwarenessRenderer(ConfigurationData pConfig,
            Log pLog,
            Map usersAfterward,
            Set usersLastState,
            Set usersVisitedBefore,
            int neighbourDistance) {
        super(pConfig, pLog);
        this.userLocations = usersAfterward;
        this.lastLocations = usersLastState;
        this.visitedLocations = usersVisitedBefore;
        // A negative distance is clamped to 0, so a count then covers only the node's own users
        // and never walks to a neighbour.
        this.distance = Math.max(0, neighbourDistance);
    }

    /**
     * Sets calculated user informations to nodes and propagates layout.
     * @param layoutNodes A list of root nodes.
     * @param layoutBounds The area to layout the graph.
     */
        protected void layoutGraph(Node[] layoutNodes, 
                Rectangle layoutBounds) {
        // Calculate users
        this.calculateNeighbours();
        // The counts are computed first, so the last-users count that getTitle appends is set
        // before the base layout runs.
        super.layoutGraph(layoutNodes, layoutBounds);
    }

    /**
     * Enhanced version to create node supporting awareness.
     * @param fontMetrics The font metrices to use for text size.
     * @param identifier The node identifier.
     * @param identifierRef The node id reference.
     * @param bodyText The text for the node.
     */
    protected Node createNode(FontMetrics fontMetrics,
                              String identifier,
                              String identifierRef,
                              String bodyText) {
        Node n = new EnhancedNode(identifier, bodyText, identifierRef, this);
        n.setRenderDirection((renderVertically() ? Node.RENDER_VERTICAL_BELOW : Node.RENDER_HORIZONTAL));
        ((EnhancedNode)n).setUserVisited(this.visitedLocations.contains(identifier));
        n.setFontMetrics(fontMetrics);
        return n;
    }

    /**
     * Marks each node with the neighbour count.
     */
    protected void calculateNeighbours() {
        Node[] roots = this.getRoots();
        for (int i = 0; i < roots.length; i++) {
            // A root whose count is already set was reached from an earlier root and is skipped.
            if (((EnhancedNode)roots[i]).getUserCount() < 0) {
                this.calculateNeighbours((EnhancedNode)roots[i], (EnhancedNode)roots[i]);
            }
        }
    }

    /**
     * Walks recursive over the graph and counts all users up to distance at every node.
     * @param node The currently touched node
     * @param root The root node whose visited flags are reset before each count.
     */
    protected void calculateNeighbours(EnhancedNode node, EnhancedNode root) {
        // Visited flags from the previous node's count would make getCount skip nodes, so they are
        // cleared from root before each count.
        root.recursiveClearVisited(); // reset for iterative search
        // setUserCount throws if a different count is already stored, so every node must reach
        // this line with its count still at -1.
        node.setUserCount(getCount(node, this.distance));
        
        // A count of -1 marks a node not yet handled; a node reached through both children is
        // therefore counted only once.
        if (node.getStraightChild() != null &&
            ((EnhancedNode)node.getStraightChild()).getUserCount() < 0) {
            calculateNeighbours((EnhancedNode)node.getStraightChild(), root);
        }

        if (node.getSplitChild() != null &&
            ((EnhancedNode)node.getSplitChild()).getUserCount() < 0) {
            calculateNeighbours((EnhancedNode)node.getSplitChild(), root);
        }
    }

    /**
     * Counts all users in a directed graph within a distance.
     * Sets up all 'counts' of users.
     * @param node The node to start with.
     * @param distance The distance to search.
     * @return The count of all reachable users.
     */
    protected int getCount(EnhancedNode node, int distance) {
        // A node already visited in this walk with as much distance left contributes nothing. One
        // reached again with more distance left is walked on, but its users are counted once.
        if (distance < 0 || walkedWith(node, distance)) {
            return 0;
        }

        int count = 0;
        String identifierOfNode = node.getIdentifier();
        // Calc count to last
        int last = node.getLastUsersCount();
        // The last-users count is cached in the node on first visit and only feeds the title; it
        // is not added to the returned sum.
        if (last < 0) {
            int countToLast = 0;
            // lastLocations is a Set, so each identifier matches at most once and this count is 0
            // or 1.
            for (Iterator it = this.lastLocations.iterator();
                 it.hasNext(); ) {
                String lastIdentifier = (String)it.next();
                if (identifierOfNode.equals(lastIdentifier)) {
                    countToLast++;
                }
            }
            node.setLastUsersCount(countToLast);
        }

        // Calc count
        int perNode = node.getLocalCount();
        // userLocations maps user to location; with U1 and U2 both at "A", node "A" gets 2. The
        // result is cached for later walks.
        if (perNode < 0) {
            perNode = 0;
            for (Iterator it = this.userLocations.values().iterator();
                 it.hasNext(); ) {
                String nodeIdentifier  = (String)it.next();
                if (identifierOfNode.equals(nodeIdentifier)) {
                    perNode++;
                }
            }
            node.setLocalCount(perNode);
        }
        if (!node.isVisited()) {
            count += perNode;
        }
        
        // The flag is set before recursing so the parent links cannot lead back into this node.
        node.setVisited();
        walked.put(node, new Integer(distance));

        // Distance counts hops in any direction: children and parents alike. With distance 1 the
        // sum is this node's users plus those at the straight child, the split child and each
        // parent.
        if (distance > 0) {
            if (node.getStraightChild() != null) {
                count += getCount((EnhancedNode)node.getStraightChild(),
                                        distance - 1);
            }
            if (node.getSplitChild() != null) {
                count += getCount((EnhancedNode)node.getSplitChild(),
                                        distance - 1);
            }
            for (Iterator it = node.getParents(); it.hasNext(); ) {
                count += getCount((EnhancedNode)it.next(), distance - 1);
            }
        }

        return count;
    }

    /**
     * @return whether the node was visited in this walk with at least that distance left
     */
    private boolean walkedWith(EnhancedNode node, int distance) {
        return node.isVisited() && ((Integer)walked.get(node)).intValue() >= distance;
    }

    /**
     * Collects all user identifiers reachable in a directed graph within a distance.
     * @param userIdentifier List to add user identifiers into.
     * @param node The node to start with.
     * @param distance The distance to search.
     */
    protected void addToNeighbourList(Set userIdentifier,
                                      EnhancedNode node,
                                      int distance) {
        // This uses the same walk and visited rules as getCount but collects user keys instead of
        // counting them.
        if (distance < 0 || walkedWith(node, distance)) {
            return;
        }

        String nodeIdentifier = node.getIdentifier();
        for (Iterator it = this.userLocations.entrySet().iterator();
             it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            String identifier  = (String)entry.getValue();
            if (nodeIdentifier.equals(identifier)) {
                userIdentifier.add(entry.getKey());
            }
        }
        
        node.setVisited();
        walked.put(node, new Integer(distance));

        if (distance > 0) {
            if (node.getStraightChild() != null) {
                addToNeighbourList(userIdentifier,
                        (EnhancedNode)node.getStraightChild(),
                        distance - 1);
            }
            if (node.getSplitChild() != null) {
                addToNeighbourList(userIdentifier,
                        (EnhancedNode)node.getSplitChild(),
                        distance - 1);
            }
            for (Iterator it = node.getParents(); it.hasNext(); ) {
                 addToNeighbourList(userIdentifier,
                                    (EnhancedNode)it.next(),
                                    distance - 1);
            }
        }
     }

    /**
     * Gets the list of neighbours to a given node.
     * @param identifier The node to get neighbours for.
     * @return The list of neighbour identifiers.
     */
    public Set getNeighbourList(String identifier) {
        Set result = new HashSet();
        Node[] roots = this.getRoots();
        EnhancedNode node = null;
        // The first root whose tree contains the identifier wins. If none does, the result stays
        // empty.
        for (int i = 0; node == null && i < roots.length; i++) {
            node = (EnhancedNode)roots[i].findNode(identifier);
        }
        if (node != null) {
            // Flags are cleared on every root because the walk can climb through parents into
            // nodes beyond the tree in which the node was found.
            for (int i = 0; i < roots.length; i++) {
                roots[i].recursiveClearVisited();
            }
            this.addToNeighbourList(result, node, this.distance);
        }
        return result;
    }

    /**
     * Test only.
     * @param args Not used.
     * @throws Exception On any error.
     */
    public static void main(String[] args) throws Exception {
        ManifestData mfData = new ManifestData("test\\cases\\Roadmap Example (FULL)\\imsmanifest.xml", null);
        mfData.doParse(new org.apache.commons.logging.impl.SimpleLog("AwarenessRenderer"));

        Map users = new HashMap();
        users.put("USER_4711", "METAMANIFEST_ITEM2");
        users.put("USER_0815", "MANIFEST02_ITEM3");

        Set lastLocations = new HashSet();
        lastLocations.add("MANIFEST04_ITEM1");
        lastLocations.add("MANIFEST02_ITEM3");
        lastLocations.add("METAMANIFEST_ITEM4");

        ConfigurationData config = new ConfigurationData();
        config.setOutputDir("c:\\temp\\");
        RoadmapData data = (RoadmapData)config.getChildConfig(RoadmapData.class);
        data.setAggregationLevelToRender(0);
        
        AwarenessRenderer renderer = new AwarenessRenderer(config,
                new LogDialog(null, true, null, null),
                users,
                lastLocations,
                new HashSet(),
                10);
        Graphics g = (new java.awt.image.BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)).getGraphics();
        renderer.constructNodeGraph(g.getFontMetrics(), new ManifestData[] {mfData});

        Set friends = renderer.getNeighbourList("METAMANIFEST_ITEM2");
        System.out.println("Neighbours of " + "METAMANIFEST_ITEM2" + ": " + friends.size());
        for (Iterator it = friends.iterator();
             it.hasNext(); ) {
            System.out.println("Near user: " + it.next());
        }
        System.out.println();
        
        // The first renderer's nodes already hold counts, which the setters refuse to change. So a
        // second renderer is built for the extended user map.
        users.put("User1", "METAMANIFEST_ITEM3");
        users.put("User2", "METAMANIFEST_ITEM1");
        users.put("User3", "METAMANIFEST_ITEM1");
        
        ConfigurationData config2 = new ConfigurationData();
        config2.setOutputDir("c:\\temp\\");

        RoadmapData data2 = (RoadmapData)config2.getChildConfig(RoadmapData.class);
        data2.setAggregationLevelToRender(0);
        renderer = new AwarenessRenderer(config2,
                new LogDialog(null, true, null, null),
                users,
                lastLocations,
                new HashSet(),
                1);

        renderer.render(new ManifestData[] {mfData}, "METAMANIFEST_ITEM3", null, -1, "simple.png");

        friends = renderer.getNeighbourList("METAMANIFEST_ITEM3");
        System.out.println("Neighbours of " + "METAMANIFEST_ITEM3" + ": " + friends.size());
        for (Iterator it = friends.iterator();
             it.hasNext(); ) {
            System.out.println("Near user: " + it.next());
        }

        friends = renderer.getNeighbourList("METAMANIFEST_ITEM2");
        System.out.println("Neighbours of " + "METAMANIFEST_ITEM2" + ": " + friends.size());
        for (Iterator it = friends.iterator();
             it.hasNext(); ) {
            System.out.println("Near user: " + it.next());
        }
        System.out.println();


        StringWriter sw = new StringWriter();
        renderer.renderFile(new ManifestData[] {mfData}, -1, new PrintWriter(sw));
        System.out.println(sw);

    }
}
