/*
 * REPLACEMENT for Apache Commons Resources (not served by Maven Central): a set of messages
 * read from one java.util.ResourceBundle.
 */
package org.apache.commons.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Resources {

	private final ResourceBundle bundle;

	public Resources(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/** The text stored under key, or a visible marker naming the key when there is none. */
	public String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return "???" + key + "???";
		}
	}
}
