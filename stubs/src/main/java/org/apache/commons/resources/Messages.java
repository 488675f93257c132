/*
 * REPLACEMENT for Apache Commons Resources (not served by Maven Central): messages of one
 * Resources, formatted with java.text.MessageFormat when arguments are given.
 */
package org.apache.commons.resources;

import java.text.MessageFormat;

public class Messages {

	private final Resources resources;

	public Messages(Resources resources) {
		this.resources = resources;
	}

	public Resources getResources() {
		return resources;
	}

	/** The text as stored: placeholders such as {0} are left for the caller to fill. */
	public String getMessage(String key) {
		return resources.getString(key);
	}

	public String getMessage(String key, Object arg) {
		return getMessage(key, new Object[] { arg });
	}

	public String getMessage(String key, Object[] args) {
		return MessageFormat.format(resources.getString(key), args);
	}
}
