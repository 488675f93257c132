package at.jku.fim.CPSConverter.util;

import org.apache.commons.resources.Messages;
import org.apache.commons.resources.impl.ResourceBundleResourcesFactory;

/**
 * Static holder for one shared Messages instance; it cannot be instantiated.
 */
public final class Resources {

	/**
	 * Messages
	 */
	private static Messages msgs;

	static {
		// If "resources.messages" cannot be loaded, msgs stays null until loadResources succeeds.
		try {
			// load resources
			ResourceBundleResourcesFactory resourcesFactory = new ResourceBundleResourcesFactory();
			msgs = new Messages(resourcesFactory.getResources("resources.messages"));
		} catch (Exception e) {
			// nothing to do
		}
	}

	/**
	 * Load the resources with given resource name
	 * 
	 * @param resourceName
	 */
	public static void loadResources(final String resourceName) {
		// load resources
		ResourceBundleResourcesFactory resourcesFactory = new ResourceBundleResourcesFactory();
		// This replaces the messages for every caller in the process, not just the current one.
		msgs = new Messages(resourcesFactory.getResources(resourceName));		
	}

	/**
	 * Constructor is private.
	 */
	private Resources() {		
	}

	/**
	 * 
	 * @return apache resources
	 */
	public static org.apache.commons.resources.Resources getResources() {
		return msgs.getResources();
	}

	/**
	 * 
	 * @return apache messages
	 */
	public static Messages getMessages() {
		return msgs;
	}
	
	/**
	 * 
	 * @param key
	 * @return resource string
	 */	
	public static String getMessage(final String key) {
		return msgs.getMessage(key);		
	}
	
	/**
	 * 
	 * @param key
	 * @param args
	 * @return
	 */
	public static String getMessage(final String key, final String args) {
		return msgs.getMessage(key, args);		
	}

	/**
	 * 
	 * @param key
	 * @param args1
	 * @param args2
	 * @return
	 */
	public static String getMessage(final String key, final String args1, final String args2) {
		// Both arguments are passed as an array, so they fill the message's first and second
		// placeholders.
		return msgs.getMessage(key, new Object[] { args1, args2 });
	}
}
