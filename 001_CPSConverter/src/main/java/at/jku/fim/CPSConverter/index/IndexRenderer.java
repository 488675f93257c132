package at.jku.fim.CPSConverter.index;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Base class providing common functionality for all index renderers.
 */
public abstract class IndexRenderer {
	private IndexData configData;
	private Log log;
	private Index index;

	/** Creates a new index renderer for the given configuration and index.
	 * If no logger is provided, one will be created.
	 */
	public IndexRenderer(IndexData data, Log logger, Index indexToRender) {
		if (data == null) throw new IllegalArgumentException("Configuration data must be provided!");
		configData = data;
		
		log = logger;
		if (log == null) {
			log = LogFactory.getLog(getClass());
		}
		
		if (indexToRender == null) throw new IllegalArgumentException("Indexer required");
		index = indexToRender;
	}
	
	/** Retrieves our logger
	 */
	protected Log getLog() {
		return log;
	}
	
	/** Retrieves our config
	 */
	protected IndexData getConfig() {
		return configData;
	}
	
	/** Retrieves our index
	 */
	protected Index getIndex() {
		return index;
	}
	
	/** Renders our index */
	public abstract void render(PrintWriter pw);
}
