/*
 * REPLACEMENT for Apache Commons Resources (not served by Maven Central): makes a Resources of
 * the java.util.ResourceBundle with the given base name.
 */
package org.apache.commons.resources.impl;

import java.util.ResourceBundle;

import org.apache.commons.resources.Resources;

public class ResourceBundleResourcesFactory {

	public Resources getResources(String bundleBaseName) {
		return new Resources(ResourceBundle.getBundle(bundleBaseName));
	}
}
