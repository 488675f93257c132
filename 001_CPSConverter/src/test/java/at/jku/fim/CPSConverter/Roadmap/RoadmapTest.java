package at.jku.fim.CPSConverter.Roadmap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.Test;

import at.jku.fim.CPSConverter.configuration.ConfigurationData;

/** The layout rules the roadmaps (ROADMAP type=simple|sugiyama) rest on. */
public class RoadmapTest {

	final FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics();

	Node node(String title) {
		Node n = new Node(title, null, title);
		n.setRenderDirection(Node.RENDER_HORIZONTAL);
		n.setFontMetrics(fm);
		return n;
	}

	@Test
	public void simpleLayoutPlacesSplitSubtreeOfRootApartFromStraightOne() {
		Node root = node("Course"), straight = node("Introduction"), split = node("Appendix");
		root.setStraightChild(straight);
		root.setSplitChild(split);
		new SimpleRenderer(new ConfigurationData(), new SimpleLog("test")).layoutGraph(new Node[] { root }, new Rectangle());
		assertFalse(straight.getBounds().intersects(split.getBounds()));
	}

	@Test
	public void sugiyamaLayoutGivesEachCellOfALevelItsOwnPlace() {
		// the root's straight and split child share a level; the split one leads two levels deeper
		Node root = node("Course"), straight = node("Summary"), split = node("Part"), chapter = node("Chapter");
		root.setStraightChild(straight);
		root.setSplitChild(split);
		split.setStraightChild(chapter);
		chapter.setStraightChild(node("Section"));
		new SugiyamaLayoutAlgorithm().perform(root, new Point(100, 100), new Point(0, 0));
		assertFalse(straight.getPos().equals(split.getPos()));

		// cells whose indicators differ by less than a thousandth still sort apart, the higher first
		assertTrue(new CellWrapper(0, 0.5, null).compareTo(new CellWrapper(0, 0.5004, null)) > 0);
	}
}
