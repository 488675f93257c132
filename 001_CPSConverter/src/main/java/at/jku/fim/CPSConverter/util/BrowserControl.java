package at.jku.fim.CPSConverter.util;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;

import org.apache.commons.logging.LogFactory;

/**
 * Opens URLs in the system's web browser.
 */
public class BrowserControl {

	private BrowserControl() {
	}

	public static void displayURL(URL url) {
		displayURL(url.toString());
	}

	/** Where no browser can be started, the URL is reported in the log instead. */
	public static void displayURL(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		} catch (Exception e) {
			LogFactory.getLog(BrowserControl.class).warn(url + ": " + e);
			return;
		}
		LogFactory.getLog(BrowserControl.class).warn("No web browser to open " + url);
	}
}
