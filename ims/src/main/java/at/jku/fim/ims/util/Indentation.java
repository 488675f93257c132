package at.jku.fim.ims.util;

/**
 * The indentation of nested lines when a structure is written as text: two spaces a level.
 */
public class Indentation {

	private int level;

	public void increase() {
		level++;
	}

	public void decrease() {
		if (level > 0)
			level--;
	}

	/** The white space that starts a line at the current level. */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < level; i++)
			sb.append("  ");
		return sb.toString();
	}
}
