/*
 * Places the nodes reachable from a start node on a grid of levels and columns, in four phases
 * that share one list of levels. fillLevels walks straight and split children depth first. It puts
 * each node in the level of its first visit, links it to a CellWrapper and records the widest
 * level in gridAreaSize. solveEdgeCrosses then keeps re-sorting the levels and passes each cell's
 * edge-crosses indicator to its children or parents, until a full sweep changes nothing.
 * moveToBarycenter shifts cells toward their children's average column, and layoutGraph turns
 * level and column into a point per node.
 */
package at.jku.fim.CPSConverter.Roadmap;

import java.awt.Point;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * A Sugiyama style layered layout for a graph of nodes.
 * 
 */
public class SugiyamaLayoutAlgorithm
{
	/**
	 * Size of the widest level, raised in fillLevels once a node's children are done; move uses it
	 * as the exclusive upper bound for a grid position, and any level with one cell already
	 * exceeds the start value.
	 */
	protected int gridAreaSize = Integer.MIN_VALUE;
	/**
	 * Lays out the graph reachable from the given start node.
	 * @param startNode
	 * @param cellDim Dimension of the cells used. 
	 * @param offset not used
	 */
	public void perform(Node startNode, Point cellDim, Point offset) 
	{
		// The order is fixed: the levels must exist before sorting and moving, and layoutGraph
		// must run last because it unlinks the wrappers that the other phases read; layoutGraph
		// gets (0,0), so offset has no effect here.
		Vector levels = fillLevels(startNode); 	// step 1
		solveEdgeCrosses(levels);				// step 2
		moveToBarycenter(startNode, levels);	// step 3
		layoutGraph(levels, new Point(0,0), cellDim);  // step 4
	}
	
	
	// phase 1 rank layout
	protected Vector fillLevels(Node startNode)
	{
		Vector levels = new Vector();
		// The visited flags are reset first because fillLevels stops at any visited node and would
		// place nothing.
		startNode.clearVisited();
		fillLevels(levels, 0, startNode);
		return levels;
	}
	
	protected void fillLevels(Vector levels, int actLevel, Node n)
	{
		// This runs before the visited check, so reaching depth n makes the list at least n+1
		// long; since depth only grows by one per call, appending at actLevel is always in range.
		if (levels.size() == actLevel)
			levels.insertElementAt(new Vector(), actLevel);
		
		// Each node is placed only once, at the depth of its first visit, and cycles end here.
		if (n.isVisited()) return;
		n.setVisited();

		Vector level = (Vector) levels.get(actLevel);
		// The wrapper stores the level and the node's index in it, and setWrapper lets the later
		// phases find a node's cell.
		CellWrapper nw = new CellWrapper(actLevel, level.size(), n);
		level.add(nw);
		n.setWrapper(nw);
		
		// The straight child is walked before the split child, so the straight subtree gets the
		// lower indices in each deeper level.
		if (n.getStraightChild() != null)
			fillLevels(levels, actLevel+1, n.getStraightChild());
		
		if (n.getSplitChild() != null)
			fillLevels(levels, actLevel+1, n.getSplitChild());
		
		if (level.size() > gridAreaSize)
			gridAreaSize = level.size();
	}
	
	// phase 2 edge crosses
	protected void solveEdgeCrosses(Vector levels)
	{
		// Starting at -1 forces the first sweep; the loop ends only when a forward and backward
		// sweep together report zero changes.
		long switchedCells = -1;
		while (switchedCells != 0)	// is there something to switch?
		{
			switchedCells = 0;
			// go forward one step
			for (int i = 0; i <levels.size()-1; i++)
				switchedCells += solveEdgeCrosses(true, levels, i);
			
			// and back again
			for (int i = levels.size()-1; i >= 1; i--)
				switchedCells += solveEdgeCrosses(false, levels, i);
		}
		
	}
	
	protected int solveEdgeCrosses(boolean forward, Vector levels, int levelID)
	{
		Vector level = (Vector) levels.get(levelID);
		int switchedCells = 0;
		// Snapshot of the order before sorting, compared index by index afterwards to count
		// positions whose indicator changed.
		Object[] cells = level.toArray();
		// Sorts by CellWrapper's natural ordering.
		Collections.sort(level);  // sort the cells of this level
		for (int i = level.size()-1; i >= 0; i--)
		{
			CellWrapper cell = (CellWrapper) level.get(i);
			Node node = cell.getNode();
			if (forward)
			{
				if (node.getStraightChild() != null)
				{
					CellWrapper child = node.getStraightChild().getWrapper();
					// Only cells on deeper levels receive the indicator, so edges within a level
					// or back to a shallower level add nothing.
					if (child != null && child.getLevel() > levelID) // only to next levels (not to the same one)
						child.addToEdgeCrossesIndicator(cell.getEdgeCrossesIndicator());
				}
			
				if (node.getSplitChild() != null)
				{
					CellWrapper child = node.getSplitChild().getWrapper();
					if (child != null && child.getLevel() > levelID)
						child.addToEdgeCrossesIndicator(cell.getEdgeCrossesIndicator());
				}
			}
			else
			{
				for (Iterator iter = node.getParents(); iter.hasNext();)
				{
					CellWrapper parent = ((Node)iter.next()).getWrapper();
					// In the backward sweep only parents on shallower levels receive the
					// indicator.
					if (parent != null && parent.getLevel() < levelID)
						parent.addToEdgeCrossesIndicator(cell.getEdgeCrossesIndicator());
				}
					
			}
		}
		
		// count the changed cells and return that
		for (int i = 0; i < cells.length; i++)
			if (((CellWrapper)cells[i]).getEdgeCrossesIndicator() != ((CellWrapper)level.get(i)).getEdgeCrossesIndicator())
				switchedCells++;
		
		return switchedCells;
	}
	
	// phase 3 
	protected void moveToBarycenter(Node startNode, Vector levels)
	{
		// step 1 set the priority
		CellWrapper me = startNode.getWrapper();
		// Only the start node gets a priority here, one for each child that is not itself and lies
		// on another level; in move a cell can push only neighbours of strictly lower priority.
		if (startNode.getStraightChild() != null)
		{
			if (startNode.getStraightChild() != startNode)
			{
				CellWrapper child = startNode.getStraightChild().getWrapper();
				if (me != null && child != null)
				{
					if (me.getLevel() != child.getLevel())
						me.incrementPriority();
				}
			}
		}
		if (startNode.getSplitChild() != null)
		{
			if (startNode.getSplitChild() != startNode)
			{
				CellWrapper child = startNode.getSplitChild().getWrapper();
				if (me != null && child != null)
				{
					if (me.getLevel() != child.getLevel())
						me.incrementPriority();	
				}
			}
		}

		
		// Initial positions follow the index and start at 1: with 3 cells, indices 0, 1, 2 get
		// positions 1, 2, 3, so move finds the forward neighbour at the next index.
		for (int i = 0; i < levels.size(); i++)
		{
			Vector level = (Vector) levels.get(i);
			for (int j = 0; j < level.size(); j++)
				((CellWrapper) level.get(j)).setGridPosition(j + 1);   
		}
		
		
		// Starting at -1 forces the first pass; the forward pass begins at level 1, the backward
		// pass runs down to level 0.
		long movedCells = -1;
		// loop forward and backward while something is moved
		while (movedCells != 0)
		{
			movedCells = 0;
			// step 2 go forward
			for (int i = 1; i < levels.size(); i++)
			{
				movedCells += moveToBarycenter(levels, i);
			}
			
			// step 3 and back again
			for (int i = levels.size()-1; i >=0; i--)
			{
				movedCells += moveToBarycenter(levels, i);
			}
		}
		
	}
	
	/**
	 * Moves each cell of a level toward the rounded mean column of its children on other levels,
	 * one step at a time, and counts the steps. Example: children at columns 2 and 5 give 3.5,
	 * which rounds to 4, so a cell at 1 takes up to three forward steps.
	 */
	protected int moveToBarycenter(Vector levels, int levelID)
	{
		int movedCells = 0;
		Vector level = (Vector) levels.get(levelID);
		for (int i = 0; i < level.size(); i++)
		{
			CellWrapper cell = (CellWrapper) level.get(i);
			float barycenter = 0; float neighbours = 0;
			
			Node n = cell.getNode();
			if (n.getStraightChild() != null)
			{
				CellWrapper child = n.getStraightChild().getWrapper();
				// Self-loops, children without a wrapper and children on the same level are left
				// out of the mean.
				if (child != cell && child != null && child.getLevel() != levelID)
				{
					barycenter += child.getGridPosition();
					neighbours++;
				}
			}
			
			if (n.getSplitChild() != null)
			{
				CellWrapper child = n.getSplitChild().getWrapper();
				if (child != cell && child != null && child.getLevel() != levelID)
				{
					barycenter += child.getGridPosition();
					neighbours++;
				}
			}
			
			if (neighbours > 0)
			{
				int bary = Math.round(barycenter / neighbours);
				boolean forward = bary > cell.getGridPosition();
				
				boolean movePossible = true;
				// Stops at the target column or at the first step move refuses.
				while (bary != cell.getGridPosition() && movePossible)
				{
					movePossible = move(forward, level, i, cell.getPriority());
					if (movePossible) movedCells++;
				}
			}
		}	
		return movedCells;
	}
	
	/**
	 * Shifts one cell by one column and returns whether it moved. If the neighbour in list order
	 * sits on the target column, it is pushed recursively with the mover's priority; a neighbour
	 * with equal or higher priority blocks the whole chain.
	 */
	protected boolean move(boolean forward, Vector level, int thisCell, int myPriority)
	{
		CellWrapper me = (CellWrapper) level.get(thisCell);
		
		int nextCellID = thisCell + (forward ? 1 : -1);
		int nextPositionID = me.getGridPosition() + (forward ? 1 : -1);
		// The target column must lie between 0 and gridAreaSize - 1.
		if (nextPositionID < 0 || nextPositionID >= gridAreaSize) return false;
		
		boolean movePossible = true;
		// The last cell moving forward or the first moving back has no list neighbour to collide
		// with.
		if (forward && thisCell == level.size() - 1 || 
			!forward && thisCell == 0) 
		{
			// last or first Cell can be moved to any grid without blocking anything
		}
		else
		{
			CellWrapper nextCell = (CellWrapper) level.get(nextCellID);
			
			int nextPriority = nextCell.getPriority();
			int nextGridPos = nextCell.getGridPosition();
			
			// A neighbour that is not exactly on the target column leaves a gap, so the cell moves
			// without pushing.
			if (nextGridPos == nextPositionID)
			{
				if (nextPriority >= myPriority)
					movePossible = false;
				else
					if (!move(forward, level, nextCellID, myPriority))
						movePossible = false;
			}	
		}

		if (movePossible)
			me.setGridPosition(nextPositionID);
		
		return movePossible;
	}
		
	// phase 4 
	protected void layoutGraph(Vector levels, Point offset, Point cellDim)
	{
		// x is column times cellDim.x and y is level times cellDim.y, plus offset; with 100 by 100
		// cells, column 3 on level 2 gives (300, 200). Wrapper, visited flag and the cell's node
		// link are cleared so the nodes can be laid out again.
		for (int i = 0; i < levels.size(); i++)
		{
			Vector level = (Vector) levels.get(i);
			for (int j = 0; j < level.size(); j++)
			{
				CellWrapper cell = (CellWrapper) level.get(j);
				Node n = cell.getNode();
				n.setWrapper(null);
				n.clearVisited();
				cell.setNode(null);
				n.setPos(new Point(offset.x + cellDim.x * cell.getGridPosition(), offset.y + cellDim.y * i));
			}
			
		}
	}
}
