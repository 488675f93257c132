package at.jku.fim.CPSConverter.configuration;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

/**
 * Base of the configuration parts below ConfigurationData: the parent link, the deep copy and
 * the quoting of values written to the configuration file. Parts are created with their no-arg
 * constructor.
 */
public abstract class ConfigurationPartModel implements ConfigurationDataPart {

	private static final long serialVersionUID = 1L;

	/** Not written or copied: the configuration's listeners are Swing objects. */
	private transient ConfigurationDataPart parent;

	public ConfigurationDataPart getParentPart() {
		return parent;
	}

	public void setParent(ConfigurationDataPart newParent) {
		parent = newParent;
	}

	/** A copy without parent; tables of the part are copied too, so that the copies share none. */
	public ConfigurationDataPart copy() {
		ConfigurationPartModel copy;
		try {
			copy = (ConfigurationPartModel) super.clone();
			for (Class c = getClass(); c != ConfigurationPartModel.class; c = c.getSuperclass()) {
				Field[] fields = c.getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					if (!Modifier.isStatic(fields[i].getModifiers()) && Hashtable.class.isAssignableFrom(fields[i].getType())) {
						fields[i].setAccessible(true);
						if (fields[i].get(copy) != null)
							fields[i].set(copy, ((Hashtable) fields[i].get(copy)).clone());
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
		copy.parent = null;
		return copy;
	}

	/** Quotes &amp;, &lt; and &gt; as ConfigurationData.toXML(String) does. */
	protected String toXML(String toQuote) {
		return toQuote.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	public abstract void toXML(StringBuffer collectToMe);

	public abstract ConfigurationPanel getPanel();
}
