package org.dm.webkit;

/**
 * WebKitJava forwards each error here after showing it in its status label.
 */
public interface WebKitErrorHandler {
	/**
	 * Called when an error is reported for a URL.
	 * @param error The error description
	 * @param failingURL The failing URL.
	 */
	public void errorOccurred(String error, String failingURL);
}
