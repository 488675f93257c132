package at.jku.fim.CPSConverter.Roadmap;

/**
 * Wrapper class for cells. Maintains overall connections to one cell.
 *
 */
public class CellWrapper implements Comparable
{
    private double edgeCrossesIndicator = 0;
    private int additions = 0;
    private int level = 0;
    private int gridPosition = 0;
    private int priority = 0;
    private Node node = null;

    /**
     * Constructor, it may be null for an empty node.
     * @param level The level of this cell.
     * @param edgeCrossesIndicator Indicator for edge crosses.
     * @param node The node to associate.
     */
    CellWrapper(int level,
                double edgeCrossesIndicator,
                Node node)
    {
        this.level = level;
        this.edgeCrossesIndicator = edgeCrossesIndicator;
        this.node = node;
        // The constructor value counts as one sample, so the mean starts at that value.
        // Constructed with 2.0 and then given 4.0, it yields (2.0 + 4.0) / 2 = 3.0.
        this.additions++;
    }

    /**
     * Gets the nodes associated to this cell
     * @return The node
     */
    Node getNode()
    {
      return this.node;
    }

    /**
     * Sets the node to associate to this cell.
     * @param node The node.
     */
    void setNode(Node node)
    {
      this.node = node;
    }

    /**
     * @return Gets the level of this cell.
     */
    public int getLevel()
    {
      return this.level;
    }

    /**
     * Resets the indicator value.
     */
    void resetEdgeCrossesIndicator()
    {
        this.edgeCrossesIndicator = 0;
        this.additions = 0;
    }

    /**
     * Gets the indicator for edge crosses.
     * @return The indicator.
     */
    double getEdgeCrossesIndicator()
    {
        // After a reset there are no samples, and this avoids dividing by zero.
        if (this.additions == 0) return 0.0d;
        return this.edgeCrossesIndicator / this.additions;
    }

    /**
     * Adds an indicator to the global stack.
     * @param edgeCrossesIndicator The indicator to add for edge crosses.
     */
    void addToEdgeCrossesIndicator(double edgeCrossesIndicator)
    {
        this.edgeCrossesIndicator += edgeCrossesIndicator;
        this.additions++;
    }

    /**
     * Gets the grid position in the table.
     * @return Grid position.
     */
    int getGridPosition()
    {
      return gridPosition;
    }

    /**
     * Sets grid position towards it's neighbours.
     * @param gridPosition Grid position.
     */
    void setGridPosition(int gridPosition)
    {
      this.gridPosition = gridPosition;
    }

    /**
     * Increments the prioritized number.
     * Result - the highest value gets the highest priority.
     */
    void incrementPriority()
    {
      this.priority++;
    }

    /**
     * Gets the priority of the node.
     * @return the priority.
     */
    int getPriority() {
        return this.priority;
    }

    /**
     * Comparator function.
     * Defines it's sort method by indicator. The highest indicator gets the lowest value.
     * So it gets the lowest entry when sorted with TreeSet+TreeMap or Collections.sort.
     * @param obj The cell to compare to.
     * @return The sign of the other indicator less this one, 0 if they are equal.
     */
    public int compareTo(Object obj) {
        if (((CellWrapper)obj).getEdgeCrossesIndicator() == this.getEdgeCrossesIndicator()) {
            return 0;
        }
        // The other indicator is compared with this one, so the higher indicator sorts first: for
        // this 0.5 and other 0.2 the result is negative, however small the difference.
        return Double.compare(((CellWrapper)obj).getEdgeCrossesIndicator(), this.getEdgeCrossesIndicator());
    }
}
